/*
 * Handles the results of Android runtime permission requests by branching on the request code.
 * Single codes 0 to 5 either record a grant through AskForPermissions.setPreferenceStatus or, once
 * the system will no longer show a rationale, report the denial with a resource message. Batch
 * codes 10 to 15 form a chain in which each grant starts the next request: write storage, then
 * read storage, then camera, then record audio. On a batch denial the same permission is asked
 * again while a rationale is still allowed; otherwise showAlertDialog reports it. The context
 * passed in must be an Activity, since it is cast to one before asking about rationales.
 */
package com.obvifen.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionCallback {
    /**
     * Codes for single-permission requests; a result carrying one of them ends there and starts no
     * further request.
     */
    public static final int PHONE_STATE = 0;
    public static final int COARSE_LOCATION = 1;
    public static final int CAMERA = 2;
    public static final int RECORD = 3;
    public static final int STORAGE_WRITE = 4;
    public static final int STORAGE_READ = 5;
    /**
     * Codes for the chained batch flow; each batch request is made with its own code so that its
     * result comes back to the matching case below and can trigger the next step.
     */
    public static final int BATCH_CAMERA = 10;
    public static final int BATCH_COARSE_LOCATION = 11;
    public static final int BATCH_PHONE_STATE = 12;
    public static final int BATCH_RECORD = 13;
    public static final int BATCH_READ_EXTERNAL = 14;
    public static final int BATCH_WRITE_EXTERNAL = 15;
    private static final String TAG = "Permissions";

    /**
     * Chooses between two permissionDenied overloads using the stored "count_items" preference:
     * the value "0" selects the call with the extra true argument, and any other value selects the
     * shorter call. Both use the same "all_items" key and message.
     */
    private static void showAlertDialog(Context context) {
        String count = AskForPermissions.readPreferences(context, "count_items");
        Log.d(TAG, "count_items is " + count);
        if (count.equals("0")) {
            AskForPermissions.permissionDenied(context, "all_items", context.getString(X3DResUtil.getStringId(context, "permissions_alert_message")),true);
        } else {
            AskForPermissions.permissionDenied(context, "all_items", context.getString(X3DResUtil.getStringId(context, "permissions_alert_message")));
        }
    }

    /**
     * Only grantResults[0] is read, so each request code is expected to carry one permission; the
     * permissions array is not consulted. Codes without a case, such as PHONE_STATE,
     * COARSE_LOCATION, BATCH_PHONE_STATE and BATCH_COARSE_LOCATION, reach default and do nothing.
     */
    public static void getPermissions(Context sContext, int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "getPermissionsResult requestCode = " + requestCode);
        // Android delivers an empty result array when the request interaction is cancelled, so
        // nothing is recorded or requested in that case.
        if (grantResults == null || grantResults.length == 0) {
            Log.d(TAG, "grantResults == null");
            return;
        }
        switch (requestCode) {
            case CAMERA:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CAMERA permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "camera", false);
                } else {
                    // A denial while a rationale may still be shown does nothing here, which
                    // leaves the permission free to be requested again later.
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // the "never ask again" flash is displayed
                        Log.e(TAG, "CAMERA permission denied");
                        AskForPermissions.permissionDenied(sContext, "camera", sContext.getString(X3DResUtil.getStringId(sContext, "camera_permission")),true);
                    }
                }
                break;
            case RECORD:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "RECORD_AUDIO permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "record", false);
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        Log.e(TAG, "RECORD_AUDIO permission denied");
                        AskForPermissions.permissionDenied(sContext, "record_audio", sContext.getString(X3DResUtil.getStringId(sContext, "record_permission")),true);
                    }
                }
                break;
            case STORAGE_WRITE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "write_storage", false);
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
                        // This branch passes false where the read-storage branch passes true,
                        // although both use the "external_storage" key and the same message.
                        AskForPermissions.permissionDenied(sContext, "external_storage", sContext.getString(X3DResUtil.getStringId(sContext, "external_storage_permission")),false);
                    }
                }
                break;
            case STORAGE_READ:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_EXTERNAL_STORAGE permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "read_storage", false);
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Log.e(TAG, "READ_EXTERNAL_STORAGE permission denied");
                        AskForPermissions.permissionDenied(sContext, "external_storage", sContext.getString(X3DResUtil.getStringId(sContext, "external_storage_permission")),true);
                    }
                }
                break;

            case BATCH_CAMERA:
                Log.d(TAG, "to the batch");
                // With all grants, the chain runs BATCH_WRITE_EXTERNAL, then BATCH_READ_EXTERNAL,
                // then BATCH_CAMERA, then BATCH_RECORD, and stops there.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "CAMERA permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "camera", false);
                    // Camera is granted, so record audio is asked next under BATCH_RECORD, and its
                    // result returns to the case below.
                    AskForPermissions.checkPermissions(sContext, Manifest.permission.RECORD_AUDIO, sContext.getString(X3DResUtil.getStringId(sContext, "record_permission_title")),sContext.getString(X3DResUtil.getStringId(sContext, "record_permission_desc")), BATCH_RECORD, "record");
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // the "never ask again" flash is displayed
                        Log.e(TAG, "CAMERA permission denied");
                        showAlertDialog(sContext);
                    } else {
                        // Reuses BATCH_CAMERA so a further denial lands in this same case again;
                        // the loop ends on a grant or once the rationale is no longer offered,
                        // which leads to showAlertDialog.
                        AskForPermissions.checkPermissions(sContext, Manifest.permission.CAMERA, "Sorry", "You must agree to grant the game the necessary permissions to proceed with the game", BATCH_CAMERA, "camera");
                    }
                }
                break;
            case BATCH_RECORD:
                // Record audio is the last step of the chain, so a grant only stores its status
                // and requests nothing more.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "RECORD_AUDIO permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "record", false);
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        Log.e(TAG, "RECORD_AUDIO permission denied");
                        showAlertDialog(sContext);
                    } else {
                        AskForPermissions.checkPermissions(sContext, Manifest.permission.RECORD_AUDIO, "Sorry", "You must agree to grant the game the necessary permissions to proceed with the game", BATCH_RECORD, "record");
                    }
                }
                break;
            case BATCH_READ_EXTERNAL:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "READ_EXTERNAL_STORAGE permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "read_storage", false);
                    // Read storage is granted, so the chain moves on to camera under BATCH_CAMERA
                    // with title and description taken from resources.
                    AskForPermissions.checkPermissions(sContext, Manifest.permission.CAMERA, sContext.getString(X3DResUtil.getStringId(sContext, "camera_permission_title")),sContext.getString(X3DResUtil.getStringId(sContext, "camera_permission_desc")), BATCH_CAMERA, "camera");
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        Log.e(TAG, "READ_EXTERNAL_STORAGE permission denied");
                        showAlertDialog(sContext);
                    } else {
                        // The retry keeps the "read_storage" key and the BATCH_READ_EXTERNAL code,
                        // so the retried result comes back to this case.
                        AskForPermissions.checkPermissions(sContext, Manifest.permission.READ_EXTERNAL_STORAGE, "Sorry", "You must agree to grant the game the necessary permissions to proceed with the game", BATCH_READ_EXTERNAL, "read_storage");
                    }
                }
                break;
            case BATCH_WRITE_EXTERNAL:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "WRITE_EXTERNAL_STORAGE permission granted");
                    AskForPermissions.setPreferenceStatus(sContext, "write_storage", false);
                    // Write storage is granted, so read storage follows through
                    // checkPermissionsMute, which takes no title or description; its result
                    // arrives at BATCH_READ_EXTERNAL.
                    AskForPermissions.checkPermissionsMute(sContext, Manifest.permission.READ_EXTERNAL_STORAGE,BATCH_READ_EXTERNAL);
                } else {
                    if (!((Activity) sContext).shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
                        showAlertDialog(sContext);
                    } else {
                        // Reasks write storage with BATCH_WRITE_EXTERNAL, so a later grant still
                        // continues the chain into read storage.
                        AskForPermissions.checkPermissions(sContext, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Sorry", "You must agree to grant the game the necessary permissions to proceed with the game", BATCH_WRITE_EXTERNAL, "write_storage");
                    }
                }
                break;
            default:
                break;
        }
    }
}
