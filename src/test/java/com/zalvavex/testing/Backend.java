/*
 * Test helpers that stand in for the outside world: they start the PublisherServer stub, bind the
 * Play Store billing stub, replay a purchase screen, collect on-screen text, post a pay page's
 * form, and wait on conditions. waitFor keeps idling the main looper, so callbacks that background
 * work posts there still run while a test waits.
 */
package com.zalvavex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvavex.stubs.PlayStore;
import com.zalvavex.stubs.PlayStorePurchaseActivity;

import com.zalvavex.stubs.PublisherServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** The stand-in server for tests, and a bounded wait that keeps the main looper running. */
public final class Backend {
    private Backend() {
    }

    /**
     * Turns start failures into an unchecked exception, so callers and lambdas need no throws
     * clause.
     */
    public static PublisherServer server() {
        try {
            return PublisherServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets bindService reach the Play Store stand-in, as Android's service manager would. */
    public static void playStore() {
        Application app = RuntimeEnvironment.getApplication();
        // bindService gets the PlayStore stub only for an intent with this action and the
        // com.android.vending package.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStore.class.getName()), new PlayStore(app));
    }

    /** Opens the purchase screen that the activity launched and hands its answer back to it. */
    public static void answerPurchase(Activity activity) {
        // Takes the last IntentSender started for a result. Creating the stub screen is enough for
        // it to set its result, which goes back under the same request code.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
        Activity screen = Robolectric.buildActivity(PlayStorePurchaseActivity.class, shadowOf(pending).getSavedIntent()).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The texts of the shown TextViews and Buttons under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree. Buttons are TextViews, so they count too, and
        // empty texts are skipped.
        if (root.getVisibility() != View.VISIBLE) return texts;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) texts.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return texts;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Each round idles the looper and sleeps 10 ms so background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Does what a WebView does with a pay page: runs its post('URL', {...}) by posting the fields
     * as a form. Returns the HTTP status.
     */
    public static int submitPayPage(String html) throws Exception {
        // Uses only the first post(...) in the page. The object literal is matched greedily up to
        // the last "});" and has to sit on a single line.
        Matcher m = Pattern.compile("post\\('([^']+)', (\\{.*\\})\\);").matcher(html);
        if (!m.find()) throw new AssertionError("no post() in " + html);
        JSONObject fields = new JSONObject(m.group(2));
        // Values are read as strings and everything is URL-encoded, so {"a":"1 2","b":"x"} becomes
        // a=1+2&b=x.
        StringBuilder form = new StringBuilder();
        for (Iterator<String> it = fields.keys(); it.hasNext();) {
            String k = it.next();
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(k, "UTF-8")).append('=')
                    .append(URLEncoder.encode(fields.getString(k), "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(m.group(1)).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the request.
        return c.getResponseCode();
    }
}
