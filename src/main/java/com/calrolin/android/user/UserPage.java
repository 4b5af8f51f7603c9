/*
 * Login and registration screen opened by UserCore.goLogin. A ViewFlipper holds both forms;
 * UserCore.loginfirst picks the starting view and is rewritten whenever the user flips, so it
 * records the form last shown. Each form checks its fields locally and then calls UserCore.login
 * or register. On success the page closes itself and reports to the callback that
 * UserCore.checkLogin stored. Facebook login runs through FBlogin, which this activity feeds with
 * its lifecycle and activity results, and it ends in fbFinish.
 */
package com.calrolin.android.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.facebook.Session;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.User;
import com.calrolin.android.user.UserCore.UserSelfLoginCallback;
import com.calrolin.android.user.UserCore.UserSelfRegisterCallback;
import com.calrolin.android.utils.AnimUtil;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.GA;

/**
 * User page for login & fb authorize
 * 
 * 
 */
public class UserPage extends Activity {

	/**
	 * One dialog serves every wait; results only hide it, and onStop dismisses it.
	 */
	private ProgressDialog progress = null;

	private ViewFlipper viewFlipper = null;

	/**
	 * Lets the anonymous listeners reach the activity, where this would be the listener.
	 */
	private UserPage me = null;

	private Button btn_gologin = null;
	private Button btn_dologin = null;
	private Button btn_backlogin = null;
	private Button btn_doregister = null;

	/**
	 * Kept so initLoginUI can hand it to FBlogin.init.
	 */
	private Bundle savedInstanceState = null;

