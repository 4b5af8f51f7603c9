/*
 * Demo screen that drives the payment and user-login SDKs by swapping layouts. onCreate
 * initialises SdkCore and offers two buttons. One initialises Payelex; once its onInit reports
 * success, it registers Google Play and TWM product bindings and shows a buy button. The other
 * enables temporary users and initialises Ulogin; on onInitFinish it shows buttons for login,
 * binding and credential lookup. Lifecycle and back-press events are forwarded to SDK, and every
 * result is reported through show, which writes into the text view of whichever layout is current.
 */
package com.calrolin.payment.v3;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvavex.ram2.R;
import com.calrolin.android.sdks.SdkCore;
import com.calrolin.payment.v3.android.CallbackGame;
import com.calrolin.payment.v3.android.Payelex;
import com.calrolin.payment.v3.android.sub.GooglePlay;
import com.calrolin.payment.v3.android.user.Ulogin;
import com.calrolin.payment.v3.android.user.UserCallback;
import com.calrolin.payment.v3.model.ErrorMsg;
import com.calrolin.payment.v3.model.Order;
import com.calrolin.payment.v3.model.User;
import com.calrolin.payment.v3.sdks.SDK;
import com.calrolin.android.utils.L;

import java.security.SecureRandom;

public class MainActivity extends Activity {

