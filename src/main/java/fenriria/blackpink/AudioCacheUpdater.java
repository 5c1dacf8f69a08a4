package fenriria.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a list that is no longer the current one: KEY is cached at PATH
 * in list AUDIO_CACHE_FILENAME, whose file is written again. Answers SAVED or ERROR, echoing the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;

        String filename = intent.getStringExtra("fenriria.blackpink.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("fenriria.blackpink.extra.KEY");
        String path = intent.getStringExtra("fenriria.blackpink.extra.PATH");
        String action = "fenriria.blackpink.AudioCacheUpdater.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
        {
            File file = getFileStreamPath(filename);
            try
            {
                // A registered list is updated in place; otherwise its saved file is read.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) map = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null));

                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.writeTo(file);
                action = "fenriria.blackpink.AudioCacheUpdater.broadcast.SAVED";
            }
            catch (IOException ex)
            {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }
}
