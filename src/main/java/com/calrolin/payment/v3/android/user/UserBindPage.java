/*
 * Binds the current temporary login to a username, email and password the user types in, then
 * reports the result through the Ulogin callbacks. onCreate inflates the layout and finds its
 * views by resource name, fills the email field from the device's Google account, and wires the
 * buttons. The bind button checks the fields in order, shows the progress dialog and runs
 * Ulogin.bind on a worker thread. That thread posts BIND to the handler, which reads the outcome
 * from Ulogin's state on the UI thread. Close and back both finish the page and report a cancel
 * while the logged-in user is still temporary.
 */
package com.calrolin.payment.v3.android.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.L;

public class UserBindPage extends Activity {

	/**
	 * Layout name resolved at runtime through ClassUtil.getIDfromR; the view ids below are also
	 * prefixed with it.
	 */
	private static final String ELEX_337_REGISTER = "elex_337_register";
  /**
   * Message code the bind thread sends to the handler; it is the only code handleMessage acts on.
   */
  private static final int BIND = 1;
	private LinearLayout registerview = null;
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Shown when a bind starts, hidden by the handler when it ends, and dismissed in onStop.
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage(ClassUtil.getResourceString(this, "sys_loading"));
		LayoutInflater inflater = LayoutInflater.from(this);
		registerview = (LinearLayout) inflater.inflate(
				ClassUtil.getIDfromR(this, "layout", ELEX_337_REGISTER), null);
		setContentView(registerview);

		final Button closebtn = (Button) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_closebtn"));
		if (closebtn != null) {
			closebtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					// isLogin is checked first so getCurrentLoginUser is only consulted when
					// someone is logged in; a user who is already bound gets no cancel callback.
					if (Ulogin.isLogin() && Ulogin.getCurrentLoginUser().isTempUser()) {
						Ulogin.callback.onBindCancel();
					}
				}
			});
		}

		final EditText usernameEdit = (EditText) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_username_value"));
		final EditText emailEdit = (EditText) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_email_value"));
		final EditText passwordEdit = (EditText) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_password_value"));
		final EditText repasswordEdit = (EditText) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_repassword_value"));

		// Only the username is checked when focus leaves the field
		usernameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String username = usernameEdit.getText().toString();
					// Only clears an earlier error once the name is filled in; an empty name keeps
					// whatever error was set on submit.
					if (!Cutil.checkNull(new String[] { username })) {
						usernameEdit.setError(null);
					}
				}
			}
		});

		if (emailEdit != null) {
			emailEdit.setText(getAccountEmail());
		}

		final Button registerBtn = (Button) findViewById(ClassUtil
				.getIDfromR(this, "id", "elex_337_register_registerbtn"));
		registerBtn.setText(ClassUtil.getResourceString(this, "user_bind"));
		registerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String username = usernameEdit.getText().toString();
				String email = emailEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String repassword = repasswordEdit.getText().toString();
        // Fields are checked in order and only the first failure is focused and flagged, so an
        // empty username and an empty email show just the username error. The password match is an
        // exact equals, so "abc" against "abc " fails.
        if (Cutil.checkNull(new String[] { username })) {
          usernameEdit.requestFocus();
          usernameEdit.setError(ClassUtil.getResourceStringHtml(UserBindPage.this,
              "user_username_empty_error"));
        } else if (Cutil.checkNull(new String[] { email })) {
          emailEdit.requestFocus();
          emailEdit.setError(ClassUtil.getResourceStringHtml(UserBindPage.this,
              "user_email_empty_error"));
        } else if (Cutil.checkNull(new String[] { password })) {
          passwordEdit.requestFocus();
          passwordEdit.setError(ClassUtil.getResourceStringHtml(UserBindPage.this,
              "user_password_empty_error"));
        } else if (!repassword.equals(password)) {
          repasswordEdit.requestFocus();
          repasswordEdit.setError(ClassUtil.getResourceStringHtml(UserBindPage.this,
              "user_repassword_error"));
        } else {
          // The dialog is shown before the thread starts, so it is already up when the handler
          // hides it.
          progress.show();
          bindUser(username, email, password);
        }
			}
		});
		final Button cancelBtn = (Button) findViewById(ClassUtil.getIDfromR(
				this, "id", "elex_337_register_cancelbtn"));
		// The cancel button is hidden, which leaves close and back as the only ways out.
		cancelBtn.setVisibility(View.GONE);
	}

	/**
	 * Takes the first account of type "com.google" in AccountManager's order; with no such account
	 * it returns "" and the field stays blank.
	 */
	private String getAccountEmail() {
		String email = "";
		AccountManager am = AccountManager.get(this);
		Account[] as = am.getAccounts();
		for (Account a : as) {
			if (a.type.equals("com.google")) {
				email = a.name;
				break;
			}
		}
		return email;
	}

  /**
   * Ulogin.bind runs off the UI thread and returns nothing; its outcome is read from Ulogin state
   * once BIND reaches the handler.
   */
  private void bindUser(final String username, final String email, final String password) {
    new Thread() {
      public void run() {
        Ulogin.bind(Ulogin.getCurrentLoginUser(), username, email, password);
        handler.sendEmptyMessage(BIND);
      }
    }.start();
  }

  private void alert(String msg) {
    new AlertDialog.Builder(this).setMessage(msg)
        .setPositiveButton(ClassUtil.getResourceString(this, "user_ok"), null).show();
  }

  /**
   * Built while the activity is constructed on the main thread, so handleMessage runs there, where
   * dialogs and finish may be used.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case BIND:
          progress.hide();
          // Success is judged afterwards: if the current user is still temporary, the bind did not
          // take and Ulogin.msg holds the reason to show.
          if (Ulogin.getCurrentLoginUser().isTempUser()) {
            // Left with back or close while binding: no window to show it in.
            if (!isFinishing())
              alert("" + Ulogin.msg.getMessage());
          } else {
            // The page closes before onBindUser runs, so the callback receives the now-bound
            // current user.
            finish();
            L.d("Bind Success");
            Ulogin.callback.onBindUser(Ulogin.getCurrentLoginUser());
          }
          break;

        default:
          break;
			}
		}

	};

	@Override
	protected void onStop() {
		// Dismissed here as well as hidden in the handler, so a bind still running when the page
		// stops leaves no dialog behind.
		if (progress != null) {
			progress.dismiss();
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back behaves the same way as the close button, and returning true consumes the key
			// so the default back handling does not run as well.
			finish();
      if (Ulogin.isLogin() && Ulogin.getCurrentLoginUser().isTempUser())  {
        Ulogin.callback.onBindCancel();
      }
			return true;
		} else {

			return super.onKeyDown(keyCode, event);
		}

	}
}
