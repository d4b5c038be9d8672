/*
 * Reads the application label from the application info. getAppNameId gives the label's resource
 * id, and getAppName turns that id into text, so a screen can fetch the id once and resolve it
 * later.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;

/** The application's name, for the "listening to" share text. */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The resource id of the application label, or 0 when the label is a plain string. Never
     * -1, which the screens use for "not read yet".
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name behind an id from getAppNameId; 0 falls back to the label as declared. */
    static String getAppName(Context context, int appNameId) {
        // getString would throw for id 0 because 0 names no resource, hence this branch.
        if (appNameId != 0) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
