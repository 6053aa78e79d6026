/*
 * Handles only SET_DOWNLOADED: marks one item as downloaded in a cache and writes that cache back
 * to its file among the app's files, then broadcasts SAVED or ERROR with the start intent's
 * extras. The map registered under the file name is used when there is one. Otherwise the file is
 * read, or an empty map is started when it does not exist.
 */
package com.dordabex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * <b>AudioCacheUpdater</b> stores a finished download into the cache file it was started for,
 * when that cache is no longer the current one. It is started in the foreground.
 * <p>Broadcasts, with the extras it was started with:</p>
 * <ul>
 * <li>BROADCAST_SAVED</li>
 * <li>BROADCAST_ERROR: the cache file can't be read or written</li>
 * </ul>
 */
public class AudioCacheUpdater extends IntentService {

    public final static String ACTION_SET_DOWNLOADED = "com.dordabex.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED";

    public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.dordabex.ahmad.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_KEY = "com.dordabex.ahmad.extra.KEY";
    public final static String EXTRA_PATH = "com.dordabex.ahmad.extra.PATH";

    public final static String BROADCAST_SAVED = "com.dordabex.ahmad.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.dordabex.ahmad.AudioCacheUpdater.broadcast.ERROR";

    final static int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions return before going to the foreground, and nothing is broadcast.
            return;
        }
        startForeground(NOTIFICATION_ID, AudioCacheSaver.getNotificationBuilder(this).build());
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_SAVED;
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A registered map is changed in place, so its other users see the new item at once.
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.readFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // setItemPath creates the item when the key is new; each of these three calls may
            // evict items and delete their files.
            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The whole map, including any eviction just made, replaces the file's content.
            cache.writeTo(file);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
