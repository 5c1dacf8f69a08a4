/*
 * Keeps an in-memory map of audio cache entries keyed by URL for the current list, and routes
 * downloads, saves and loads of that map through separate services. The results come back as local
 * broadcasts, and this service relays them to its own listeners. startDownload starts
 * FileDownloader and puts the service in the foreground. FileDownloaderReceiver then updates the
 * map, the pending-URL set and the activeDownloads counter. When that counter reaches zero, the
 * map is saved if it changed and the notification is removed. Lists are held in a static registry
 * keyed by filename. Their state moves between saver, loader and updater broadcasts, which are
 * matched against savingFilename, loadingFilename and currentFilename.
 */
package fenriria.blackpink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service can be bound for direct calls through the AudioCacheApi methods, or started with the
 * action strings handled in onStartCommand. Both routes act on the same cache field and
 * bookkeeping.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Each of the four receivers is registered in onCreate only while its field is null, and
     * unregistered and nulled in onDestroy. The null checks keep a receiver from being registered
     * twice with the local broadcaster.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate before any receiver is registered. Every outgoing broadcast helper and
     * every receiver registration goes through this one instance.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Outside observer, called after the STATUS_CHANGE broadcast has been sent, so local broadcast
     * receivers and a bound client both see each status change.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Static registry from list filename to map, created lazily as a ConcurrentHashMap. Because it
     * is static, maps registered here stay reachable across service instances.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URLs with a download in flight. The field is set back to null whenever its last element is
     * removed, so every reader checks for null first or goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the list that the cache field belongs to, and empty until switchCache assigns
     * one. It is sent with each download and compared with incoming results to decide whether they
     * concern the active list.
     */
    String currentFilename = "";
    /**
     * Filename whose save is in flight, or empty when none is. startSaver refuses a second save of
     * the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Filename whose load is in flight, or empty when none is. startLoader uses it to skip a
     * duplicate start, and the loader receiver uses it to accept only matching CANCELLED,
     * FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFilename;
    /**
     * A list filename to load once the current save ends. Each saver outcome starts a loader for
     * it and then clears it. startLoader and a matching LOADED result also clear it.
     */
    private String pendingFilename = "";
    /**
     * lastSaveTime is stamped when a SAVED result arrives, and lastUpdateTime on every status
     * change or load. hasChanged compares the two.
     */
    private long lastSaveTime;
    private long lastUpdateTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that keep the service in the foreground. It is incremented in
     * startDownload and decremented on each terminal result for a current or pending URL. It is
     * clamped at zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Registers a map under a list filename, or removes that entry when cache is null. An empty or
     * null filename is ignored, and the registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();

        if (cacheMaps == null) return;

        if (cache != null) cacheMaps.put(filename, cache);
        else cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty or null filename, for an unregistered name, or when nothing has
     * been registered yet.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMaps != null) return cacheMaps.get(filename);

        return null;
    }

    public void setStatusListener(AudioCacheApi.StatusListener listener)
    {
        this.listener = listener;
    }

    /**
     * This method and the delegating accessors below forward to the current map. After onDestroy
     * sets cache to null they fall back to defaults: false, an empty path or CacheItem.empty().
     */
    public void setCached(String key, boolean cached)
    {
        if (cache != null) cache.setCached(key, cached);
    }

    public boolean isCached(String key)
    {
        if (cache != null) return cache.isCached(key);
        return false;
    }

    public boolean isTracked(String key)
    {
        if (cache != null) return cache.contains(key);
        return false;
    }

    public String getFilePath(String key)
    {
        if (cache != null) return cache.getFilePath(key);
        return "";
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        if (cache != null) cache.setStatus(key, status);
    }

    /**
     * Forwards to the map's setProgress.
     */
    public void setProgress2(String key, int progress)
    {
        if (cache != null) cache.setProgress(key, progress);
    }

    public CacheItem getCacheItem(String key)
    {
        if (cache != null) return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns true as well when the URL is
     * already pending or already cached on disk.
     */
    public boolean download(String url)
    {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true whenever the entry is marked cached, even when its path is empty and nothing is
     * done. It returns false when there is no map, the URL is empty, the network check fails, or
     * the entry is not cached.
     */
    public boolean delete(String fullUrl)
    {
        if (cache == null) return false;

        if (fullUrl == null || fullUrl.length() <= 0) return false;

        if (!NetworkUtil.isAvailable()) return false;

        if (cache.isCached(fullUrl))
        {
            final String path = cache.getFilePath(fullUrl);
            if (path != null && path.length() > 0)
            {
                File file = new File(path);
                if (file != null && file.exists())
                {
                    // The file is removed in the background, and the flags are reset and DELETED
                    // is broadcast only once removal succeeds. The flags are reset in this map,
                    // even if the list was switched or the service destroyed meanwhile.
                    final AudioCacheMap map = cache;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleteResult(boolean result)
                        {
                            if (result)
                            {
                                map.setCached(fullUrl, false);
                                map.setStatus(fullUrl, CacheItem.Status.READY);
                                broadcastDeleted(fullUrl, path);
                            }
                            else
                            {
                                broadcastError(fullUrl, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    // The task receives the single path as its only argument.
                    if (task != null) task.execute(new String[]{ path });
                }
                else
                {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cache.setCached(fullUrl, false);
                    cache.setStatus(fullUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Handed to every map this service creates or makes current, so that deletions reported by the
     * map become DELETED or ERROR broadcasts. onDestroy clears it from the current map.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success)
        {
            if (success) broadcastDeleted(key, path);
            else broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created together with the service. The status listener is attached only in onCreate, so
     * status changes before then are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Attached to every map made current. Stamping lastUpdateTime here makes hasChanged true, so
     * the next saveIfChanged writes the list. For example, a status change at 5000 after a save at
     * 4000 marks the list dirty.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status)
        {
            lastUpdateTime = System.currentTimeMillis();
            Intent data = new Intent();
            data.setAction("fenriria.blackpink.AudioCache.broadcast.STATUS_CHANGE");
            data.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name and the URL key travels as FILE.
            // Receivers must parse the name back into the enum.
            data.putExtra("fenriria.blackpink.extra.STATUS", status.name());
            data.putExtra("fenriria.blackpink.extra.FILE", key);
            broadcaster.sendBroadcast(data);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // A bound client gets this service instance through the binder and calls the AudioCacheApi
        // methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind on later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        // NetworkUtil receives the application context, not the service, so it keeps no reference
        // to this instance.
        NetworkUtil.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id given to the builder in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String id = "audio_cache";

            // Low importance, secret lockscreen visibility, no badge, no lights and no vibration
            // keep the download progress notification quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(id, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY sentinel, so the status listener is never
        // attached to that sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(deleteCallback);
        cache.statusListener = statusListener;

        IntentFilter downloaderIntentFilter;

        if (downloaderReceiver == null)
        {
            // Covers all five FileDownloader outcomes. The DEFAULT category is added because every
            // broadcast this code sends carries it, and a filter with no categories does not match
            // an intent that has one.
            downloaderIntentFilter = new IntentFilter("fenriria.blackpink.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("fenriria.blackpink.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("fenriria.blackpink.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("fenriria.blackpink.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("fenriria.blackpink.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        IntentFilter saverIntentFilter;

        if (saverReceiver == null)
        {
            // Saver results, tracked through savingFilename, which is reset here so that no stale
            // name blocks the first save.
            saverIntentFilter = new IntentFilter("fenriria.blackpink.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("fenriria.blackpink.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("fenriria.blackpink.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        IntentFilter loaderIntentFilter;

        if (loaderReceiver == null)
        {
            // Loader results. FILE_NOT_FOUND is handled apart from ERROR because merge-and-delete
            // loads mark the file as not found.
            loaderIntentFilter = new IntentFilter("fenriria.blackpink.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("fenriria.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("fenriria.blackpink.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("fenriria.blackpink.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        IntentFilter updaterIntentFilter;
        if (updaterReceiver == null)
        {
            // Updater results for downloads that finished for a list other than the current one.
            updaterIntentFilter = new IntentFilter("fenriria.blackpink.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("fenriria.blackpink.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("fenriria.blackpink.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) broadcaster.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered before saveIfChanged runs, so this instance never sees
            // the outcome of that final save.
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the current list one last time if any status changed since the last completed
        // save.
        saveIfChanged();

        if (cache != null)
        {
            // Detaches both callbacks from the map, because the map may stay in the static
            // registry after this instance is gone.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action selects the work. An unknown action does nothing and still returns
        // START_NOT_STICKY, so the system will not restart the service with a null intent.
        String action = intent.getAction();

        if (action.equals("fenriria.blackpink.AudioCache.action.START"))
        {
        }
        else if (action.equals("fenriria.blackpink.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME extra falls back to currentFilename. When that is empty
            // too, startSaver ignores the request.
            String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save is skipped unless a status change or load came
            // after the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("fenriria.blackpink.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) saveCache(filename);
        }
        else if (action.equals("fenriria.blackpink.AudioCache.action.LOAD_CACHE"))
        {
            // Same fallback to currentFilename as for saving. startLoader ignores an empty name
            // and a name that is already loading.
            String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFilename != null && currentFilename.length() > 0) filename = currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals("fenriria.blackpink.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("fenriria.blackpink.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("fenriria.blackpink.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("fenriria.blackpink.extra.AUTOPLAY", false);

            // An optional PendingIntent that is forwarded to the downloader and fired later, when
            // the finished download has autoplay set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("fenriria.blackpink.extra.AUTOPLAY_INTENT");

            startDownload(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("fenriria.blackpink.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");

            delete(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns true when the URL is already pending, when the cached file already exists, or when
     * the downloader was started. It returns false when there is no map, the URL is empty, or the
     * network check fails. The pending check comes first and copes with a null URL itself.
     */
    public boolean startDownload(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUrl)) return true;

        if (cache == null)
        {
            return false;
        }

        if (fromUrl == null || fromUrl.length() <= 0)
        {
            return false;
        }

        // An entry marked cached whose file no longer exists falls through and is downloaded
        // again.
        if (!overwrite && cache.isCached(fromUrl))
        {
            String filePath = cache.getFilePath(fromUrl);
            if (new File(filePath).exists())
            {
                // Setting READY fires a status change, so listeners hear about the URL as well as
                // receiving the ALREADY_IN_CACHE broadcast.
                cache.setStatus(fromUrl, CacheItem.Status.READY);

                Intent data = new Intent();
                data.setAction("fenriria.blackpink.AudioCache.broadcast.ALREADY_IN_CACHE");
                data.addCategory(Intent.CATEGORY_DEFAULT);
                data.putExtra("fenriria.blackpink.extra.FROM_URI", fromUrl);
                data.putExtra("fenriria.blackpink.extra.TO_PATH", filePath);
                broadcaster.sendBroadcast(data);

                return true;
            }
        }

        if (!NetworkUtil.isAvailable()) return false;

        // The shared builder is reused, and its content text is cleared so that no file name left
        // over from an earlier progress update shows.
        NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
        Notification notification = builder.build();

        // Incremented before startForeground. Every terminal result that decrements it is what
        // eventually brings the service out of the foreground.
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);

        cache.setStatus(fromUrl, CacheItem.Status.QUEUED);

        File f = new File(cache.getDirectory());
        // Creates the target directory and any missing parents. The call returns false when the
        // directory already exists, and that result is not needed here.
        f.mkdirs();

        // The map derives the file name and stores it on the entry, so that getFilePath on the
        // next lines returns the full target path.
        String toFile = cache.createFileName(fromUrl);

        cache.setFileName(fromUrl, toFile);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("fenriria.blackpink.extra.FROM_URI", fromUrl);
        intent.putExtra("fenriria.blackpink.extra.TO_PATH", cache.getFilePath(fromUrl));
        intent.putExtra("fenriria.blackpink.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("fenriria.blackpink.extra.AUTOPLAY", autoplay);
        // Tags the download with the list it was started for. The receiver compares this tag with
        // currentFilename to tell whether a result belongs to the active list or should go to the
        // updater.
        intent.putExtra("fenriria.blackpink.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("fenriria.blackpink.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) intent.putExtra("fenriria.blackpink.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("fenriria.blackpink.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("fenriria.blackpink.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);

        // Recorded only after the downloader has been started, so a repeated call for the same URL
        // returns true at the top without starting it again.
        addPendingDownload(fromUrl);

        return true;
    }

    /**
     * Handles the five downloader outcomes. Each one acts only when the result is tagged with the
     * current list or the key is already an entry of the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean currentList = false;

            String listFilename = intent.getStringExtra("fenriria.blackpink.extra.AUDIO_CACHE_FILENAME");
            // Compares the list tag sent with the download against the list that is active now.
            // currentFilename may have changed since the download started.
            if (listFilename != null && listFilename.equals(currentFilename)) currentList = true;

            if ("fenriria.blackpink.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentList || cache.contains(key))
                    {
                        String path = intent.getStringExtra("fenriria.blackpink.extra.TO_PATH");

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Marks the key as pending even when the download was not started through
                        // startDownload here. The set ignores duplicates.
                        addPendingDownload(key);

                        Intent data = new Intent();
                        data.setAction("fenriria.blackpink.AudioCache.broadcast.DOWNLOADING");
                        data.addCategory(Intent.CATEGORY_DEFAULT);
                        data.putExtra("fenriria.blackpink.extra.FROM_URI", key);
                        data.putExtra("fenriria.blackpink.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(data);
                    }
                }
            }

            if ("fenriria.blackpink.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                boolean decrementCount = false;

                String key = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentList || cache.contains(key))
                    {
                        String path = intent.getStringExtra("fenriria.blackpink.extra.TO_PATH");

                        // Both the cached flag and the DOWNLOADED status are set on the current
                        // map.
                        cache.setCached(key, true);

                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("fenriria.blackpink.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent playRequest = intent.getParcelableExtra("fenriria.blackpink.extra.AUTOPLAY_INTENT");
                            if (playRequest != null)
                            {
                                try
                                {
                                    // Fires the caller's play request. If the PendingIntent has
                                    // been cancelled the exception is swallowed and the download
                                    // still counts as finished.
                                    playRequest.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Must be decided before the key leaves pendingDownloads, since isPending
                        // would return false afterwards and the counter would never drop.
                        if (currentList || isPending(key)) decrementCount = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // DOWNLOADED is broadcast for every matching result, whether or not it
                        // moves the counter.
                        broadcastDownloaded(key, path);

                        if (decrementCount)
                        {
                            --activeDownloads;
                            // Clamping guards against more terminal results than increments. For
                            // example, with one active download and two results the count goes 1
                            // to 0 to -1, and is reset to 0.
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The file belongs to another cache list: let the updater record it there
                    if (!currentList)
                    {
                        String path = intent.getStringExtra("fenriria.blackpink.extra.TO_PATH");
                        // The updater needs a list name, a key and a path, so a result that lacks
                        // any of them is dropped here.
                        if (listFilename != null && !listFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterService = new Intent("fenriria.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first, so the
                            // autoplay flag and intent travel along, and then the list, key and
                            // path are set explicitly.
                            if (intent != null) updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra("fenriria.blackpink.extra.AUDIO_CACHE_FILENAME", listFilename);
                            updaterService.putExtra("fenriria.blackpink.extra.KEY", key);
                            updaterService.putExtra("fenriria.blackpink.extra.PATH", path);
                            // Started as a foreground service. Its SAVED, CANCELLED and ERROR
                            // broadcasts come back to AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }

            if ("fenriria.blackpink.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentList || cache.contains(key))
                    {
                        // A missing extra reads as 0 bytes.
                        long bytesRead = intent.getLongExtra("fenriria.blackpink.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("fenriria.blackpink.extra.TOTAL_BYTES", 0);

                        // Show only the last path segment in the notification
                        String filename = "";
                        String path = intent.getStringExtra("fenriria.blackpink.extra.TO_PATH");
                        if (path != null)
                        {
                            filename = path;
                            int delimiter;
                            // The last '/' separates the name, and '\' is used only when there is
                            // no '/'. For example, "/files/audio/a.mp3" gives "a.mp3", and a path
                            // with neither separator is shown whole.
                            delimiter = path.lastIndexOf('/');
                            if (delimiter < 0) delimiter = path.lastIndexOf('\\');
                            if (delimiter >= 0) filename = path.substring(delimiter + 1);
                        }

                        // Byte counts are narrowed to int for the progress bar. For example,
                        // 250000 bytes read of 1000000 fills a quarter of the bar.
                        NotificationCompat.Builder builder = getNotificationBuilder().setContentText(filename).setProgress((int)bytesTotal, (int)bytesRead, false);
                        Notification notification = builder.build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("fenriria.blackpink.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                boolean decrementCount = false;

                String key = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentList || cache.contains(key))
                    {
                        // CANCELLED produces no broadcast of its own. Listeners learn of it only
                        // through the STATUS_CHANGE that setStatus triggers.
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (currentList || isPending(key)) decrementCount = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (decrementCount)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("fenriria.blackpink.FileDownloader.broadcast.ERROR".equals(action))
            {
                boolean decrementCount = false;

                String key = intent.getStringExtra("fenriria.blackpink.extra.FROM_URI");
                if (key != null && key.length() > 0)
                {
                    if (currentList || cache.contains(key))
                    {
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("fenriria.blackpink.extra.ERROR_MESSAGE");
                        // An error with a message is reported against the key. Without a message,
                        // the generic error broadcast with an empty FILE is sent instead.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            broadcastError(key, errorMessage);
                        }
                        else
                        {
                            sendErrorBroadcast();
                        }

                        if (currentList || isPending(key)) decrementCount = true;

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        if (decrementCount)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts saver results only for the filename in savingFilename. Each outcome clears that name
     * and, when a load is waiting in pendingFilename, starts it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("fenriria.blackpink.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Stamping the save time makes hasChanged false until the next status change
                    // or load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // startLoader clears pendingFilename itself when the names match, so the
                        // following assignment only covers a load that startLoader skipped as
                        // already running.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    sendErrorBroadcast();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * When no map is registered for filename, a fresh map is created, registered and filled by
     * starting the loader. Otherwise the registered map gets this service's callbacks and, when
     * saveIfChanged is set, calls mergeFrom with the previous map before becoming current. In both
     * cases the list name changes right away.
     */
    void switchCache(String filename, boolean saveIfChanged)
    {
        AudioCacheMap map = getCache(filename);
        if (map == null)
        {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            // No merge is done when both refer to the same map, for example when the loader filled
            // the very map that is already current.
            if (saveIfChanged && cache != null && map != cache) map.mergeFrom(cache);
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * Turns loader results into this service's broadcasts. LOADED either merges another list into
     * the current one or, for the current list, makes the loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("fenriria.blackpink.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("fenriria.blackpink.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        // Merge the loaded list into the current one, then drop its file
                        boolean error = true;
                        // Merging requires a different list whose map is in the registry.
                        // Otherwise error stays true and LOADED is not broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null)
                            {
                                error = false;

                                loadedMap.deleteCallback = deleteCallback;
                                loadedMap.statusListener = statusListener;
                                // The loaded map calls mergeFrom with the current map and then
                                // replaces it as current. It is re-registered under
                                // currentFilename, so both names point at it until the old name is
                                // removed below.
                                if (loadedMap != cache && cache != null) loadedMap.mergeFrom(cache);
                                cache = loadedMap;
                                registerCache(currentFilename, cache);

                                // The list file lies in the app's private files directory.
                                // Deleting it in the background ignores the result.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file != null && file.exists())
                                {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean result)
                                        {
                                        }
                                    });
                                    if (task != null) task.execute(new String[]{ path });
                                }

                                // Recording the name as not found lets wasMarkedNotFound report
                                // later that this list was merged away. The registry entry for it
                                // is then removed.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        if (!error)
                        {
                            // The merge changed the current list, so stamping the update time
                            // makes the next saveIfChanged write it.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // A LOADED result for any list other than the current one and outside a
                        // merge is ignored.
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) pendingFilename = "";

                        lastUpdateTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so a duplicate load request arriving during the broadcast
                        // is still refused by startLoader.
                        loadingFilename = "";
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("fenriria.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fenriria.blackpink.extra.MERGE_AND_DELETE", false);
                // For merge loads, a missing source file only gets recorded as not found. For
                // normal loads, an error is broadcast if the name matches the load in flight.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
            {
                String filename = intent.getStringExtra("fenriria.blackpink.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("fenriria.blackpink.extra.MERGE_AND_DELETE", false);
                // Errors during merge loads are dropped without a broadcast, and loadingFilename
                // is left as it is.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        sendErrorBroadcast();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Finishes downloads whose results were passed to the updater because they belonged to another
     * list. Only URLs still pending here move the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("fenriria.blackpink.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
            {
                String key = intent.getStringExtra("fenriria.blackpink.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("fenriria.blackpink.extra.PATH");

                    // Autoplay is honored here as well, since the original downloader result
                    // skipped it when the key was not in the current map.
                    boolean autoplay = intent.getBooleanExtra("fenriria.blackpink.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent playRequest = intent.getParcelableExtra("fenriria.blackpink.extra.AUTOPLAY_INTENT");
                        if (playRequest != null)
                        {
                            try
                            {
                                playRequest.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    if (isPending(key))
                    {
                        // isPending returned true, so pendingDownloads is known to be non-null
                        // here.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
            {
                String key = intent.getStringExtra("fenriria.blackpink.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // Cancelled and failed updates are not broadcast. They only release the
                    // pending entry and the foreground count.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("fenriria.blackpink.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
            {
                String key = intent.getStringExtra("fenriria.blackpink.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the last status change or load is newer than the last completed save. For example,
     * update 2000 and save 1500 give true. Both start at 0, so this is false until something
     * changes.
     */
    private boolean hasChanged()
    {
        return lastUpdateTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (hasChanged())
        {
            // startSaver ignores an empty currentFilename, so nothing is saved before a list has
            // been chosen.
            startSaver(currentFilename, cache);
        }
    }

    private void addPendingDownload(String url)
    {
        // ArraySet suits the few URLs usually pending, and repeat adds of the same URL leave one
        // entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(url);
    }

    boolean isPending(String url)
    {
        // Safe to call with a null URL or a null set, and returns false in both cases.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Flags are stored as booleans in a private preferences file, under the prefix followed by the
     * list filename. For example, list "a" uses the key "notfound_a".
     */
    static private final String CACHE_PREFS = "AudioCacheService";
    static private final String PREFS_NOTFOUND = "notfound_";

    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean(PREFS_NOTFOUND + filename, true);
        // apply writes asynchronously, so the flag is visible in memory at once and reaches disk
        // later.
        editor.apply();
    }

    static boolean wasMarkedNotFound(Context context, String filename)
    {
        // An empty filename always reads as not marked. Otherwise the stored flag is returned,
        // defaulting to false.
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean(PREFS_NOTFOUND + filename, false);
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // One builder is created on the default download channel and then mutated by every
            // caller. Only-alert-once stops repeated progress updates from alerting again, and
            // ongoing keeps the notification from being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Skips an empty name, a null map, and a save of the same name already in flight. The intent
     * carries only the filename, and the map is placed in the static registry under that name just
     * before the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0) return;

        if (map == null) return;

        if (filename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);
        intent.putExtra("fenriria.blackpink.extra.FILENAME", filename);
        savingFilename = filename;

        // The saver is started as a foreground service, while the loader is started with plain
        // startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Skips an empty name and a name already loading. Results come back to
     * AudioCacheLoaderReceiver, which matches them against loadingFilename.
     */
    void startLoader(String filename)
    {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("fenriria.blackpink.extra.FILENAME", filename);
        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Tells listeners that the named list was written.
     */
    private void broadcastSaved(String filename)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.SAVED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FILENAME", filename);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Sent after a file removal succeeds, both from delete and from the map's delete callback. It
     * carries the URL and the removed path.
     */
    void broadcastDeleted(String fullUrl, String path)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.DELETED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FROM_URI", fullUrl);
        data.putExtra("fenriria.blackpink.extra.TO_PATH", path);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Sent when a list becomes current after loading, or after another list has been merged into
     * it. The filename is the list that was loaded.
     */
    void broadcastLoaded(String filename)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.LOADED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FILENAME", filename);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Carries the URL and the local path, whether the result came from the downloader or from the
     * updater.
     */
    void broadcastDownloaded(String fullUrl, String path)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.DOWNLOADED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FROM_URI", fullUrl);
        data.putExtra("fenriria.blackpink.extra.TO_PATH", path);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Used for both saver and loader cancellations. Only the filename tells them apart.
     */
    void broadcastCancelled(String filename)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.CANCELLED");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FILENAME", filename);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Shares its action with sendErrorBroadcast. This variant names the URL and a message.
     */
    void broadcastError(String fullUrl, String errorMessage)
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.ERROR");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.ERROR_MESSAGE", errorMessage);
        data.putExtra("fenriria.blackpink.extra.FILE", fullUrl);
        broadcaster.sendBroadcast(data);
    }

    /**
     * Generic error with an empty FILE extra and no message. Receivers cannot tell from it which
     * URL or list failed.
     */
    void sendErrorBroadcast()
    {
        Intent data = new Intent();
        data.setAction("fenriria.blackpink.AudioCache.broadcast.ERROR");
        data.addCategory(Intent.CATEGORY_DEFAULT);
        data.putExtra("fenriria.blackpink.extra.FILE", "");
        broadcaster.sendBroadcast(data);
    }

    /**
     * Saves the current map under the given name. startSaver also registers the map under that
     * name, even when it differs from currentFilename.
     */
    void saveCache(String filename)
    {
        startSaver(filename, cache);
    }
}
