package com.mivorio.dev794332.app931159;

import android.content.Context;

/** The application's name, used where a share text has nothing else to name. */
public class AppInfo {

    /** The string resource of the application label. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Resolves the id from getAppNameId to text. The id must name a string resource.
     */
    public static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
