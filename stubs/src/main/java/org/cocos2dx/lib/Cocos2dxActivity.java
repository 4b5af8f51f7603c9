/*
 * STAND-IN for the cocos2d-x engine's activity. Like the engine, it loads the native game (the
 * library named by the manifest's android.app.lib_name) when it is created and hands out the
 * running activity through getContext(). It draws nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike cocos2d-x, which also creates its OpenGL surface view here, this stub sets no
        // content view.
        super.onCreate(savedInstanceState);
        sContext = this;
        String lib = "game";
        try {
            Bundle meta = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getString("android.app.lib_name") != null) lib = meta.getString("android.app.lib_name");
        } catch (PackageManager.NameNotFoundException e) {
            // the default name stays
        }
        System.loadLibrary(lib);
    }
}
