package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound.
 * <p>
 * The track is copied to the shared storage folder of that kind of sound, registered in the
 * MediaStore and set as the default with RingtoneManager. The outcome is sent as a local
 * broadcast, {@link #ACTION_BROADCAST_RINGTONE_SET} or {@link #ACTION_BROADCAST_ERROR}.
 * </p>
 */
public class SetRingtoneService extends IntentService {
    /**
     * Names the worker thread.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Handles one request on the worker thread. An asset is read from the playlist folder (the
     * assets root when the folder is empty), any other track from its URL.
     *
     * @param intent holds the track ({@link #EXTRA_AUDIO_ITEM}), the playlist folder of its asset
     *               ({@link #EXTRA_AUDIO_FOLDER}) and the RingtoneManager type of sound
     *               ({@link #EXTRA_RINGTONE_TYPE}: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = ACTION_BROADCAST_ERROR;

        try {
            InputStream in;

            if (item.isAsset()) {
                in = this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            }
            else {
                in = new URL(item.uri).openStream();
            }

            try {
                Uri uri = this.addSound(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);

                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = ACTION_BROADCAST_RINGTONE_SET;
                }
            }
            finally {
                in.close();
            }
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the sound to the public Ringtones, Notifications or Alarms folder and registers it in
     * the MediaStore as a sound of that type.
     *
     * @param in    the content of the track.
     * @param name  the file name, that of the track's file.
     * @param title the title shown in the sound pickers.
     * @param type  the RingtoneManager type of sound.
     * @return the content URI of the sound, or null when the MediaStore did not add it.
     */
    private Uri addSound(InputStream in, String name, String title, int type) throws IOException {
        String directoryName;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                directoryName = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                directoryName = Environment.DIRECTORY_ALARMS;
                break;
            }
            default: {
                directoryName = Environment.DIRECTORY_RINGTONES;
                break;
            }
        }

        ContentResolver resolver = this.getContentResolver();
        ContentValues values = new ContentValues();
        Uri uri;
        OutputStream out;

        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the MediaStore refuses file paths: it creates the file itself in
            // the folder given, and the content is written through its URI.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                return null;
            }
            out = resolver.openOutputStream(uri);
        }
        else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryName);
            String path = new File(directory, name).getAbsolutePath();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);

            // A path can be registered only once, so the row of an earlier request for the same
            // file is removed before the file is written again.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            directory.mkdirs();
            out = new FileOutputStream(path);
            values.put(MediaStore.MediaColumns.DATA, path);
            uri = resolver.insert(contentUri, values);
        }

        try {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
        return uri;
    }

    private static final String PREFIX = "quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_BROADCAST_ERROR = PREFIX + "ERROR";
}
