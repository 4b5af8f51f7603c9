/*
 * A demo activity that swaps whole layouts to walk through login and payment. The start screen has
 * two buttons. One starts login through UserCore. The other switches to a second layout and
 * initialises PayCore with a callback. If initialisation succeeds, the callback builds a purchase
 * page whose button starts a payment. If it fails, the callback rebuilds the start screen. Start,
 * stop, destroy and back events go to SdkCore first, and PayCore is disposed when the activity is
 * destroyed.
 */
package com.calrolin.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalvavex.ram2.R;
import com.calrolin.android.model.Msg;
import com.calrolin.android.model.Order;
import com.calrolin.android.model.User;
import com.calrolin.android.pay.PayCore;
import com.calrolin.android.sdks.SdkCore;
import com.calrolin.android.user.UserCore;
import com.calrolin.android.utils.L;

public class MainActivity extends Activity {
    /**
     * Application id passed to PayCore.init each time the pay flow is started.
     */
    private static final String appid = "YOUR_APP_ID";

    private static final String TAG = "DEMO337";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // Replaces the whole content view, so this method also resets the screen; onFailed calls
        // it again to return here after a failed payment step.
        setContentView(R.layout.elex_pay_listview);
        Button payButton = (Button) findViewById(R.id.btnstart);
        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                initPayUi();
            }
        });
        Button login = (Button) findViewById(R.id.btnstart2);
        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // On success the user's uid is logged and UserCore shows its welcome screen;
                // cancelling does nothing and leaves the start screen as it is.
                UserCore.checkLogin(MainActivity.this, new UserCore.UserLoginCallback() {

                    @Override
                    public void onLoginSuccess(User user, boolean firstlogin) {
                        L.d("success" + user.getUid());
                        UserCore.showWelcome(MainActivity.this);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // SdkCore and PayCore are released before super.onDestroy, while the activity is still
        // valid as a context.
        SdkCore.onDestroy(this);
        PayCore.dispose();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        SdkCore.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        SdkCore.onStop(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // SdkCore gets the first chance at the back key; only when it returns false does the
        // default handling, which finishes the activity, run.
        if (!SdkCore.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void initPayUi() {
        // Shows an intermediate layout while PayCore initialises; initPayPage replaces it only
        // after a successful init.
        setContentView(R.layout.elex_pay_listitem);
        initPay();
    }

    private void initPay() {
        // Every call starts a fresh init with a new callback, so pressing the pay button again
        // repeats initialisation.
        PayCore.init(this, appid, new PayCore.PayCallback() {
            @Override
            public void onInitFinish(Msg msg) {
                show(msg.getMsg());
                // A toast appears whether or not init succeeded. Only on success is the purchase
                // page built and the uid, check and channel settings applied, in that order.
                if (msg.isSuccess()) {
                    initPayPage();
                    PayCore.setUid("demo_user");
                    PayCore.check(1000L);
                    PayCore.getConfig().showAllChannels();

                }
            }

            @Override
            public void onComplete(Order order) {
                L.d("finish:" + order.getTransid());
                show("onComplete order:" + order.getOrderid());

            }

            @Override
            public void onCancel() {
                L.d("cancel order");

            }

            @Override
            public void onFailed(Msg msg) {
                show("onFailed : " + msg.getMsg());
                // After a failure the activity goes back to the start screen, so the user must
                // press the pay button again, which repeats PayCore.init.
                initView();

            }
        });
    }

    private void initPayPage() {
        setContentView(R.layout.elex_pay_listview_footer);
        Button pay = (Button) findViewById(R.id.p3);
        pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each press starts a new payment with the same fixed arguments; the result comes
                // back through the PayCallback registered in initPay.
                PayCore.beginPay(MainActivity.this, 60, "60 Gold", "0.01", "CNY", "p4", "asdfasdf");
            }
        });
    }

    private void show(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
