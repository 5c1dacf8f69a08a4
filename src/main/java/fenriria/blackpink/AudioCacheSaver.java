package fenriria.blackpink;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the list registered under FILENAME to the app's private file of that name and answers
 * SAVED, or ERROR when there is no such list or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService calls this at once for each start.
     */
    static void enterForeground(Service service, int id)
    {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        enterForeground(this, 1);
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

        String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "fenriria.blackpink.AudioCacheSaver.broadcast.ERROR";
        if (map != null)
        {
            try
            {
                map.writeTo(getFileStreamPath(filename));
                action = "fenriria.blackpink.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ex)
            {
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    }
}
