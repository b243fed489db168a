/*
 * Tests the background tasks that read track information. HtmlLoadTask parses a stream's status
 * page served by a local HTTP server, and AssetInfoTask and RemoteInfoTask read tags through
 * Robolectric's shadow metadata retriever. Each task is started with execute; finish then blocks
 * on its result and idles the main looper, so the listener or callback has run before the
 * assertions. Results land in the shared fields data, errorCode and info, which each run
 * overwrites, and tearDown stops any server a test started.
 */
package com.taltezo.songs.famsdev;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest {
    /**
     * Built from SetRingtoneServiceTest's folder and track so both tests open the same asset file.
     */
    static final String ASSET = SetRingtoneServiceTest.FOLDER + "/" + SetRingtoneServiceTest.TRACK;

    private HttpServer server;
    private AudioData data;
    /**
     * Stays 0 unless onError fires; loadStatus resets it before each run so a code from an earlier
     * load is not taken for a new failure.
     */
    private int errorCode;
    private TrackInfo info;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the given page as the status page of a stream on 127.0.0.1; returns the stream URL. */
    private String serveStatusPage(final String page) throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // stream URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html get the page, while the returned stream URL does not contain
        // that path, so the task under test has to derive it from the stream's host and port.
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The declared length is the UTF-8 byte count, not the character count, so a page
                // with multi-byte characters is still sent in full.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void loadStatus(String url) throws Exception {
        errorCode = 0;
        HtmlLoadTask task = new HtmlLoadTask(new HtmlLoadTask.ResultListener() {
            @Override
            public void onResult(AudioData result) {
                data = result;
            }

            @Override
            public void onError(String url, int code) {
                errorCode = code;
            }
        });
        // The listener is called from the main looper, so data and errorCode are only set once
        // finish has returned.
        finish(task.execute(url));
    }

    /** Waits for the background work, then runs the UI-thread report. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get waits for the background work and rethrows its failure; without the idle that
        // follows, the result report would still be queued on the main looper.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsLiveStreamStatusPage() throws Exception {
        // The assertions map the comma-separated fields in order to current listeners, status,
        // peak, max, unique and bitrate. Everything after the sixth comma is the title, so the
        // comma in "Song, Live" stays part of it and &amp; is decoded to &.
        loadStatus(serveStatusPage("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Band &amp; Co - Song, Live</body></html>"));
        assertEquals(0, errorCode);
        assertEquals(12, data.currentListeners);
        assertEquals(1, data.status);
        assertEquals(30, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Band & Co - Song, Live", data.getSongTitle());
    }

    @Test
    public void malformedOrUnreachablePageFails() throws Exception {
        String url = serveStatusPage("<html><body>Not a status page</body></html>");
        loadStatus(url);
        // A page that is served but lacks the fields reports -3 and never calls onResult.
        assertEquals(-3, errorCode);
        assertNull(data);
        // Stopping the server makes the same URL unreachable. data is set to a non-null value
        // first, so the later assertNull proves onResult did not run when the load gave -1.
        server.stop(0);
        data = AudioData.empty();
        loadStatus(url);
        assertEquals(-1, errorCode);
        assertNull(data);
    }

    /**
     * Shared by every info task here; each run replaces info, with null when reading fails.
     */
    private final InfoCallback callback = new InfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo result) {
            info = result;
        }
    };

    @Test
    public void readsAssetAndRemoteTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The shadow retriever keys metadata by data source, so the asset is described by the same
        // descriptor, offset and length that AssetInfoTask receives through afd.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2016");
        finish(new AssetInfoTask(callback).execute(afd));
        assertEquals("Tone", info.title);
        assertEquals("2016", info.year);

        String remote = "http://127.0.0.1/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ALBUM, "Album");
        finish(new RemoteInfoTask(callback).execute(remote));
        assertEquals("Band", info.artist);
        assertEquals("Album", info.album);
        // No title was registered for the remote URL, so it comes back null rather than the
        // asset's title.
        assertNull(info.title);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        String remote = "http://127.0.0.1/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote),
                new IllegalArgumentException("unreadable"));
        // Set non-null first so that assertNull shows the callback ran and passed null after the
        // retriever threw.
        info = new TrackInfo();
        finish(new RemoteInfoTask(callback).execute(remote));
        assertNull(info);
    }
}
