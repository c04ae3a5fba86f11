/*
 * Stands in for the game's Activity so that tests can drive the whole permission flow.
 */
package com.obvifen.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * The game's part, and no more: onCreate starts the batch chain with write storage, and every
 * permission result goes to PermissionCallback.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs on every creation, so a fresh Activity has always made this request already.
        AskForPermissions.checkPermissionsMute(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionCallback.BATCH_WRITE_EXTERNAL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are passed on unchanged, empty arrays included.
        PermissionCallback.getPermissions(this, requestCode, permissions, grantResults);
    }
}
