/*
 * Drives the SDK dispatcher through one activity's lifecycle and compares the recorder's call log
 * against the exact calls and order expected. The manifest meta-data is written first, then the
 * dispatcher's static fields are reset by reflection, so initAll reads this configuration and not
 * one left by an earlier test. A second pass then runs with no meta-data bundle at all, and it
 * only has to finish without throwing.
 */
package com.calrolin.android.sdks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.zalvavex.stubs.Recorder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    @Test
    public void startsOnlySdksWithAllTheirKeysAndHandsThemTheEvents() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric returns the live meta-data bundle, so the keys put here are what initAll
        // reads. Two SDKs get both an app id and a key. The third gets only an app id, and the
        // expected log shows it never starts.
        Bundle meta = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("337_TAPJOY_APPID", "tj-app");
        meta.putString("337_TAPJOY_APPKEY", "tj-key");
        meta.putString("337_CHARTBOOST_APPID", "cb-app");
        meta.putString("337_CHARTBOOST_APPKEY", "cb-key");
        meta.putString("337_HASOFFERS_APPID", "ho-app");
        meta.putString("337_FIKSU_ON", "on");
        // Static fields outlive a test in the same JVM, and nulling info forces initAll to read
        // the meta-data again instead of reusing a cached copy.
        ReflectionHelpers.setStaticField(SdkCore.class, "info", null);
        ReflectionHelpers.setStaticField(SdkCore.class, "update", false);
        ReflectionHelpers.setStaticField(SdkCore.class, "cb", null);
        ReflectionHelpers.setStaticField(SdkCore.class, "mobileAppTracker", null);
        Recorder.clear();

        SdkCore.initAll(activity, true);
        SdkCore.onStart(activity);
        SdkCore.registerAction(activity, "bob");
        SdkCore.Purchases(activity, "bob", 0.99, "USD");
        // The expected log shows an interstitial was shown at start. The first back press is
        // reported as handled and the second is not, so that handled state is used up once.
        assertTrue(SdkCore.onBackPressed());
        assertFalse(SdkCore.onBackPressed());
        SdkCore.onStop(activity);
        // Registration and purchase reach only the SDK switched on by its flag key. The one given
        // just an app id has no entry anywhere in the list.
        List<String> expected = Arrays.asList("Tapjoy.connect tj-app", "Chartboost.onCreate cb-app", "Fiksu.initialize",
                "Chartboost.onStart", "Chartboost.startSession cb-app", "Chartboost.showInterstitial",
                "Fiksu.registration bob", "Fiksu.purchase bob 0.99 USD", "Chartboost.onStop");
        assertEquals(expected, Recorder.calls());

        // With metaData null and info cleared, initAll, registerAction and Purchases must all cope
        // with a missing bundle. The last reset keeps this empty state from leaking into other
        // tests.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
        ReflectionHelpers.setStaticField(SdkCore.class, "info", null);
        SdkCore.initAll(activity, false);
        SdkCore.registerAction(activity, "no-meta");
        SdkCore.Purchases(activity, "no-meta", 0.99, "USD");
        ReflectionHelpers.setStaticField(SdkCore.class, "info", null);
    }
}
