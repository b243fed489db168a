/*
 * Handles one request at a time: reads the track, its asset folder and the sound type from extras
 * named with the class prefix, skips live streams, and copies the audio into a new MediaStore
 * audio entry before making that entry the system default for the type. From Android Q the entry
 * is placed by relative path; on older versions a file path in the public directory is given. Only
 * a finished copy sets the default, and any failure answers ERROR.
 */
package com.taltezo.songs.famsdev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, the file the audio cache holds for a remote track, or else the remote file)
 * to shared storage through MediaStore and sets it as the
 * default of that type. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra names read here and the two broadcast actions sent back.
     */
    private static final String PREFIX = "com.taltezo.songs.famsdev.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // A missing item or a live stream skips setSound and answers ERROR.
        boolean done = item != null && !item.type.isLiveStream() && setSound(item, folder, type);
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
    }

    private boolean setSound(AudioItem item, String folder, int type) {
        // Alarm and notification types get their own public folders; any other type value uses the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The last path segment of the track's uri, e.g. "folder/song.mp3" gives "song.mp3", names
        // the stored file.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The MIME type comes from the file extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        InputStream in = null;
        OutputStream out = null;
        Uri uri;
        try {
            // Asset tracks are opened relative to the playlist's folder when one is given.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0
                        ? folder + "/" + item.uri : item.uri);
            } else {
                // A copy held by the audio cache is read first so a downloaded track needs no
                // network.
                File cached = AudioCacheMap.getCachedFile(item.uri);
                in = cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
            }
            // From Android Q the storage location is set by relative path; earlier versions need
            // an absolute path in the DATA column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The public folder may not exist yet, so it is created before its path is stored.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means no entry was created, so there is nothing to write to or set.
            if (uri == null) {
                return false;
            }
            out = getContentResolver().openOutputStream(uri);
            byte[] buffer = new byte[8192];
            int n;
            // Copies until read gives -1 at the end of the source.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed on every path, the early false returns included.
            close(in);
            close(out);
        }
        // Runs only after the whole copy, so the default never points at an entry whose write
        // failed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Closing errors are only logged, so one failed close neither hides the result nor skips the
     * other close.
     */
    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
