/*
 * Shows explanation and refusal dialogs for runtime permissions and issues the system requests
 * behind them, saving each permission's status as a boolean in the default preferences.
 * checkPermissions shows an explanation first, and its OK button calls checkPermissionsMute, which
 * makes the actual request. The system's answer arrives later in the Activity's
 * onRequestPermissionsResult, so the context passed in must be that Activity. Every method takes
 * the context, a permission or a preference key as arguments, and the class keeps no state of its
 * own.
 */
package com.obvifen.x3dgame.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Asks the player for runtime permissions and keeps each one's status in the app's default
 * preferences: true while the permission is still to be granted, false once it is. Every answer
 * comes back through the game's onRequestPermissionsResult, which hands it to PermissionCallback,
 * so context must be the game's Activity.
 */
public class AskForPermissions {
    private static final String TAG = "AskForPermissions";

    /**
     * The string saved under key in the default preferences, or "" when none is saved yet, so
     * that callers can compare it without a null check.
     */
    public static String readPreferences(Context context, String key) {
        // SharedPreferences.getString throws ClassCastException if the key holds a non-string, so
        // a key that setPreferenceStatus wrote as a boolean cannot be read here.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Saves a permission's status under key: true while it is still to be granted, false once it
     * is granted.
     */
    public static void setPreferenceStatus(Context context, String key, boolean status) {
        Log.d(TAG, key + " status is " + status);
        // apply() updates the in-memory preferences at once and writes to disk later, so a read
        // straight afterwards already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, status).apply();
    }

    /**
     * Asks for one permission, with a dialog that explains why before the system prompt. One that
     * is already granted is requested at once: Android answers granted with no prompt, so a chain
     * goes on.
     */
    public static void checkPermissions(Context context, String permission, String title, String message, int requestCode, String key) {
        // checkSelfPermission exists only from API 23 onward, as does requestPermissions further
        // down.
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsMute(context, permission, requestCode);
            return;
        }
        // The status is saved as pending before the dialog appears, so it is already true while
        // the player reads the explanation.
        setPreferenceStatus(context, key, true);
        // The only button is OK; if the player dismisses the dialog some other way, nothing is
        // requested and any chain stops here.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> checkPermissionsMute(context, permission, requestCode))
                .show();
    }

    /**
     * Requests one permission at once, with no explanation.
     */
    public static void checkPermissionsMute(Context context, String permission, int requestCode) {
        // The cast throws ClassCastException when context is not an Activity; the system answers
        // later through that Activity's onRequestPermissionsResult.
        Log.d(TAG, "requesting " + permission + " with code " + requestCode);
        ((Activity) context).requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Tells the player that a permission was refused for good: the system no longer prompts for
     * it, so this dialog is the only path left. With offerSettings true it offers the app's page
     * in the system settings, where the player can still grant it; with it false it has only OK.
     */
    public static void permissionDenied(Context context, String key, String message, boolean offerSettings) {
        Log.d(TAG, key + " refused for good");
        // A permanent refusal leaves the status pending (true), the same value that
        // checkPermissions writes.
        setPreferenceStatus(context, key, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
        if (offerSettings) {
            // A "package:<name>" Uri opens this app's own details page, where the player can
            // change its permissions.
            builder.setPositiveButton("Settings", (dialog, which) -> context.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null))))
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            // A null listener makes OK only close the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        builder.show();
    }

    /**
     * The same as permissionDenied with offerSettings false: the dialog has only an OK button.
     */
    public static void permissionDenied(Context context, String key, String message) {
        permissionDenied(context, key, message, false);
    }
}
