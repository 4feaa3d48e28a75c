/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads item, asset folder
 * and type from the intent, and addToMediaStore copies the audio into a new media store entry. The
 * entry's content URI then becomes the default for that type. Success and failure each end in a
 * toast posted to the main thread and a local broadcast carrying CATEGORY_DEFAULT.
 */
package net.mivorio.dev278432.app444400;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound: copies it (an asset from the playlist's
 * folder, or a remote file) into the media store's Ringtones, Notifications or Alarms folder and
 * makes it the default of its type. The station screens have checked storage,
 * permissions and that the track is no live stream; the result is shown as a toast and broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev278432.app444400.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            Uri uri = addToMediaStore(item, folder, type);
            // The default changes only once the entry exists and holds the whole file; any failure
            // before this skips it.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Alarm and notification get their own message; every other type value reports as
            // ringtone.
            showToast(type == RingtoneManager.TYPE_ALARM ? R.string.ringtone_set_alarm : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.ringtone_set_notification : R.string.ringtone_set_ringtone);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | RuntimeException e) {
            // A missing item throws NullPointerException in addToMediaStore, so RuntimeException
            // is caught as well. The user then still gets the failure toast and broadcast instead
            // of the worker dying.
            e.printStackTrace();
            showToast(R.string.ringtone_set_failed);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
        }
    }

    /**
     * From Android 10 on, the media store places the file in the folder itself; before, the file
     * is copied there and then registered.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The new file keeps the last segment of the item's URI as its name, e.g. "songs/bell.mp3"
        // gives "bell.mp3"; its extension also yields the MIME type, "mp3" giving "audio/mpeg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // The three flags mark the entry for exactly the picker of its type; IS_MUSIC false keeps
        // it from counting as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Assets sit under the playlist's folder: folder "p1" and uri "a.mp3" open "p1/a.mp3", and
        // anything else is fetched from its URL. The stream opens before the try, so a failed open
        // leaves nothing to close.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            // Here the entry is inserted first and the bytes are written through its content URI,
            // so no file path is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            // Older versions need the file on disk before the insert, since the DATA column
            // carries its absolute path; mkdirs does nothing when the folder exists.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } finally {
            in.close();
        }
    }

    /**
     * Copies until read returns no bytes and closes out even after a failed write; closing in is
     * left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * onHandleIntent runs on a worker thread without a Looper, so the toast is posted to the main
     * looper. The application context is used because it outlives the service, which may stop
     * before the toast shows.
     */
    private void showToast(final int messageId) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
