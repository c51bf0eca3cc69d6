/*
 * Puts an activity into full screen. On Android 9 and later it drops the title bar and lets
 * content extend into the display cutout's short edges. On all versions it then adds full-screen
 * and hidden-navigation flags to the decor view.
 */
package com.py.chaos.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowHelper {
    public static void setFullscreen(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {// android Build.VERSION_CODES.P及以上版本处理方法
                // requestWindowFeature must run before content is set. Called later it throws, and
                // the catch below skips all remaining steps.
                activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(lp);
            }
            int uiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
            // ORing onto the current flags keeps any visibility flags already set.
            int newUiOptions = uiOptions
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
