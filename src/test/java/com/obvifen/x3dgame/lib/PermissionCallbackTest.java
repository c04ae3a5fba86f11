/*
 * Exercises PermissionCallback through ExampleActivity under Robolectric. Each test starts after
 * onCreate has already requested write storage. The tests then feed results directly to
 * onRequestPermissionsResult and check what comes next: the last request made, the latest dialog,
 * any activity started, and the values saved in the default preferences.
 */
package com.obvifen.x3dgame.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the player's part against the example Activity: answers each request, clicks the
 * dialogs' buttons and sets whether the system would still show its prompt.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionCallbackTest {
    /**
     * This is the message of the permanent-refusal dialog when the result comes in under a batch
     * code.
     */
    private static final String ALERT = "A permission was refused for good, and the game needs it.";
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh Activity, and setup()
     * has already run onCreate.
     */
    private final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    /**
     * This delivers a result just as the system would, with a single permission and its matching
     * grant value.
     */
    private void answer(int requestCode, String permission, boolean granted) {
        activity.onRequestPermissionsResult(requestCode, new String[]{permission},
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /**
     * This sets what shouldShowRequestPermissionRationale returns, which decides whether a denial
     * counts as still askable or refused for good.
     */
    private void rationale(String permission, boolean show) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    private AlertDialog click() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Started activities are cleared first, so a later getNextStartedActivity sees only what
        // this click started.
        shadow.clearNextStartedActivities();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper makes the click's posted work finish before the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void assertRequested(String permission, int requestCode) {
        assertArrayEquals(new String[]{permission}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(requestCode, shadow.getLastRequestedPermission().requestCode);
    }

    /** The status saved under key, or null when none is. */
    private Object status(String key) {
        // getAll returns the stored object as it is, so a boolean status can be compared with true
        // or false directly.
        return PreferenceManager.getDefaultSharedPreferences(activity).getAll().get(key);
    }

    @Test
    public void batchChainAsksEachPermissionInTurnOnEveryGrant() {
        // This is the request onCreate made.
        assertRequested(Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionCallback.BATCH_WRITE_EXTERNAL);
        // Granting write storage moves straight on to read storage, and no dialog is shown.
        answer(PermissionCallback.BATCH_WRITE_EXTERNAL, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertRequested(Manifest.permission.READ_EXTERNAL_STORAGE, PermissionCallback.BATCH_READ_EXTERNAL);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        answer(PermissionCallback.BATCH_READ_EXTERNAL, Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertEquals("Camera", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The camera status is already pending while its explanation dialog is still showing.
        assertEquals(true, status("camera"));
        click();
        assertRequested(Manifest.permission.CAMERA, PermissionCallback.BATCH_CAMERA);

        answer(PermissionCallback.BATCH_CAMERA, Manifest.permission.CAMERA, true);
        AlertDialog record = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone", shadowOf(record).getTitle());
        click();
        assertRequested(Manifest.permission.RECORD_AUDIO, PermissionCallback.BATCH_RECORD);

        // The request is captured so the test can show that granting the last permission ends the
        // chain, with no new request or dialog.
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        answer(PermissionCallback.BATCH_RECORD, Manifest.permission.RECORD_AUDIO, true);
        assertSame(last, shadow.getLastRequestedPermission());
        assertSame(record, ShadowAlertDialog.getLatestAlertDialog());
        // After all four grants, every key holds false.
        for (String key : new String[]{"write_storage", "read_storage", "camera", "record"}) {
            assertEquals(key, false, status(key));
        }
    }

    @Test
    public void batchDenialStillAskableAsksAgainWithSorry() {
        // Because a rationale is still due, this denial counts as askable again.
        rationale(Manifest.permission.CAMERA, true);
        answer(PermissionCallback.BATCH_CAMERA, Manifest.permission.CAMERA, false);
        // The "Sorry" dialog's OK button asks for the camera again, using the same batch code.
        assertEquals("Sorry", shadowOf(click()).getTitle());
        assertRequested(Manifest.permission.CAMERA, PermissionCallback.BATCH_CAMERA);
    }

    @Test
    public void batchDenialForGoodOffersSettingsOnlyWhenCountIsZero() {
        // No count_items saved yet: the alert has only OK.
        answer(PermissionCallback.BATCH_WRITE_EXTERNAL, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertEquals(ALERT, shadowOf(click()).getMessage());
        // No Settings button was offered, so clicking OK started nothing.
        assertNull(shadow.getNextStartedActivity());

        // The count is stored as the string "0", and that value is what makes a Settings button
        // appear.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("count_items", "0").apply();
        // No rationale is set for record audio, so this denial counts as refused for good.
        answer(PermissionCallback.BATCH_RECORD, Manifest.permission.RECORD_AUDIO, false);
        assertEquals(ALERT, shadowOf(click()).getMessage());
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.obvifen.x3dgame.lib", settings.getDataString());
        // The all_items key is set to true on this path.
        assertEquals(true, status("all_items"));
    }

    @Test
    public void singleCodesSaveGrantsAndExplainDenialsForGood() {
        // A grant under a single code saves the status as false, with no further request.
        answer(PermissionCallback.CAMERA, Manifest.permission.CAMERA, true);
        assertEquals(false, status("camera"));

        answer(PermissionCallback.CAMERA, Manifest.permission.CAMERA, false);
        assertEquals("Camera access was refused for good, and the game needs it.", shadowOf(click()).getMessage());
        // For the camera, the refusal dialog's positive button opens the app's details page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

        answer(PermissionCallback.STORAGE_WRITE, Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        assertEquals("Storage access was refused for good, and the game needs it.", shadowOf(click()).getMessage());
        // For storage, the dialog has only OK, so nothing is started.
        assertNull(shadow.getNextStartedActivity());

        // The last dialog is captured so the test can show that an askable record-audio denial
        // under a single code shows nothing new.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        rationale(Manifest.permission.RECORD_AUDIO, true);
        answer(PermissionCallback.RECORD, Manifest.permission.RECORD_AUDIO, false);
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyResultsAndCodesWithNoCaseDoNothing() {
        // This captures the request made in onCreate.
        ShadowActivity.PermissionsRequest last = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(PermissionCallback.BATCH_WRITE_EXTERNAL, new String[0], new int[0]);
        // The PHONE_STATE code, even with a denial, brings no request and no dialog.
        answer(PermissionCallback.PHONE_STATE, Manifest.permission.READ_PHONE_STATE, false);
        assertSame(last, shadow.getLastRequestedPermission());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkPermissionsRequestsOneAlreadyGrantedWithNoDialog() {
        // The permission is already granted, so checkPermissions skips its explanation and
        // requests it at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AskForPermissions.checkPermissions(activity, Manifest.permission.CAMERA, "title", "message", PermissionCallback.BATCH_CAMERA, "camera");
        assertRequested(Manifest.permission.CAMERA, PermissionCallback.BATCH_CAMERA);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
