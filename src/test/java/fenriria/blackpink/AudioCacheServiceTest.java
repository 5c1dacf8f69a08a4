/*
 * Robolectric tests that drive AudioCacheService through a Host object, whose send, start, step,
 * await and received calls deliver intents, run queued work and collect reply broadcasts, against
 * a real HTTP server on the loopback address. Each test covers one path: the bound API and its
 * listener, start-only actions, downloads into the cache folder and the saved list, HTTP and
 * content-type failures, deletes that need a network, saving, loading, switching and merging
 * lists. The server's path prefixes choose the kind of answer each test needs.
 */
package fenriria.blackpink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric runs the Android framework on the JVM, and its shadows expose notifications,
 * foreground state, sent broadcasts and connectivity to the assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private Host host;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Counts every request the server receives, so a test can prove a cached URL was not fetched
     * again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds back /slow/ answers until counted down once; tearDown counts it down so no handler
     * stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception
    {
        host = new Host();
        service = host.service;

        // /slow/ answers only once the test releases it; /page/ is an HTML page; /gone/ is a 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path; the body names the path, e.g. "audio of /a/song.mp3", so
        // a test can tell which file holds which download.
        server.createContext("/", exchange ->
        {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try
            {
                // The wait is bounded, so an unreleased /slow/ request still answers after 20
                // seconds; an interrupt just sends the answer early.
                if (path.startsWith("/slow/")) release.await(20, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex)
            {
            }
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page/") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Passing the body size sets Content-Length, so the downloader knows the total and its
            // PROGRESS replies carry TOTAL_BYTES.
            exchange.sendResponseHeaders(path.startsWith("/gone/") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown()
    {
        // Releasing first unblocks any /slow/ handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
        host.close();
    }

    private String url(String path)
    {
        // setUp binds port 0 so the system picks a free port; URLs must therefore use the port
        // actually bound.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name)
    {
        // Service actions share this prefix with the name appended, e.g. "DOWNLOAD".
        return new Intent("fenriria.blackpink.AudioCache.action." + name);
    }

    private Intent download(String url)
    {
        return action("DOWNLOAD").putExtra("fenriria.blackpink.extra.FROM_URI", url);
    }

    /** Writes a list file in the shared format: URL, file name and cached flag, in threes. */
    private void writeList(String filename, Object... entries) throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        // Entries come in threes, so a call with six values writes two URLs.
        for (int i = 0; i < entries.length; i += 3)
        {
            map.setFileName((String) entries[i], (String) entries[i + 1]);
            map.setCached((String) entries[i], (Boolean) entries[i + 2]);
        }
        // Uses the same writeTo as the saver, so the file is exactly what the loader and readFrom
        // expect.
        map.writeTo(host.application.getFileStreamPath(filename));
    }

    @Test
    public void boundClientUsesTheCacheAndHearsStatusChanges() throws Exception
    {
        List<String> heard = new ArrayList<String>();
        // Each change is recorded as "key STATUS" so the assertion below checks both order and
        // count.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));

        // A URL stays untracked until some setter creates its entry.
        assertFalse(service.isTracked("http://a/1.mp3"));
        service.setCached("http://a/1.mp3", true);
        assertTrue(service.isCached("http://a/1.mp3"));
        assertTrue(service.isTracked("http://a/1.mp3"));
        // Setting only the cached flag leaves the file name empty, and getFilePath returns "" for
        // an empty name.
        assertEquals("", service.getFilePath("http://a/1.mp3"));

        service.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADING);
        service.setProgress2("http://a/1.mp3", 40);
        CacheItem item = service.getCacheItem("http://a/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        // An untracked URL yields a fresh entry, whose status starts as READY.
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://a/other.mp3").status);

        // Only setStatus notified: setCached and setProgress2 added nothing to heard.
        assertEquals("[http://a/1.mp3 DOWNLOADING]", heard.toString());
        // The same change also goes out as a STATUS_CHANGE broadcast with the status name and the
        // URL under FILE.
        Intent change = host.await("STATUS_CHANGE", 1);
        assertEquals("DOWNLOADING", change.getStringExtra("fenriria.blackpink.extra.STATUS"));
        assertEquals("http://a/1.mp3", change.getStringExtra("fenriria.blackpink.extra.FILE"));
    }

    @Test
    public void startAndSetItemOnlyStartTheService() throws Exception
    {
        host.send(action("START"));
        host.send(action("SET_ITEM").putExtra("fenriria.blackpink.extra.FROM_URI", "http://a/1.mp3"));
        // The false step, the untracked URL and the empty broadcast list together show that
        // neither action did anything beyond starting the service.
        assertFalse(host.step());
        assertFalse(service.isTracked("http://a/1.mp3"));
        assertTrue(host.broadcasts.isEmpty());
    }

    @Test
    public void downloadsIntoTheCacheAndSavesTheCurrentList() throws Exception
    {
        // Switching to a list never saved yields one ERROR broadcast, awaited here so that later
        // counts start clean.
        service.switchCache("download-list", false);
        host.await("ERROR", 1);

        List<String> notificationTexts = new ArrayList<String>();
        IntentFilter progress = new IntentFilter("fenriria.blackpink.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // At each PROGRESS the receiver reads the download notification and records its text and
        // whether a progress above zero is set.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
                notificationTexts.add(shown.extras.getString(Notification.EXTRA_TEXT) + " " + (shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0));
            }
        }, progress);

        // Two URLs with the same last segment go to two files.
        PendingIntent play = PendingIntent.getBroadcast(host.application, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The autoplay PendingIntent is checked below as the first broadcast sent through the
        // application.
        host.send(download(url("/a/song.mp3")).putExtra("fenriria.blackpink.extra.AUTOPLAY", true).putExtra("fenriria.blackpink.extra.AUTOPLAY_INTENT", play));
        host.send(download(url("/b/song.mp3")));
        // Waits for both downloads, which the downloader's one worker runs in turn.
        host.await("DOWNLOADED", 2);

        String first = service.getFilePath(url("/a/song.mp3"));
        String second = service.getFilePath(url("/b/song.mp3"));
        assertEquals("song.mp3", new File(first).getName());
        // The second URL finds song.mp3 held by the first entry, so createFileName splits it into
        // "song" and ".mp3" and tries n=1, giving song-1.mp3.
        assertEquals("song-1.mp3", new File(second).getName());
        assertEquals("audio of /a/song.mp3", new String(Files.readAllBytes(new File(first).toPath()), StandardCharsets.UTF_8));
        assertEquals("audio of /b/song.mp3", new String(Files.readAllBytes(new File(second).toPath()), StandardCharsets.UTF_8));
        assertTrue(service.isCached(url("/b/song.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url("/a/song.mp3")).status);
        // DOWNLOADED echoes the TO_PATH the service chose, the same path getFilePath reports.
        assertEquals(first, host.received("DOWNLOADED").get(0).getStringExtra("fenriria.blackpink.extra.TO_PATH"));
        assertEquals("test.PLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // During the download the notification showed the file name with a nonzero progress.
        assertTrue(notificationTexts.contains("song.mp3 true"));
        // The service left the foreground once its downloads were done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Finishing downloads makes the current list save itself; the saved file keeps both path
        // and cached flag.
        host.await("SAVED", 1);
        AudioCacheMap saved = AudioCacheMap.readFrom(host.application.getFileStreamPath("download-list"));
        assertEquals(second, saved.getFilePath(url("/b/song.mp3")));
        assertTrue(saved.isCached(url("/b/song.mp3")));

        // A cached URL is answered with ALREADY_IN_CACHE and its path, and the request count
        // staying at two shows nothing was fetched again.
        host.send(download(url("/a/song.mp3")));
        Intent already = host.await("ALREADY_IN_CACHE", 1);
        assertEquals(first, already.getStringExtra("fenriria.blackpink.extra.TO_PATH"));
        assertEquals(2, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void unacceptableReplyOrHttpFailureEndsInError() throws Exception
    {
        // The HTML page is refused by content type and the 404 by status; both URLs end with
        // status ERROR and nothing cached.
        host.send(download(url("/page/song.mp3")));
        host.send(download(url("/gone/song.mp3")));
        host.await("ERROR", 2);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/page/song.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url("/gone/song.mp3")).status);
        assertFalse(service.isCached(url("/page/song.mp3")));
    }

    @Test
    public void deleteRemovesTheFileOnlyWithNetwork() throws Exception
    {
        File file = new File(service.cache.getDirectory(), "gone.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.cache.setFileName("http://a/gone.mp3", "gone.mp3");
        service.setCached("http://a/gone.mp3", true);
        service.setStatus("http://a/gone.mp3", CacheItem.Status.DOWNLOADED);

        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network makes delete return false and keep the file; the saved
        // network info is put back right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.delete("http://a/gone.mp3"));
        assertTrue(file.exists());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // DELETED echoes the URL and the removed file's path, and the entry returns to READY and
        // not cached.
        host.send(action("DELETE").putExtra("fenriria.blackpink.extra.FROM_URI", "http://a/gone.mp3"));
        Intent deleted = host.await("DELETED", 1);
        assertEquals("http://a/gone.mp3", deleted.getStringExtra("fenriria.blackpink.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("fenriria.blackpink.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://a/gone.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("http://a/gone.mp3").status);

        // A delete that ends after a switch resets the flags in the list it was made in.
        AudioCacheMap before = service.cache;
        assertTrue(new File(service.cache.getDirectory(), "kept.mp3").createNewFile());
        service.cache.setFileName("http://a/kept.mp3", "kept.mp3");
        service.setCached("http://a/kept.mp3", true);
        // delete returns true here, and the switch below runs before its DELETED reply is awaited.
        assertTrue(service.delete("http://a/kept.mp3"));
        service.switchCache("delete-other", false);
        host.await("DELETED", 2);
        assertFalse(before.isCached("http://a/kept.mp3"));
    }

    @Test
    public void saveWritesTheListUnlessNothingChanged() throws Exception
    {
        service.cache.setFileName("http://a/1.mp3", "1.mp3");
        service.setCached("http://a/1.mp3", true);
        // A status alone creates an entry, which is saved uncached and without a file name.
        service.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);

        host.send(action("SAVE_CACHE").putExtra("fenriria.blackpink.extra.FILENAME", "save-list"));
        assertEquals("save-list", host.await("SAVED", 1).getStringExtra("fenriria.blackpink.extra.FILENAME"));
        AudioCacheMap saved = AudioCacheMap.readFrom(host.application.getFileStreamPath("save-list"));
        assertTrue(saved.isCached("http://a/1.mp3"));
        assertEquals(service.getFilePath("http://a/1.mp3"), saved.getFilePath("http://a/1.mp3"));
        // The URL with only a QUEUED status is still written, since writeTo saves every entry.
        assertTrue(saved.contains("http://a/2.mp3"));
        assertFalse(saved.isCached("http://a/2.mp3"));

        // With ONLY_IF_CHANGED and nothing changed since the last save, no work is queued and
        // nothing is written.
        host.send(action("SAVE_CACHE").putExtra("fenriria.blackpink.extra.FILENAME", "save-list").putExtra("fenriria.blackpink.extra.ONLY_IF_CHANGED", true));
        assertFalse(host.step());
    }

    @Test
    public void loadTakesTheSavedCurrentListOver() throws Exception
    {
        service.switchCache("load-list", false);
        // Switching to an unsaved list yields ERROR, with an empty FILE extra.
        assertEquals("", host.await("ERROR", 1).getStringExtra("fenriria.blackpink.extra.FILE"));

        // Two entries: the first cached, the second not.
        writeList("load-list", "http://a/1.mp3", "1.mp3", true, "http://a/2.mp3", "2.mp3", false);
        host.send(action("LOAD_CACHE").putExtra("fenriria.blackpink.extra.FILENAME", "load-list"));
        assertEquals("load-list", host.await("LOADED", 1).getStringExtra("fenriria.blackpink.extra.FILENAME"));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertFalse(service.isCached("http://a/2.mp3"));
        // An uncached entry keeps its file name, so its path still resolves inside the cache
        // folder.
        assertEquals(new File(service.cache.getDirectory(), "2.mp3").getPath(), service.getFilePath("http://a/2.mp3"));
    }

    @Test
    public void switchLoadsASavedList() throws Exception
    {
        writeList("switch-list", "http://a/1.mp3", "1.mp3", true);
        service.switchCache("switch-list", true);
        // Set before LOADED arrives; it is still cached afterwards, so the loaded entries are
        // joined with the current list rather than replacing it.
        service.setCached("http://a/meanwhile.mp3", true);
        host.await("LOADED", 1);
        assertTrue(service.isCached("http://a/1.mp3"));
        assertTrue(service.isCached("http://a/meanwhile.mp3"));
        // After the switch the registry holds the current map itself under the list name.
        assertTrue(AudioCacheService.getCache("switch-list") == service.cache);
    }

    @Test
    public void downloadFinishedAfterSwitchIsRecordedInItsList() throws Exception
    {
        service.switchCache("updater-a", false);
        host.await("ERROR", 1);
        // /slow/ holds the response back, so this download is still running when the list changes.
        host.send(download(url("/slow/song.mp3")));
        host.await("DOWNLOADING", 1);

        service.switchCache("updater-b", true);
        host.await("ERROR", 2);
        // The body arrives only after the switch to updater-b.
        release.countDown();
        Intent downloaded = host.await("DOWNLOADED", 1);
        assertEquals(url("/slow/song.mp3"), downloaded.getStringExtra("fenriria.blackpink.extra.FROM_URI"));
        // The current list, updater-b, does not gain the URL.
        assertFalse(service.isCached(url("/slow/song.mp3")));

        // The finished download was written into updater-a's file with its downloaded path, the
        // job AudioCacheUpdater does for a list that is no longer current.
        AudioCacheMap listA = AudioCacheMap.readFrom(host.application.getFileStreamPath("updater-a"));
        assertTrue(listA.isCached(url("/slow/song.mp3")));
        assertEquals(downloaded.getStringExtra("fenriria.blackpink.extra.TO_PATH"), listA.getFilePath(url("/slow/song.mp3")));
    }

    @Test
    public void loaderMergesAnotherListIntoTheCurrentOne() throws Exception
    {
        service.switchCache("merge-current", false);
        host.await("ERROR", 1);
        service.cache.setFileName("http://a/1.mp3", "1.mp3");
        service.setCached("http://a/1.mp3", true);
        // In this list 2.mp3 is tracked but not cached, so merge-other's cached entry for it wins.
        service.setStatus("http://a/2.mp3", CacheItem.Status.ERROR);
        writeList("merge-other", "http://a/2.mp3", "2.mp3", true, "http://a/3.mp3", "3.mp3", false);

        // The loader is started directly with MERGE_AND_DELETE rather than through a service
        // action.
        host.start(new Intent(host.application, AudioCacheLoader.class)
                .putExtra("fenriria.blackpink.extra.FILENAME", "merge-other")
                .putExtra("fenriria.blackpink.extra.MERGE_AND_DELETE", true));
        assertEquals("merge-other", host.await("LOADED", 1).getStringExtra("fenriria.blackpink.extra.FILENAME"));

        // The current list keeps its own cached entry, gains merge-other's entries, and stays
        // registered under its own name, while merge-other is no longer registered.
        assertTrue(service.isCached("http://a/1.mp3"));
        assertTrue(service.isCached("http://a/2.mp3"));
        assertTrue(service.isTracked("http://a/3.mp3"));
        assertTrue(AudioCacheService.getCache("merge-current") == service.cache);
        assertNull(AudioCacheService.getCache("merge-other"));
        assertTrue(AudioCacheService.wasMarkedNotFound(host.application, "merge-other"));
        // Removing the file is queued work, so the loop steps until it is gone, at most 100 times.
        for (int round = 0; round < 100 && host.application.getFileStreamPath("merge-other").exists(); ++round)
        {
            host.step();
        }
        assertFalse(host.application.getFileStreamPath("merge-other").exists());
    }
}
