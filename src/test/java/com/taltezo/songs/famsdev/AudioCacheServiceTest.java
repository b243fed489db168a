/*
 * Tests AudioCacheService under Robolectric, with a loopback HttpServer standing in for the remote
 * host. Each test sends intents to the service through its controller. Robolectric only records
 * the service starts the app asks for, so runNext pops the oldest one and runs it as its own
 * controller: FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater. The recorder
 * receiver turns each local broadcast into a short event string. waitFor polls a condition while
 * idling the main looper, because downloads and index reads finish asynchronously. The release
 * latch holds the slow response halfway. tearDown opens it and resets the static cache-map
 * registrations the tests touch.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives AudioCacheService through the intents the audio screens send; a local HTTP server plays
 * the remote host, and the test hands each service start on to the service it names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix of the action, extra and broadcast names built below.
     */
    private static final String P = "com.taltezo.songs.famsdev.";
    /**
     * Length in bytes of every response body; the tests compare the cached file length and the
     * progress maximum with it.
     */
    private static final int SIZE = 40000;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * One-shot gate for the slow.mp3 handler. Once a test or tearDown counts it down, every later
     * await returns at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    /**
     * Pre-incremented by send and download, so each start through the main controller gets a new
     * id: 1, 2, 3 and so on.
     */
    private int startId;
    private final List<String> events = new ArrayList<>();
    /**
     * Set only when a PROGRESS broadcast arrives; null until then.
     */
    private Notification progressNotification;

    /**
     * Keeps the text after the last dot of the action. For example, a STATUS_CHANGE broadcast
     * whose STATUS extra is QUEUED becomes "STATUS_CHANGE:QUEUED". An ERROR gets its FILE extra
     * appended, and an absent extra shows as "null" through string concatenation.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String event = action.substring(action.lastIndexOf('.') + 1);
            if (event.equals("STATUS_CHANGE")) {
                event += ":" + intent.getStringExtra(P + "extra.STATUS");
            } else if (event.equals("ERROR")) {
                event += ":" + intent.getStringExtra(P + "extra.FILE");
            } else if (event.equals("PROGRESS")) {
                // Reads the notification currently posted under the download notification id, so a
                // test can check its progress maximum.
                progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
            events.add(event);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port; base then reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", new Serve("audio/mpeg", false));
        server.createContext("/slow.mp3", new Serve("audio/mpeg", true));
        server.createContext("/page", new Serve("text/html", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The filter takes the downloader's PROGRESS action plus the nine AudioCache broadcasts
        // listed below.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "LOADED", "CANCELLED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only create() runs here, so no command has been handled until a test sends one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        // after the service's own receivers, so that the progress notification is already posted
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a slow handler still blocked in await finish its body,
        // instead of waiting out its 10 s bound after the server stops.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        for (String f : new String[] {"a.dat", "b.dat"}) {
            // Registers null under both index names the tests select, so a map registered by one
            // test is not seen by the next.
            AudioCacheService.registerCacheMap(f, null);
        }
    }

    /** Serves SIZE bytes; a slow answer waits after the first half until the test releases it. */
    private class Serve implements HttpHandler {
        private final String type;
        private final boolean slow;

        Serve(String type, boolean slow) {
            this.type = type;
            this.slow = slow;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Declares the full length up front; the progress maximum asserted later equals this
            // SIZE.
            exchange.sendResponseHeaders(200, SIZE);
            OutputStream out = exchange.getResponseBody();
            // The first half is flushed before the optional wait, so a slow download has already
            // received data and reached DOWNLOADING while the test holds it.
            out.write(new byte[SIZE / 2]);
            out.flush();
            try {
                if (slow) {
                    // The wait is bounded at 10 s, so a test that never releases the latch stalls
                    // only this handler thread.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        }
    }

    /**
     * Only String and Boolean values become extras. A null value, as in the plain LOAD_CACHE call,
     * sends the action with no extra.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (value instanceof String) {
            intent.putExtra(P + "extra." + extra, (String) value);
        } else if (value instanceof Boolean) {
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void download(String url, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        // AUTOPLAY is true exactly when a pending intent is passed.
        intent.putExtra(P + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Starts the next service that was asked for, which must be of the given class. */
    private <T extends Service> ServiceController<T> runNext(Class<T> type) {
        // getNextStartedService removes the oldest recorded start. The assert fails the test if
        // the app asked for a different service first.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ServiceController<T> service = Robolectric.buildService(type, next).create();
        // Id 1 is enough because every controller built here is new.
        service.startCommand(0, 1);
        return service;
    }

    /**
     * Runs at most 1000 rounds of idle plus 10 ms sleep, roughly 10 s. It then checks once more,
     * so a condition still false fails with an assertion instead of passing silently.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * Reads the live entry on each call, so the callable sees state changes made after it was
     * created.
     */
    private Callable<Boolean> state(final String url, final CacheItem.CacheState state) {
        return () -> acs.getCacheItem(url).state == state;
    }

    private Callable<Boolean> event(final String name) {
        return () -> events.contains(name);
    }

    @Test
    public void downloadCachesTheFileAndAutoplaysOnce() throws Exception {
        String url = base + "/song.mp3";
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        download(url, play);
        // The service goes to the foreground as soon as the download is queued, before the
        // downloader even runs.
        assertNotNull(shadowOf(acs).getLastForegroundNotification());
        runNext(FileDownloader.class);
        waitFor(state(url, CacheItem.CacheState.DOWNLOADED));

        File file = new File(acs.getCachePath(url));
        assertEquals(SIZE, file.length());
        assertTrue(acs.getCacheItem(url).downloaded);
        // The progress maximum comes from the declared content length, 40000.
        assertEquals(SIZE, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(events.containsAll(List.of("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "PROGRESS", "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED")));
        // After the download, the autoplay pending intent was fired once as a start of the PLAY
        // service.
        assertEquals("PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // a cached file is not fetched again
        download(url, play);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(url).state);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void cancelRunningDownloadAndDeleteCachedFile() throws Exception {
        String slow = base + "/slow.mp3";
        download(slow, null);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        waitFor(state(slow, CacheItem.CacheState.DOWNLOADING));
        // Cancelling queues another start of FileDownloader. Handing it to the running downloader
        // controller, rather than building a new one, mirrors how a device delivers a start to a
        // live service.
        acs.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the latch only after the cancel lets the blocked transfer resume, so the
        // downloader can observe the cancel while data is still arriving.
        release.countDown();
        waitFor(state(slow, CacheItem.CacheState.CANCELLED));
        String path = acs.getCachePath(slow);
        // Neither the final file nor its ".part" sibling may survive a cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());

        String url = base + "/song.mp3";
        download(url, null);
        runNext(FileDownloader.class);
        waitFor(state(url, CacheItem.CacheState.DOWNLOADED));
        path = acs.getCachePath(url);
        send("DELETE", "FROM_URI", url);
        waitFor(event("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(url));
        // Deleting leaves the entry in place, READY but no longer cached.
        assertEquals(CacheItem.CacheState.READY, acs.getCacheItem(url).state);
    }

    @Test
    public void saveWritesTheIndexAndLoadMergesItBack() throws Exception {
        // Gives the index an entry so the save has something to write.
        acs.setItemState("u1", CacheItem.CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "a.dat");
        ServiceController<AudioCacheSaver> saver = runNext(AudioCacheSaver.class);
        waitFor(event("SAVED"));
        assertTrue(app.getFileStreamPath("a.dat").exists());
        // The saver runs in the foreground under the cache notification id, not the download one.
        assertEquals(R.id.audio_cache_notification, shadowOf(saver.get()).getLastForegroundNotificationId());

        // a new service instance reads the file when it selects it
        controller.destroy();
        AudioCacheService.registerCacheMap("a.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        acs.selectFile("a.dat");
        runNext(AudioCacheLoader.class);
        waitFor(state("u1", CacheItem.CacheState.PAUSED));
        // LOAD_CACHE reads it again and keeps the entries made since
        acs.setItemState("u2", CacheItem.CacheState.STOPPED);
        events.clear();
        send("LOAD_CACHE", null, null);
        runNext(AudioCacheLoader.class);
        waitFor(event("LOADED"));
        assertTrue(acs.containsItem("u1") && acs.containsItem("u2"));

        send("LOAD_CACHE", "FILENAME", "missing.dat");
        runNext(AudioCacheLoader.class);
        // "ERROR:" with nothing after the colon means the FILE extra for a missing index is an
        // empty string, not absent.
        waitFor(event("ERROR:"));
    }

    @Test
    public void downloaderErrorsSetErrorState() throws Exception {
        // The three failure paths: a 404 path, a 200 answer with an HTML content type, and a
        // connection refused on port 1.
        String[] urls = {base + "/missing.mp3", base + "/page", "http://127.0.0.1:1/x.mp3"};
        for (String url : urls) {
            download(url, null);
            runNext(FileDownloader.class);
            waitFor(state(url, CacheItem.CacheState.ERROR));
            assertFalse(new File(acs.getCachePath(url)).exists());
        }
        // The last event comes from the third URL, whose FILE extra carries the connect exception
        // text.
        assertTrue(events.get(events.size() - 1).startsWith("ERROR:java.net.ConnectException"));
        assertTrue(events.contains("ERROR:HTTP 404 " + urls[0]));
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void downloadIsRefusedWhileTheCacheIsUnavailable() {
        // With storage unmounted, the request starts no downloader and adds no cache entry.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download(base + "/song.mp3", null);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(acs.containsItem(base + "/song.mp3"));
    }

    @Test
    public void saveOnlyIfChangedNeedsAChangeSinceTheLastSave() throws Exception {
        Intent intent = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FILENAME", "b.dat").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(intent).startCommand(0, 1);
        assertNull(shadowOf(app).getNextStartedService());

        acs.setItemState("u1", CacheItem.CacheState.PLAYING);
        controller.withIntent(intent).startCommand(0, 2);
        runNext(AudioCacheSaver.class);
        waitFor(event("SAVED"));
        controller.withIntent(intent).startCommand(0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        acs.selectFile("a.dat");
        runNext(AudioCacheLoader.class);
        String slow = base + "/slow.mp3";
        download(slow, null);
        runNext(FileDownloader.class);
        waitFor(state(slow, CacheItem.CacheState.DOWNLOADING));
        acs.selectFile("b.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        release.countDown();
        // Polls until the updater's start has been recorded; peek leaves it queued for runNext.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<AudioCacheUpdater> updater = runNext(AudioCacheUpdater.class);
        assertNotNull(shadowOf(updater.get()).getLastForegroundNotification());
        waitFor(event("DOWNLOADED"));
        CacheItem item = AudioCacheService.getCacheMap("a.dat").getItem(slow);
        assertTrue(item.downloaded);
        // The entry stores only a bare file name, with no directory part.
        assertEquals(new File(item.localFile).getName(), item.localFile);
        assertTrue(shadowOf(acs).isForegroundStopped());
    }
}
