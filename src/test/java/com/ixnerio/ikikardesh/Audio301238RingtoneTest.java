package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Audio301238RingtoneTest {

    private static final String SET = "com.ixnerio.ikikardesh.SetRingtoneService.RINGTONE_SET";
    private Application context;
    private TestSupport.Host host;
    private TestSupport.Recorder recorder;
    private Audio301238 screen;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        recorder = new TestSupport.Recorder(context, SET, "com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
        host = new TestSupport.Host();
        recorder.host = host;
        host.startAudioService();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        screen = Robolectric.buildActivity(Audio301238.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    /** The system's write-settings grant, as the settings screen leaves it. */
    private void canWriteSettings(boolean granted) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The MediaStore's part: the file of the next audio entry is kept in memory. */
    private ByteArrayOutputStream mediaStoreFile() {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int id = 1; id < 10; id++) {
            shadowOf(context.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), file);
        }
        return file;
    }

    private ContentValues lastInsert() {
        java.util.List<ShadowContentResolver.InsertStatement> inserts = shadowOf(context.getContentResolver()).getInsertStatements();
        return inserts.get(inserts.size() - 1).getContentValues();
    }

    private MenuItem entry(int row, String title) {
        return TestSupport.contextMenuItem(TestSupport.row(screen.findViewById(R.id.recycler), row), title);
    }

    @Test
    public void grantedSoundsBecomeTheDefaultOfTheirType() {
        canWriteSettings(true);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Object[][] kinds = {
                {"Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES},
                {"Set as notification sound", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS},
                {"Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS},
        };
        for (Object[] kind : kinds) {
            recorder.intents.clear();
            ByteArrayOutputStream file = mediaStoreFile();
            screen.onContextItemSelected(entry(0, (String) kind[0]));
            recorder.await(SET);
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, (Integer) kind[1]);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(uri.toString().replaceFirst("/\\d+$", "")));
            ContentValues values = lastInsert();
            assertEquals(kind[2], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone_440.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals(4044, file.size());
        }
    }

    @Test
    public void writeSettingsIsAskedForFirst() {
        canWriteSettings(false);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        screen.onContextItemSelected(entry(1, "Set as alarm sound"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        host.runStartedServices();
        assertTrue(recorder.intents.isEmpty());

        screen.onContextItemSelected(entry(1, "Set as alarm sound"));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        ByteArrayOutputStream file = mediaStoreFile();
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        recorder.await(SET);
        assertEquals(Environment.DIRECTORY_ALARMS, lastInsert().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("tone_523.wav", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(4044, file.size());
    }

    @Test
    public void liveStreamOrNoPhoneGiveAToast() {
        canWriteSettings(true);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(entry(2, "Set as ringtone"));
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());

        MenuItem ringtone = entry(0, "Set as ringtone");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(ringtone);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        host.runStartedServices();
        assertNull(shadowOf(context).getNextStartedService());
        assertTrue(recorder.intents.isEmpty());
    }
}
