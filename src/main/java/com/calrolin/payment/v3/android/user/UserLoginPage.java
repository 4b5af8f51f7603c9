/*
 * An activity with login and register panes in a ViewFlipper. Each pane is validated locally
 * before a background thread calls Ulogin. The outcome is then read from Ulogin's shared state on
 * the UI thread: a logged-in user closes the page and reaches the callback, and otherwise
 * Ulogin.msg is shown and reported as a failure. Back reports a cancel, and FBlogin is set up with
 * the saved state and follows the activity's start and stop.
 */
package com.calrolin.payment.v3.android.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.calrolin.android.utils.AnimUtil;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;

/**
 * The login and register screen: the same field checks as v2's UserPage, results to Ulogin's
 * callback. The page closes once a user is logged in.
 */
public class UserLoginPage extends Activity {
	private ViewFlipper flipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ClassUtil.getLayout(this, "mobilev2_337_user_login"));
		flipper = (ViewFlipper) view("mobilev2_337_userflip");
		final EditText username = (EditText) view("mobilev2_337_user_login_username_val");
		final EditText password = (EditText) view("mobilev2_337_user_login_password_val");
		// Only the stored username is filled in; the password field is left empty.
		String[] last = Ulogin.getLastLoginUsernameAndPassword();
		if (!Cutil.checkNull(last[0])) {
			username.setText(last[0]);
		}
		view("mobilev2_337_user_btn_dologin").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String u = username.getText().toString();
				final String p = password.getText().toString();
				// Checks the username first, so only the first empty field gets focus and an
				// error.
				if (empty(username, "user_username_empty_error") || empty(password, "user_password_empty_error")) {
					return;
				}
				// Login runs off the UI thread, and sendFinishAndLogin then moves back to it to
				// read the outcome.
				new Thread() {
					public void run() {
						Ulogin.uLogin(u, p);
						sendFinishAndLogin();
					}
				}.start();
			}
		});
		final EditText rname = (EditText) view("mobilev2_337_user_register_username_val");
		final EditText remail = (EditText) view("mobilev2_337_user_register_email_val");
		final EditText rpass = (EditText) view("mobilev2_337_user_register_password_val");
		final EditText repass = (EditText) view("mobilev2_337_user_register_repass_val");
		view("mobilev2_337_user_btn_doregister").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (empty(rname, "user_username_empty_error") || empty(remail, "user_email_empty_error")
						|| empty(rpass, "user_password_empty_error")) {
					return;
				}
				// A mismatch, including an empty repeat field, puts the error on the repeat field.
				if (!repass.getText().toString().equals(rpass.getText().toString())) {
					repass.requestFocus();
					repass.setError(ClassUtil.getResourceStringBlack(UserLoginPage.this, "user_repassword_error"));
					return;
				}
				final String u = rname.getText().toString(), e = remail.getText().toString(), p = rpass.getText().toString();
				new Thread() {
					public void run() {
						Ulogin.uRegister(u, e, p);
						// Like login, the register outcome is read from Ulogin's state after
						// uRegister returns, and the page is finished before the callback runs.
						runOnUiThread(new Runnable() {
							public void run() {
								if (Ulogin.isLogin()) {
									finish();
									Ulogin.callback.onRegisterSuccess(Ulogin.getCurrentLoginUser());
								} else {
									Cutil.alert(UserLoginPage.this, Ulogin.msg.getMessage(), null);
									Ulogin.callback.onRegisterFailed(Ulogin.msg);
								}
							}
						});
					}
				}.start();
			}
		});
		view("mobilev2_337_user_forgotbtn").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes whatever the login username field holds, even when it is empty.
				Ulogin.getPass(username.getText().toString());
			}
		});
		view("mobilev2_337_user_btn_gologin").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each button flips one step, using its own pair of anim resources looked up by
				// name.
				flip("u2din", "u2dout", true);
			}
		});
		view("mobilev2_337_user_btn_backlogin").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				flip("d2uin", "d2uout", false);
			}
		});
		FBlogin.init(this, savedInstanceState);
		view("mobilev2_337_user_facebookbtn").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FBlogin.onClickLogin(UserLoginPage.this);
			}
		});
	}

	private View view(String id) {
		// Ids are resolved by name through ClassUtil, so a mistyped name is not caught at compile
		// time.
		return findViewById(ClassUtil.getIDfromR(this, "id", id));
	}

	private boolean empty(EditText field, String error) {
		// Returns true and marks the field when checkNull flags its text. Callers stop at the
		// first true.
		if (Cutil.checkNull(field.getText().toString())) {
			field.requestFocus();
			field.setError(ClassUtil.getResourceStringBlack(this, error));
			return true;
		}
		return false;
	}

	private void flip(String in, String out, boolean next) {
		flipper.setInAnimation(AnimUtil.getAnim(this, in));
		flipper.setOutAnimation(AnimUtil.getAnim(this, out));
		if (next) {
			flipper.showNext();
		} else {
			flipper.showPrevious();
		}
	}

	/**
	 * Ends the page with the login that Ulogin now holds, or shows why there is none. Safe to call
	 * from any thread.
	 */
	public void sendFinishAndLogin() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (Ulogin.isLogin()) {
					finish();
					Ulogin.callback.onLoginSuccess(Ulogin.getCurrentLoginUser());
				} else {
					// Shows Ulogin.msg, the same shared value that is passed on to onLoginFailed.
					Cutil.alert(UserLoginPage.this, Ulogin.msg.getMessage(), null);
					Ulogin.callback.onLoginFailed(Ulogin.msg);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Reports the cancel before the default back handling finishes the activity.
		Ulogin.callback.onLoginCancel();
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FBlogin.onStart();
	}

	@Override
	protected void onStop() {
		// FBlogin stops before the activity's own onStop, the reverse of onStart, where it starts
		// after.
		FBlogin.onStop();
		super.onStop();
	}
}
