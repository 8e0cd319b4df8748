/*
 * Looks up the application label: getAppNameId returns the manifest label's resource id, and
 * getAppName resolves any string id through the context.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Context;

/**
 * The app's name as the manifest labels it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return context.getString(id);
    }
}
