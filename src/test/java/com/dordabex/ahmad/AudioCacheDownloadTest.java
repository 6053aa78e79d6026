/*
 * Runs AudioCacheService against a local HTTP server to check how a download moves through the
 * cache: progress notifications and broadcasts, the stored file, autoplay, repeat requests, errors
 * and deletion. Each test sends start intents through the Host helper and then reads back the
 * broadcasts Host collected, the service's item state and the files on disk. Only the tests' own
 * `server` and `audio` are rebuilt per test in setUp, so every test sees the same payload and a
 * fresh port.
 */
package com.dordabex.ahmad;

import static com.dordabex.ahmad.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.dordabex.ahmad.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Issue 4: downloading into the cache, storing late downloads, deleting cached files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Payload served for every path that is neither `/missing` nor `/page`. It is 40000 bytes, so
     * the final progress notification is expected to show 40000 of 40000.
     */
    private final byte[] audio = new byte[40000];
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The fixed seed gives the same bytes on every run, so the file content can be compared
        // byte for byte.
        new Random(4).nextBytes(audio);
        // Port 0 lets the system pick a free port. url() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body. The download test expects "404" in
                // the error message.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // `/page` answers 200 with a small HTML body and a text/html type. This checks
                // that a successful status alone is not taken as audio.
                boolean html = path.startsWith("/page");
                byte[] body = html ? "<html></html>".getBytes() : audio;
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // A known length gives the response a fixed Content-Length.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        host = new Host();
        host.start(intent(ACTION_START));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.application, AudioCacheService.class);
    }

    private Intent download(String uri) {
        return intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    /**
     * Returns the last broadcast with that action, so later repeats win. Returns null if there is
     * none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : host.broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadNotifiesProgressStoresFileAndAutoplaysThenReportsAlreadyInCache() throws Exception {
        final NotificationManager manager = host.application.getSystemService(NotificationManager.class);
        final List<Notification> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each progress broadcast triggers a snapshot of the current download notification. The
        // last snapshot then shows the state after the final chunk.
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);
        // The test only checks that this action is the first broadcast sent through the
        // application, not its contents.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0,
                new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String uri = url("song.mp3");

        host.start(download(uri).putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay));

        List<String> actions = host.actions();
        assertTrue(actions.contains(BROADCAST_DOWNLOADING));
        // DOWNLOADING must come before DOWNLOADED among the collected actions.
        assertTrue(actions.indexOf(BROADCAST_DOWNLOADING) < actions.indexOf(BROADCAST_DOWNLOADED));
        Notification shown = progress.get(progress.size() - 1);
        assertEquals("song.mp3", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        String path = service.getItemPath(uri);
        assertEquals(path, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(uri).status);
        assertEquals("test.AUTOPLAY", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        // After the download ends, the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Clearing the list leaves only broadcasts from the second request, the one for a file
        // that is already cached.
        host.broadcasts.clear();
        host.start(download(uri));

        assertTrue(host.actions().contains(BROADCAST_ALREADY_IN_CACHE));
        assertFalse(host.actions().contains(BROADCAST_DOWNLOADING));
        // A request for a file that is already cached must neither broadcast DOWNLOADING nor post
        // a foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadEndingAfterCacheSwitchIsStoredInItsOwnCacheFile() throws Exception {
        File fileA = host.application.getFileStreamPath("download_switch_a");
        // Two empty cache files with a capacity of 1024. The download is queued while A is loaded
        // and ends after B is loaded.
        new AudioCacheMap(1024, null).writeTo(fileA);
        new AudioCacheMap(1024, null).writeTo(host.application.getFileStreamPath("download_switch_b"));
        host.start(intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "download_switch_a"));
        String uri = url("late.mp3");
        assertTrue(service.enqueueDownload(uri));
        // hold the download back until the cache has been switched
        Intent downloader = shadowOf(host.application).getNextStartedService();
        host.start(intent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "download_switch_b"));
        // The held intent is started by hand only after the switch, and run() then lets it finish.
        host.application.startService(downloader);
        host.run();

        // Reading A from disk shows that the late result was written into A's file, not into B,
        // which was loaded at that point.
        CacheItem item = AudioCacheMap.readFrom(fileA).getItem(uri);
        assertTrue(item.flag);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertArrayEquals(audio, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(uri, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void deleteRemovesCachedFileAndOnlyResetsItemWhoseFileIsGone() {
        String cached = url("kept.mp3");
        String gone = url("gone.mp3");
        service.enqueueDownload(cached);
        service.enqueueDownload(gone);
        host.run();
        File file = new File(service.getItemPath(cached));
        // Both downloads must have completed before either one is deleted.
        assertTrue(file.exists() && service.isItemCached(gone));

        host.start(intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, cached));

        assertEquals(file.getPath(), last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(cached));

        host.broadcasts.clear();
        // The file is removed behind the service's back, so deleteCache then finds nothing to
        // delete.
        assertTrue(new File(service.getItemPath(gone)).delete());
        assertTrue(service.deleteCache(gone));
        host.run();

        assertFalse(service.isItemCached(gone));
        // When the file is already gone, the item is reset to READY and no DELETED broadcast is
        // sent.
        assertEquals(CacheItemStatus.READY, service.getItem(gone).status);
        assertFalse(host.actions().contains(BROADCAST_DELETED));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithMessage() {
        String missing = url("missing.mp3");
        String page = url("page.mp3");
        host.start(download(missing));
        host.start(download(page));

        List<String> messages = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (BROADCAST_ERROR.equals(intent.getAction())) {
                messages.add(intent.getStringExtra(EXTRA_FILE));
            }
        }
        // The 404 download is started first and the HTML one last, so the first and last ERROR
        // messages are checked against each.
        assertTrue(messages.toString(), messages.get(0).contains("404"));
        assertTrue(messages.toString(), messages.get(messages.size() - 1).contains("text/html"));
        for (String uri : new String[] {missing, page}) {
            assertEquals(CacheItemStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isItemCached(uri));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
