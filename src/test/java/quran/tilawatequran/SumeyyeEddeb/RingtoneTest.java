/*
 * Robolectric tests of setting a row of the audio screen as ringtone, notification sound or alarm
 * sound through the context menu groups 1 to 3. setUp opens the shared Host through
 * PlaybackTest.open(), mounts external storage, puts the write-settings app op at its default so
 * that the WRITE_SETTINGS grant alone decides, and starts the screen. Each test grants
 * permissions, picks a row and group through TrackInfoTest.choose, runs the host, then checks the
 * defaults read from RingtoneManager, the last MediaStore insert, the toasts and any dialogs or
 * requests that come up.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Set as ringtone (group 1), notification sound (2) and alarm sound (3) from the audio
 * screen's context menu. Rows: 0 asset, 1 remote file, 2 live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Row 1's file; only the storage test serves it, and hits counts its downloads.
     */
    private static final String REMOTE = "http://audio.example.com/recitation1.mp3";
    /**
     * TYPES[t] is the type that group t + 1 sets.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                                        RingtoneManager.TYPE_ALARM};
    private Host host;
    private Application app;
    private Audio446030 screen;

    @Before
    public void setUp() throws Exception {
        host = PlaybackTest.open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The write-settings right follows the WRITE_SETTINGS grant, as for an app that was never
        // allowed or refused in the system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        screen = Robolectric.buildActivity(Audio446030.class).setup().get();
        host.pass(100);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Null until the app has set a default of that type.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The values of the last sound registered in the MediaStore. */
    private ContentValues registered() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Takes the last insert; with no insert at all the index is -1 and this throws.
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private void choose(int row, int group) {
        TrackInfoTest.choose(screen, row, group);
        // Lets the copying and the download, if any, finish before the checks.
        host.run();
    }

    @Test
    public void setsEachTypeAsDefault() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                          MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};

        for (int group = 1; group <= 3; group++) {
            choose(0, group);
            for (int t = 0; t < 3; t++) {
                // Defaults build up across passes and none is cleared, so after group g the first
                // g types are set: after group 2, ringtone and notification are set and alarm is
                // still null.
                assertEquals(t < group, sound(TYPES[t]) != null);
            }
            ContentValues values = registered();
            assertEquals("Bismillah", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("bismillah.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // Each group writes into its own standard folder.
            assertEquals(folders[group - 1], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(values.getAsBoolean(flags[group - 1]));
        }
    }

    @Test
    public void writeSettingsRightIsAskedFirst() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity shadow = shadowOf(screen);

        choose(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                     ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Refusing the dialog starts no settings screen.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertNull(shadow.getNextStartedActivity());

        // Back from the settings screen without the right: nothing is set.
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadow.getNextStartedActivity();
        // Cancelled without the right being granted: the ringtone stays unset.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));

        choose(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Granted before the result comes back, so the sound is set even though the result is
        // RESULT_CANCELED: what counts is the right, not the result code.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.run();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        // The ringtone refused earlier is still unset.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storagePermissionIsRequestedThenGoesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        host.files.put(REMOTE, new byte[]{1, 2, 3, 4});

        choose(1, 3);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the storage permission is asked, and nothing is set until it is granted.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                                          new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        assertEquals("Recitation 1", registered().getAsString(MediaStore.MediaColumns.TITLE));
        // The remote file is downloaded once, after the grant.
        assertEquals(1, (int) host.hits.get(REMOTE));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(2, 1);
        // Row 2 is the live stream; it is refused with a toast.
        assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void failuresSetNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A remote file that the server does not have.
        choose(1, 2);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // Read-only storage counts as unavailable, and the toast names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        choose(0, 3);
        assertEquals("Unable to set the alarm sound: external storage is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));

        // A device without calls offers no ringtone.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // The context menu is built by hand from row 0's view so that its items can be counted.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
        // With no phone, one item fewer is expected and none of them belongs to the ringtone
        // group.
        assertEquals(4, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }
    }
}