    /**
     * Clears a field's error only when it loses focus holding text that Cutil.checkNull does not
     * flag; a still-empty field keeps its error.
     */
    private View.OnFocusChangeListener clearEditError = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                EditText e = (EditText) v;
                String str = e.getText().toString();
                if (!Cutil.checkNull(new String[]{str})) {
                    e.setError(null);
                }
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Stored before init and initUI because initLoginUI passes it to FBlogin.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);

		// Must come before setContentView in initUI, since window features can't be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		init();
		initUI();

	}

	private void init() {
		me = this;
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage(ClassUtil.getResourceString(this, "sys_loading"));

		//记录用户界面事件
		GA.user_event("view_user");
	}

	private void initUI() {
		setContentView(ClassUtil.getLayout(this, "mobilev2_337_user_login"));
		viewFlipper = (ViewFlipper) findViewById(ClassUtil.getID(this,
				"mobilev2_337_userflip"));
		// goLogin's showNext reaches the login form, so the login form is the flipper's next view
		// and true starts the page on it.
		if (UserCore.loginfirst) {
			viewFlipper.showNext();
		}

		initRegisterUI();
		initLoginUI();

	}

	private void initLoginUI() {
		Button forgot = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_forgotbtn"));
		forgot.setText(ClassUtil.getResourceStringUnderline(this,
				"user_forgotpass"));
		if (forgot != null) {
			forgot.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GA.user_event("do_user_getpassword");
					UserCore.getPassword(me);
				}
			});
		}

		btn_backlogin = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_btn_backlogin"));
		if (btn_backlogin != null) {
			btn_backlogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					backLogin();
				}
			});
		}

		final EditText usernameEdit = (EditText) findViewById(ClassUtil
				.getID(this, "mobilev2_337_user_login_username_val"));

		final EditText passwordEdit = (EditText) findViewById(ClassUtil.getID(
				this, "mobilev2_337_user_login_password_val"));

        usernameEdit.setOnFocusChangeListener(clearEditError);
        passwordEdit.setOnFocusChangeListener(clearEditError);

        // Prefills the username from the last saved login.
        if (!Cutil.checkNull(new String[]{UserCore.lastLoginUsername()})) {
            usernameEdit.setText(UserCore.lastLoginUsername());
        }



		btn_dologin = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_btn_dologin"));
		if (btn_dologin != null) {
			btn_dologin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String username = usernameEdit.getText().toString();
					String password = passwordEdit.getText().toString();

					// Fields are checked in order, and the first empty one gets focus and an
					// error; no request is sent until both are filled.
					if (Cutil.checkNull(new String[]{username})) {
						usernameEdit.requestFocus();
						usernameEdit.setError(ClassUtil.getResourceStringBlack(
								me, "user_username_empty_error"));
					} else if (Cutil.checkNull(new String[]{password})) {
						passwordEdit.requestFocus();
						passwordEdit.setError(ClassUtil.getResourceStringBlack(
								me, "user_password_empty_error"));
					} else {
						progress.show();
						GA.user_event("do_user_login");
						UserCore.login(username, password,
								new UserSelfLoginCallback() {

									@Override
									public void onLoginSuccess(User u) {
										// The page is finished before the callback so control
										// returns to the caller's screen; false marks a returning
										// login.
										progress.hide();

										me.finish();
										UserCore.getCallback().onLoginSuccess(
												u, false);
									}

									@Override
									public void onLoginFailed(Msg msg) {
										progress.hide();
										Cutil.alert(me, msg.getMsg(), null);
									}

								});
					}
				}
			});
		}

		Button btn_fblogin = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_facebookbtn"));
		if (btn_fblogin != null) {

			// FBlogin is initialised only when the button exists, so its lifecycle hooks below
			// depend on that.
			FBlogin.init(this, savedInstanceState);

			btn_fblogin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					GA.user_event("do_user_fblogin");
					// With an already open session the dialog is shown at once; otherwise it
					// appears when the authorization activity returns, in onActivityResult.
					if (Session.getActiveSession().isOpened()) {
						// 已经登录过了
                        if (!progress.isShowing())
						    progress.show();

						FBlogin.onClickLogin(me);

					} else {
						FBlogin.onClickLogin(me);
					}
				}
			});
		}
	}

	private void initRegisterUI() {

		btn_gologin = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_btn_gologin"));
		if (btn_gologin != null) {
			btn_gologin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					goLogin();
				}
			});
		}

		final EditText usernameEdit = (EditText) findViewById(ClassUtil
				.getID(this, "mobilev2_337_user_register_username_val"));

		final EditText emailEdit = (EditText) findViewById(ClassUtil.getID(
				this, "mobilev2_337_user_register_email_val"));

		final EditText passwordEdit = (EditText) findViewById(ClassUtil.getID(
				this, "mobilev2_337_user_register_password_val"));

		final EditText repasswordEdit = (EditText) findViewById(ClassUtil
				.getID(this, "mobilev2_337_user_register_repass_val"));

        usernameEdit.setOnFocusChangeListener(clearEditError);
        emailEdit.setOnFocusChangeListener(clearEditError);
        passwordEdit.setOnFocusChangeListener(clearEditError);
        repasswordEdit.setOnFocusChangeListener(clearEditError);

		btn_doregister = (Button) findViewById(ClassUtil.getID(this,
				"mobilev2_337_user_btn_doregister"));
		if (btn_doregister != null) {
			btn_doregister.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String username = usernameEdit.getText().toString();
					String email = emailEdit.getText().toString();
					String password = passwordEdit.getText().toString();
					String repassword = repasswordEdit.getText().toString();

					// Order is username, email, password, then the repeat; the repeat only has to
					// equal the password, which by then is non-empty.
					if (Cutil.checkNull(new String[]{username})) {
						usernameEdit.requestFocus();
						usernameEdit.setError(ClassUtil.getResourceStringBlack(
								me, "user_username_empty_error"));
					} else if (Cutil.checkNull(new String[]{email})) {
						emailEdit.requestFocus();
						emailEdit.setError(ClassUtil.getResourceStringBlack(me,
								"user_email_empty_error"));
					} else if (Cutil.checkNull(new String[]{password})) {
						passwordEdit.requestFocus();
						passwordEdit.setError(ClassUtil.getResourceStringBlack(
								me, "user_password_empty_error"));
					} else if (!repassword.equals(password)) {
						repasswordEdit.requestFocus();
						repasswordEdit.setError(ClassUtil
								.getResourceStringBlack(me,
										"user_repassword_error"));
					} else {
						progress.show();
						GA.user_event("do_user_register");
						UserCore.register(username, password, email,
								new UserSelfRegisterCallback() {

									@Override
									public void onRegisterSuccess(User u) {
										progress.hide();

										me.finish();
										// true tells the caller this account was just created.
										UserCore.getCallback().onLoginSuccess(
												u, true);
									}

									@Override
									public void onRegisterFailed(Msg msg) {
										progress.hide();
										Cutil.alert(me, msg.getMsg(), null);
									}

								});
					}
				}
			});
		}
	}

	/**
	 * Slides to the login form and records it in loginfirst for the next opening.
	 */
	private void goLogin() {
		viewFlipper.setInAnimation(AnimUtil.getAnim(this, "u2din"));
		viewFlipper.setOutAnimation(AnimUtil.getAnim(this, "u2dout"));
		viewFlipper.showNext();
		UserCore.loginfirst = true;
	}

	/**
	 * Slides back to the registration form and records that in loginfirst.
	 */
	private void backLogin() {
		viewFlipper.setInAnimation(AnimUtil.getAnim(this, "d2uin"));
		viewFlipper.setOutAnimation(AnimUtil.getAnim(this, "d2uout"));
		viewFlipper.showPrevious();
		UserCore.loginfirst = false;
	}

	@Override
	public void onBackPressed() {
		// A cancel is reported only when nobody is logged in, so backing out after a login does
		// not undo it.
		if (!UserCore.isLogin()) {
			UserCore.getCallback().onCancel();
		}
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		// Dismissed rather than hidden so no dialog stays attached to the stopped activity.
		if (progress != null) {
			progress.dismiss();
		}
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FBlogin.onStart();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FBlogin.onSaveInstanceState(outState);
	}

	/**
	 * Judges the Facebook outcome only by whether UserCore now holds a user; success reports false
	 * as a returning login and closes the page.
	 */
	protected void fbFinish() {

		if (UserCore.isLogin()) {
			UserCore.getCallback().onLoginSuccess(UserCore.getLoginUser(),
					false);
			finish();
		} else {
			if (progress != null && progress.isShowing()) {
				progress.hide();
			}
			Cutil.alert(this, "Login Failed!", null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A successful Facebook authorization shows the dialog while the token is exchanged;
		// fbFinish hides it again.
		if (resultCode == Activity.RESULT_OK) { // RESULT_OK = -1
			switch (requestCode) {
			case 64206: // Facebook authorize request code
                if (!progress.isShowing())
				    progress.show();
				break;
			default:

				break;
			}
		}

		// Every result, whether OK or not, is forwarded to the active Facebook session.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

}
