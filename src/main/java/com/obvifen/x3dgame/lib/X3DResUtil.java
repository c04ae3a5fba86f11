/*
 * Looks up a string resource's id by its name at run time.
 */
package com.obvifen.x3dgame.lib;

import android.content.Context;
import android.util.Log;

/**
 * Finds the app's own resources by name, so that the library needs no generated R class.
 */
public class X3DResUtil {
    private static final String TAG = "X3DResUtil";

    /**
     * The id of the string resource called name in the app's own package, or 0 when there is
     * none (getString then throws Resources.NotFoundException).
     */
    public static int getStringId(Context context, String name) {
        // getIdentifier searches by name, so a misspelt name yields 0 instead of failing at
        // compile time.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        Log.d(TAG, "string " + name + " has id " + id);
        return id;
    }
}
