/*
 * App facts for the kit's screens. init keeps the application context; getAppName gives the app's
 * label as the package manager knows it, for the given context or, given null, the kept one.
 */
package com.uelink.game;

import android.content.Context;

public class AppInfoUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getAppName(Context context) {
        Context source = context != null ? context : appContext;
        return source.getPackageManager().getApplicationLabel(source.getApplicationInfo()).toString();
    }
}
