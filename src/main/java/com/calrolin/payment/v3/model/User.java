/*
 * Holds a user's account fields and converts them to and from a flat JSON object with thirteen
 * string keys. The register fields and password-reset fields stay out of that JSON. equals
 * compares the JSON forms and rejects users with a pending password change. isTempUser and
 * getStringEmail build on the email and identify_id fields.
 */
package com.calrolin.payment.v3.model;

import com.calrolin.android.utils.Cutil;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
  /**
   * Every field starts as null, and each setter stores its argument exactly as given.
   */
  private String uid = null;
  private String identify_id = null;
  private String username = null;
  private String nickname = null;
  private String gender = null;
  private String birthday = null;
  private String avatar = null;
  private String level = null;
  private String language = null;
  private String loginkey = null;
  private String session_key = null;
  private String email = null;
  private String emailverify = null;

  // Register Value
  private String country = null;
  /**
   * country, phone and fromgame are never written by toJsonStr or read by getByJsonStr, so they do
   * not survive a JSON round trip.
   */
  private String phone = null;
  private String fromgame = null;

  // Reset Password Value
  private String oldpassword = null;
  /**
   * Also kept out of the JSON; hasUpdate reports a pending change only when both of these are set.
   */
  private String newpassword = null;

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getIdentify_id() {
    return identify_id;
  }

  public void setIdentify_id(String identify_id) {
    this.identify_id = identify_id;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getNickname() {
    return nickname;
  }

  public void setNickname(String nickname) {
    this.nickname = nickname;
  }

  public String getGender() {
    return gender;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public String getBirthday() {
    return birthday;
  }

  public void setBirthday(String birthday) {
    this.birthday = birthday;
  }

  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getLoginkey() {
    return loginkey;
  }

  public void setLoginkey(String loginkey) {
    this.loginkey = loginkey;
  }

  public String getSession_key() {
    return session_key;
  }

  public void setSession_key(String session_key) {
    this.session_key = session_key;
  }

  public String getCountry() {
    return country;
  }

  public void setCountry(String country) {
    this.country = country;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public String getFromgame() {
    return fromgame;
  }

  public void setFromgame(String fromgame) {
    this.fromgame = fromgame;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getOldpassword() {
    return oldpassword;
  }

  public void setOldpassword(String oldpassword) {
    this.oldpassword = oldpassword;
  }

  public String getNewpassword() {
    return newpassword;
  }

  public void setNewpassword(String newpassword) {
    this.newpassword = newpassword;
  }
  
  public String getEmailverify() {
    return emailverify;
  }

  public void setEmailverify(String emailverify) {
    this.emailverify = emailverify;
  }

  /**
   * A null field is written as "", as the server sends an empty one, since JSONObject.put with a
   * null value would drop the key and getByJsonStr needs all thirteen.
   */
  public String toJsonStr() {
    JSONObject j = new JSONObject();
    try {
      j.put("avatar", orEmpty(getAvatar()));
      j.put("birthday", orEmpty(getBirthday()));
      j.put("gender", orEmpty(getGender()));
      j.put("identify_id", orEmpty(getIdentify_id()));
      j.put("language", orEmpty(getLanguage()));
      j.put("level", orEmpty(getLevel()));
      j.put("loginkey", orEmpty(getLoginkey()));
      j.put("nickname", orEmpty(getNickname()));
      j.put("session_key", orEmpty(getSession_key()));
      j.put("uid", orEmpty(getUid()));
      j.put("username", orEmpty(getUsername()));
      j.put("email", orEmpty(getEmail()));
      j.put("emailverify", orEmpty(getEmailverify()));
      
    } catch (JSONException e) {
      // If a put fails, the fields added before it are still serialized below.
      e.printStackTrace();
    }
    return j.toString();
  }

  /**
   * Every one of the thirteen keys is required: getString throws on a missing key, and the method
   * then returns null instead of a partial User. Values are coerced to strings, so a numeric uid
   * 42 comes back as "42".
   */
  public static User getByJsonStr(String str) {
    User u = null;
    try {
      JSONObject j = new JSONObject(str);
      u = new User();
      u.setAvatar(j.getString("avatar"));
      u.setBirthday(j.getString("birthday"));
      u.setGender(j.getString("gender"));
      u.setIdentify_id(j.getString("identify_id"));
      u.setLanguage(j.getString("language"));
      u.setLevel(j.getString("level"));
      u.setLoginkey(j.getString("loginkey"));
      u.setNickname(j.getString("nickname"));
      u.setSession_key(j.getString("session_key"));
      u.setUid(j.getString("uid"));
      u.setUsername(j.getString("username"));
      u.setEmail(j.getString("email"));
      u.setEmailverify(j.getString("emailverify"));
    } catch (JSONException e) {
      u = null;
      e.printStackTrace();
    }
    return u;
  }

  private static String orEmpty(String s) {
    return s == null ? "" : s;
  }

  /**
   * Overloads equals(User) rather than overriding equals(Object), so collections keep using
   * identity. Two users with identical fields are still unequal when either has both passwords
   * set.
   */
  public boolean equals(User u) {
    return toJsonStr().equals(u.toJsonStr()) && !u.hasUpdate() && !hasUpdate();
  }

  /**
   * Both passwords must be non-null; setting only newpassword does not count as an update.
   */
  public boolean hasUpdate() {
    return oldpassword != null && newpassword != null;
  }
  
  public boolean isEmailVerify() {
    
    // True only when emailverify is exactly "1".
    return emailverify.equals("1");
  }
  
  public String getStringEmail() {
    String s = email;
    if(isEmailVerify()) {
      // Keeps the first and the last character before '@'.
      s = email.substring(0, 1) + "***" + email.substring(Math.max(1, email.indexOf('@') - 1));
    }
    return s;
  }
  
  /**
   * Temporary means Cutil.checkNull flags the email and identify_id starts with "elex337_";
   * UserBindPage uses this to tell whether a bind took effect.
   */
  public boolean isTempUser() {
    return Cutil.checkNull(new String[]{email}) && getIdentify_id().startsWith("elex337_");
  }

}
