/*
 * Runs on the IntentService worker thread, one intent at a time. The item, asset folder and sound
 * type come from the intent extras; the type picks the target folder and the media-store flags.
 * The bytes are copied from an asset, a URL or a local file into a file named after the uri's last
 * segment. The result starts as ERROR and only becomes RINGTONE_SET once the media-store insert
 * returns a uri and the default is set.
 */
package com.mivorio.dev341420.app412749;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. The outcome goes out as the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Shared prefix for the extra keys and both broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev341420.app412749.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE; any type other than notification or alarm goes to
        // the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR on an IOException or when the insert returns null.
        String result = PREFIX + "ERROR";
        try
        {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs returns false when the folder already exists; its result is not checked.
            dir.mkdirs();
            // A file of the same name is overwritten, since FileOutputStream truncates it.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            InputStream in;
            if (item.isAsset())
            {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            }
            else if (item.isRemote())
            {
                in = new URL(item.uri).openStream();
            }
            else
            {
                in = new FileInputStream(item.uri);
            }
            // Both streams are closed before the media-store insert, even when the copy throws.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // read gives -1 at end of stream; only the n bytes read are written.
                for (int n = input.read(buffer); n != -1; n = input.read(buffer))
                {
                    out.write(buffer, 0, n);
                }
            }

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            // Guessed from the file extension; null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Picks the internal or external audio table from the file's path.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            Uri soundUri = getContentResolver().insert(contentUri, values);
            if (soundUri != null)
            {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                result = PREFIX + "RINGTONE_SET";
            }
        }
        catch (IOException e)
        {
            // Failure reaches callers only through the ERROR broadcast sent below.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
