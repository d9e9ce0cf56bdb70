/*
 * Looks up the app's label from the manifest, either as a resource id or as text.
 */
package com.ixnerio.ikikardesh;

import android.content.Context;

/**
 * The app's name.
 */
public class AppInfo {

    public static int getNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int nameId) {
        // An id of 0 means there is no label resource, so the label is loaded through the package
        // manager instead.
        return nameId != 0 ? context.getString(nameId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