	/**
	 * appid and uid are passed unchanged to Payelex.init as the app and player identity for every
	 * payment.
	 */
	final private static String appid = "YOUR_APP_ID";
	final private static String uid = "sample_player";
	/**
	 * Log tag used only by show.
	 */
	final static private String TAG = "DEMO337";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.elex_pay_listview);
		// Runs before either button exists, so SdkCore is initialised before Payelex or Ulogin is
		// ever started.
		SdkCore.initAll(this, true);
		Button start = (Button) findViewById(R.id.btnstart);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initPayUi();
			}
		});

		Button login = (Button) findViewById(R.id.btnstart2);
		login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				initUserUi();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Payelex is disposed before super.onDestroy, while SDK.onDestroy runs after it.
		Payelex.dispose();
		super.onDestroy();
		SDK.onDestroy(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SDK.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SDK.onStop(this);
	}

	@Override
	public void onBackPressed() {
		// SDK gets the first chance at the back key; the default behaviour runs only when it
		// returns false.
		if (!SDK.onBackPressed()) {
			super.onBackPressed();
		}
	}

	// 支付界面初始化
	private void initPayUi() {
		// Temporary layout until Payelex reports back; only a successful onInit replaces it with
		// the buy page, so a failed init leaves this layout showing.
		this.setContentView(R.layout.elex_pay_listitem);
		initPay();
	}

	// 支付方法开启
	private void initPay() {
		// Every callback just logs and returns false; onInit is the one that continues the setup.
		Payelex.init(this, appid, uid, new CallbackGame() {
			public boolean onSuccess(Order od) {
				L.d("get new buy:" + od.getTransId() + od.toJsonStr());
				return false;
			}

			public boolean onPending(Order od) {
				return false;
			}

			public boolean onFailed(Order od, ErrorMsg msg) {
				if (msg != null) {
					L.d("Failed!!!" + msg.getMessage());
				}
				return false;
			}

			public boolean onCancelled() {
				L.d("order cancel");
				return false;
			}

			public boolean onInit(int status, ErrorMsg msg) {
				// 100: init success, 101: init failed
				if (status == 100) {
					// The buy page is shown before any store is registered, so the button exists
					// even if Google Play init later fails.
					initPayPage();
					L.d("init success");
					// =====================GOogle支付开始===========================
					if (Payelex.add(Payelex.SDK_GOOGLEPLAY)) {
						// 绑定sku
						Payelex.googleplay.bindSKU("android.test.purchased","p4");
						// Each call pairs its first argument with a product code; the demo button
						// buys only p4, and p5 is also bound to a TWM code below.
						Payelex.googleplay.bindSKU("337testpay001","p5");
						Payelex.googleplay.bindSKU("337testpay004","p6");
						Payelex.googleplay.bindSKU("337testpay003","p7");
						// 开始初始化GooglePlay
						Payelex.googleplay.init(new GooglePlay.initGooglePlayListener() {

							@Override
							public void initSuccess() {
								L.d("google init success");
							}

							@Override
							public void initFailed(String msg) {
								L.e(msg);

							}
						});

					}
					// TWM is registered independently of the Google Play block; each add result
					// gates only its own bindings.
					if (Payelex.add(Payelex.SDK_TWM)) {
						Payelex.twm.init(MainActivity.this);
						Payelex.twm.bind("TAI10201300101", "p5");
					}
				} else if (status == 101) {
					// Status values other than 100 and 101 match neither branch and only return
					// false.
					L.d("init failed");
					if (msg != null) {
						L.d("Failed!!!" + msg.getMessage());
					}
				}
				return false;
			}
		},true);

	}

	// 支付界面初始化
	private void initPayPage() {
		// p3 exists only in this layout, so its lookup has to follow this setContentView.
		this.setContentView(R.layout.elex_pay_listview_footer);
		Button p3 = (Button) findViewById(R.id.p3);
		p3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Buys product code p4, the one bound to a Google Play SKU in onInit, with fixed
				// demo values (60, "60 Gold", "0.01" USD).
				Payelex.beginPay(MainActivity.this,60,"60 Gold","0.01","USD","p4","");
			}
		});
	}

	// 用户界面初始化
	private void initUserUi() {
		this.setContentView(R.layout.elex_pay_listitem);
		initUser();
	}

	// 用户界面初始化
	private void initUser() {
		// Called before Ulogin.init so the static flag in Settings is already true when init runs;
		// nothing shown ever resets it.
		Settings.enableTmpUser();
		Ulogin.init(this, new UserCallback() {
			@Override
			public void onLoginSuccess(User user) {
				L.d("User login success" + user.getUid());
				L.d(user.getLevel() + "");
				// Temporary accounts are prompted to bind straight after a successful login.
				if (user.isTempUser()) {
					// 显示绑定
					Ulogin.bindUser();
				}
			}

			@Override
			public void onLogout(User user) {
				L.d("User logout" + user.getUsername());
			}

			@Override
			public void onRegisterSuccess(User user) {
				L.d("User register success" + user.getUid());
			}

			@Override
			public void onLoginFailed(ErrorMsg e) {
				L.d("Code:" + e.getCode() + " Msg:" + e.getMessage());
			}

			@Override
			public void onRegisterFailed(ErrorMsg e) {
				L.d("Code:" + e.getCode() + " Msg:" + e.getMessage());
			}

			@Override
			public void onLoginCancel() {
				L.d("User cancel login");
			}

			@Override
			public void onEditUserInfo(User u) {
			}

			@Override
			public void onCheckUser(boolean check) {
				// A false check sends the user to the login page.
				if (check) {
					// User has login
					L.d("ok");
				} else {
					// show login page
					Ulogin.goLogin();
				}
			}

			@Override
			public void onInitFinish() {
				// The user page is built only after init finishes, so none of its buttons can
				// reach Ulogin before it is ready.
				initUserpage();
				L.d("ok" + Ulogin.isLogin());
			}

			@Override
			public void onBindUser(User u) {
				// 用户已绑定
				L.d("bind user" + u.toJsonStr());
			}

			@Override
			public void onBindCancel() {
				// 用户取消绑定
				L.d("bind cancel");
			}
		});

	}

	private void initUserpage() {
		// Every button below is looked up in this layout, so these lookups must follow this call.
		setContentView(R.layout.hs__actionbar_compat);
		Button gologin = (Button) findViewById(R.id.gologin);
		gologin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ulogin.goLogin();
			}
		});
		Button gobind = (Button) findViewById(R.id.bind);
		gobind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// isLogin is tested first and short-circuits, so the temp-user check runs only for
				// a logged-in session.
				if (Ulogin.isLogin() && Ulogin.getCurrentLoginUser().isTempUser()) {
					Ulogin.bindUser();
				} else {
					show("未登录或当前账户不是临时账号");
				}
			}
		});
		Button gettmp = (Button) findViewById(R.id.gottmp);
		gettmp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ulogin.getTmpUserNameAndPassword(new Ulogin.TmpUserListener() {
					
					@Override
					public void onGotUserFailed() {
						show("获取临时账号失败");
					}
					
					@Override
					public void onGotUser(String username, String password) {
						show("成功获取临时账号或上次登录的正式账号-Username:" + username, ",Password:" + password);
					}
				});
			}
		});
		Button getlastlogin = (Button) findViewById(R.id.getlastogin);
		getlastlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result is read by index: element 0 as username, element 1 as password.
				String[] unp = Ulogin.getLastLoginUsernameAndPassword();
				String uname=unp[0];
				String pass=unp[1];
				show("获取上次登录账号-Username:" + uname, ",Password:" + pass);
			}
		});
		Button selflogin = (Button) findViewById(R.id.loginafterreg);
		selflogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both fixed logins use the same username with different passwords, to compare
				// success and failure paths.
				Ulogin.login("sample_user", "YOUR_PASSWORD");
			}
		});
		Button selflogin2 = (Button) findViewById(R.id.loginafterreg2);
		selflogin2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Ulogin.login("sample_user", "YOUR_OTHER_PASSWORD");
			}
		});
		Button selfbind = (Button) findViewById(R.id.bindselfdefined);
		selfbind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User u = Ulogin.getCurrentLoginUser();
				if (u != null && u.isTempUser()) {
					// random user name from two numbers between 0~98
					SecureRandom r=new SecureRandom();
					// Each nextInt(99) yields 0 to 98 and the two are joined without a separator:
					// 7 and 42 give "user742", as do 74 and 2, so names run from "user00" to
					// "user9898" and can repeat.
					String uname="user"+r.nextInt(99)+r.nextInt(99);
					String pass=randomPassword(r);
					String email=uname+"@gmail.com";
					L.d(""+email);
					// The outcome arrives only through the listener below, not as a return value.
					Ulogin.bindUser(u, uname, email, pass, new Ulogin.BindUserListener() {
						
						@Override
						public void onBindSuccess(User u) {
							show("用户成功绑定"+u.getUid()+" 新的用户名："+u.getUsername());
							
						}
						
						@Override
						public void onBindFailed(ErrorMsg e) {
							show("用户绑定失败"+e.getMessage()+e.getCode());							
						}
					});
				} else {
					show("未登录或当前账户不是临时账号");
				}
			}
		});
		// Checked once, when the page is built, not on later clicks.
		if (Ulogin.isFirstIn()) {
			show("用户第一次进入");
		} else {
			show("用户曾经登录过");
			
		}
	
	}

	/**
	 * Builds 12 characters, each picked by nextInt(62) from the 62-letter alphabet: index 0 gives
	 * 'a' and index 61 gives '9', for 62^12 possible passwords.
	 */
	private static String randomPassword(SecureRandom r) {
		final String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuilder sb = new StringBuilder(12);
		for (int i = 0; i < 12; i++) {
			sb.append(chars.charAt(r.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private void show(String s) {
		// An empty secret shows the text unchanged.
		show(s, "");
	}

	/** secret is shown on the screen but kept out of the log. */
	private void show(String s, String secret) {
		TextView txt = (TextView) findViewById(R.id.text);
		Log.i(TAG, s);
		txt.setText(s + secret);
	}

}
