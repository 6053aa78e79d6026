/*
 * Checks AudioCacheService's cache-file handling and item API under Robolectric. The tests cover
 * channel and receiver setup at start, loading, saving, merging, LRU eviction and access through
 * the bound binder. Cache files are written directly with AudioCacheMap and then loaded through
 * intents. Some tests call onStartCommand directly, or hold back started services, to control the
 * order in which saves and loads run.
 */
package com.dordabex.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private Host host;
    private AudioCacheService service;

    @Before
    public void start() {
        host = new Host();
        host.start(cacheIntent(AudioCacheService.ACTION_START, null));
        service = host.service(AudioCacheService.class);
    }

    /**
     * The file name is put as an extra even when it is null, as it is for ACTION_START.
     */
    private Intent cacheIntent(String action, String fileName) {
        return new Intent(action, null, host.application, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    }

    /** Writes a cache file holding the given keys, each with the given path. */
    private void writeCache(String fileName, String path, String... keys) throws IOException {
        // Each key gets the same path and has its flag set. isItemCached is then expected to be
        // true for it once the file is loaded.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (String key : keys) {
            map.setItemPath(key, path);
            map.setItemFlag(key, true);
        }
        map.writeTo(host.application.getFileStreamPath(fileName));
    }

    @Test
    public void startCreatesTheChannelAndRegistersTheReceivers() {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // A local DOWNLOADING broadcast with an empty cache file name is expected to be forwarded
        // as the service's own DOWNLOADING, after the STATUS_CHANGE.
        android.support.v4.content.LocalBroadcastManager.getInstance(host.application).sendBroadcast(
                new Intent(FileDownloader.BROADCAST_DOWNLOADING).putExtra(AudioCacheService.EXTRA_FROM_URI, "http://h/a.mp3")
                        .putExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME, ""));
        host.run();
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADING), host.actions());
    }

    @Test
    public void loadRegistersTheFileOrReportsAMissingOne() throws IOException {
        host.start(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE, "missing"));
        // A missing file yields a single ERROR broadcast and nothing else.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ERROR), host.actions());

        writeCache("load", "/x/a.mp3", "http://h/a.mp3");
        host.start(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE, "load"));
        // Index 1 because index 0 holds the ERROR from the missing file.
        assertEquals(AudioCacheService.BROADCAST_LOADED, host.broadcasts.get(1).getAction());
        assertEquals("load", host.broadcasts.get(1).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isItemCached("http://h/a.mp3"));
        // The file name is the last segment of the stored path, "/x/a.mp3" giving "a.mp3".
        assertEquals("a.mp3", service.getItemFileName("http://h/a.mp3"));
    }

    @Test
    public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        service.setItemFlag("http://h/s.mp3", true);
        host.start(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "save"));
        assertTrue(AudioCacheMap.readFrom(host.application.getFileStreamPath("save")).isLoaded("http://h/s.mp3"));

        Intent onlyIfChanged = cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "save")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        host.start(onlyIfChanged);
        // The second save, with EXTRA_ONLY_IF_CHANGED set and nothing changed, adds no SAVED
        // broadcast.
        assertEquals(1, host.actions().stream().filter(AudioCacheService.BROADCAST_SAVED::equals).count());

        Thread.sleep(5); // the service stamps changes and saves with the real clock
        service.setItemState("http://h/s.mp3", CacheItem.CacheItemStatus.ERROR);
        host.start(onlyIfChanged);
        assertEquals(2, host.actions().stream().filter(AudioCacheService.BROADCAST_SAVED::equals).count());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsWrittenByTheNextOnlyIfChanged() throws Exception {
        service.setItemFlag("http://h/w.mp3", true);
        // Called directly rather than through Host, so that the save is only started and its saver
        // is not run yet.
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "while"), 0, 2);
        // the saver writes the file; its SAVED waits on the main looper, which the controller
        // would idle
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(host.application).getNextStartedService());
        // Waiting makes the next change's stamp later than the save's. The only-if-changed save
        // must then see the map as changed.
        Thread.sleep(5);
        service.setItemState("http://h/w.mp3", CacheItem.CacheItemStatus.ERROR);
        host.start(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "while")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        // The file holds ERROR, which shows that the change made after the first save reached
        // disk.
        assertEquals(CacheItem.CacheItemStatus.ERROR,
                AudioCacheMap.readFrom(host.application.getFileStreamPath("while")).getItem("http://h/w.mp3").status);
    }

    @Test
    public void aLoadAskedForDuringASaveRunsAfterIt() throws IOException {
        service.setItemFlag("http://h/p.mp3", true);
        // The save and load are both sent before anything runs, so the load is asked for while the
        // save is still pending.
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE, "pending"), 0, 2);
        service.onStartCommand(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE, "pending"), 0, 3);
        // only the saver is started until the save ends
        Intent saver = shadowOf(host.application).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // peekNextStartedService returning null shows the load has not been started yet.
        assertNull(shadowOf(host.application).peekNextStartedService());
        host.start(saver);
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED), host.actions());
        // The load reads back the file just saved, so the flagged item is cached again.
        assertTrue(service.isItemCached("http://h/p.mp3"));
    }

    @Test
    public void mergeTakesInAnotherFileOnce() throws IOException {
        service.setItemFlag("http://h/current.mp3", true);
        writeCache("other", "/x/b.mp3", "http://h/b.mp3");
        // The intent goes straight to AudioCacheLoader with the merge-and-delete flag.
        Intent merge = new Intent(host.application, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true);
        host.start(merge);
        assertEquals(AudioCacheService.BROADCAST_LOADED, host.actions().get(0));
        assertTrue(service.isItemCached("http://h/current.mp3"));
        assertTrue(service.isItemCached("http://h/b.mp3"));
        // After the merge, both the existing item and the merged one are present, and the source
        // file has been deleted.
        assertFalse(host.application.getFileStreamPath("other").exists());

        writeCache("other", "/x/c.mp3", "http://h/c.mp3");
        // The same merge intent, run a second time on a new file, adds no item and no broadcast.
        // The total stays at one action.
        host.start(merge);
        assertFalse(service.hasItem("http://h/c.mp3"));
        assertEquals(1, host.actions().size());
    }

    @Test
    public void evictionDeletesTheLeastRecentlyUsedFile() throws IOException {
        File evicted = new File(host.application.getFilesDir(), "evicted.mp3");
        assertTrue(evicted.createNewFile());
        File folder = new File(host.application.getFilesDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setItemPath("http://h/evicted.mp3", evicted.getPath());
        map.setItemPath("http://h/folder", folder.getPath());
        // Keys 2 through size-1, together with the two entries above, fill the map exactly to its
        // default capacity.
        for (int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++) {
            map.setItemPriority("http://h/" + i, 1);
        }
        map.writeTo(host.application.getFileStreamPath("full"));
        host.start(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE, "full"));

        // Two new items push the map two over capacity. The two entries added first are the ones
        // expected to be evicted.
        service.setItemPriority("http://h/new", 0);
        service.setItemPriority("http://h/newer", 0);
        host.run();
        assertFalse(evicted.exists());
        assertFalse(service.hasItem("http://h/evicted.mp3"));
        Intent deleted = host.broadcasts.get(1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
        assertEquals(evicted.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The folder still holds a subdirectory, so it stays on disk. Its removal is reported as
        // an ERROR that carries the unable_to_delete_file message with its path.
        Intent error = host.broadcasts.get(2);
        assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
        assertEquals(host.application.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientSetsAndReadsItems() {
        // onBind returns a ServiceBinder, whose getService gives the client the service object
        // itself.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItemPriorityAndState("http://h/b.mp3", 3, CacheItem.CacheItemStatus.QUEUED);
        host.run();
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, host.actions().get(0));
        // The status extra carries the enum constant's name.
        assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertTrue(bound.hasItem("http://h/b.mp3"));
        assertFalse(bound.isItemCached("http://h/b.mp3"));
        assertEquals(3, bound.getItem("http://h/b.mp3").priority);
        bound.setItemState("http://h/b.mp3", CacheItem.CacheItemStatus.READY);
        bound.setItemFlag("http://h/b.mp3", true);
        // Once the item is READY and flagged, it counts as cached even though its path is empty.
        assertTrue(bound.isItemCached("http://h/b.mp3"));
        assertTrue(bound.getItemPath("http://h/b.mp3").isEmpty());
        assertTrue(bound.getCachePath().endsWith("AudioCache"));
    }
}
