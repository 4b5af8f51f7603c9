/*
 * Shows a short popup after login, with text, button label and button action supplied by the
 * server. The user's uid is sent to the welcome endpoint; when status is 1, the ?username and ?uid
 * placeholders are filled and a PopupWindow is shown near the top of the activity. A Timer fires
 * after 2500 ms and posts to a Handler, so the dismiss runs on that Handler's looper rather than
 * on the Timer thread. ListenerFactory picks the button action by the name the server sends.
 */
package com.calrolin.android.user;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calrolin.android.model.Params;
import com.calrolin.android.model.User;
import com.calrolin.android.utils.ClassUtil;
import com.calrolin.android.utils.Cutil;
import com.calrolin.android.utils.L;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录后账户相关的信息展示
 */
public class WelcomeInfo {

    private static final String WELCOME_API = "/mobile/welcome";

    /**
     * Only the latest popup is kept, so the Handler dismisses whichever was shown last.
     */
    private static PopupWindow pop = null;

    /**
     * Created when the class loads and bound to that thread's looper.
     */
    private static Handler poph = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            pop.dismiss();
        }
    };

    static class ListenerFactory {
        /**
         * Only "changeUser" maps to an action; any other name gives a button that just logs a
         * warning.
         */
        public static View.OnClickListener getListener(String method) {
            if (method.equals("changeUser")) {
                return new changeUser();
            } else {
                return new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        L.w("Wrong this method");
                    }
                };
            }
        }

    }

    static class changeUser implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Signs out of Facebook and reopens the login page through the context UserCore holds.
            UserCore.FBLogout();
            UserCore.goLogin();
        }
    }

    protected static void show(final Context c, final User u) {
        // A null context or user logs a warning and sends no request.
        if (Cutil.checkNull(c, u)) {
            L.w("error params");
        } else {

            Params p = new Params();
            p.addParameter("uid", u.getUid());
            p.addParameter("source", c.getPackageName());

            UClient.get(UClient.WEB_API_TYPE, WELCOME_API, p, new AsyncHttpResponseHandler() {
                public void onSuccess(String content) {
                    try {
                        JSONObject jo = new JSONObject(content);
                        // Any status other than 1 shows nothing; a malformed reply is printed and
                        // ignored.
                        if (jo.getInt("status") == 1) {
                            JSONObject data = jo.getJSONObject("data");

                            String msg = data.getString("msg");
                            msg = changeMsg(msg, u);
                            String btn = data.getString("btn");
                            String method = data.getString("method");

                            show(c, msg, btn, method);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

    /**
     * Username is replaced first: "Hi ?username (?uid)" for user amy with uid 42 becomes "Hi amy
     * (42)"; a username that itself contains ?uid would then also be replaced.
     */
    private static String changeMsg(String msg, User u) {
        return msg.replace("?username", u.getUsername()).replace("?uid",
                u.getUid());

    }

    private static void show(Context c, String msg, String btn, String method) {

        // c must be an Activity; a finishing one gets no popup.
        if (!((Activity) c).isFinishing()) {
            LayoutInflater inflater = ((Activity) c).getLayoutInflater();

            View layout = inflater.inflate(
                    ClassUtil.getLayout(c, "mobilev2_337_user_welcome"), null);
            pop = new PopupWindow(layout, LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, true);
            // A background drawable, fully transparent here, is what lets outside touches dismiss
            // the popup.
            pop.setBackgroundDrawable(new ColorDrawable(0x00000000));
            pop.setOutsideTouchable(true);// 设置窗口外可点击
            pop.setAnimationStyle(android.R.style.Animation_Dialog);
            // Anchored to the top edge of the window, shifted down 50 pixels.
            pop.showAtLocation(layout, Gravity.TOP, 0, 50); // 设置layout在PopupWindow中显示的位置

            TextView msgtext = (TextView) layout.findViewById(ClassUtil.getID(
                    c, "mobilev2_337_user_welcome_msg"));
            msgtext.setText(msg);

            Button thebtn = (Button) layout.findViewById(ClassUtil.getID(
                    c, "mobilev2_337_user_welcome_btn"));
            thebtn.setText(btn);
            thebtn.setOnClickListener(ListenerFactory.getListener(method));

            // The Timer cancels itself after one run, so each popup uses one thread once.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    poph.sendEmptyMessage(0);
                    timer.cancel();
                }
            }, 2500);
        }
    }

}
