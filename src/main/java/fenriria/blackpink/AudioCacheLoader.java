/*
 * Runs on IntentService's single worker thread and turns each load request into exactly one reply
 * broadcast. The action starts as ERROR and changes only after the existence check or the read
 * succeeds, so an absent or empty name and a failed read both answer ERROR.
 */
package fenriria.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file named FILENAME into a new AudioCacheMap, registers it under that
 * name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent gets no reply at all, since the reply is built from its extras.
        if (intent == null) return;

        String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
        String action = "fenriria.blackpink.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0)
        {
            // getFileStreamPath resolves the name inside the app's private files directory; the
            // exists check separates a list never saved from one that cannot be read.
            File file = getFileStreamPath(filename);
            if (!file.exists())
            {
                action = "fenriria.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            else
            {
                try
                {
                    // registerCache receives the map only after the whole file has parsed, so an
                    // IOException partway leaves the registration untouched and the action at
                    // ERROR.
                    AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                    action = "fenriria.blackpink.AudioCacheLoader.broadcast.LOADED";
                }
                catch (IOException ex)
                {
                }
            }
        }

        // Every request that got past the null check ends here, whatever the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }
}
