package com.zalvavex.testing;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the activity named by -Ddemo under Robolectric, with the
 * stand-in server and Play Store, and prints the texts on its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDemo {

    @Test
    public void start() throws Exception {
        Backend.server();
        Backend.playStore();
        Class<? extends Activity> demo = Class.forName(System.getProperty("demo")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(demo).setup().get();
        Backend.waitFor(() -> true);
        List<String> texts = Backend.texts(activity.getWindow().getDecorView());
        for (String text : texts) System.out.println("[screen] " + text);
        assertFalse(texts.isEmpty());
    }
}
