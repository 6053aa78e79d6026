package com.dordabex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * <b>AudioCacheLoader</b> reads a cache file into an {@link AudioCacheMap} and registers it with
 * {@link AudioCacheService#registerCache}.
 * <p>Broadcasts, with EXTRA_FILENAME and the merge extra as given:</p>
 * <ul>
 * <li>BROADCAST_LOADED</li>
 * <li>BROADCAST_FILE_NOT_FOUND: there is no file, or a merge load asks for a file already merged</li>
 * <li>BROADCAST_ERROR: the file can't be read</li>
 * </ul>
 */
public class AudioCacheLoader extends IntentService {

    public final static String EXTRA_MERGE_AND_DELETE = "com.dordabex.ahmad.extra.MERGE_AND_DELETE";

    public final static String BROADCAST_LOADED = "com.dordabex.ahmad.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.dordabex.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = "com.dordabex.ahmad.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(fileName);
        // a file that was merged once is marked as not found, so it is never merged twice
        boolean merged = merge && getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE)
                .getBoolean("notfound_" + fileName, false);
        String action;
        if (merged || !file.exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(file));
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        if (intent.hasExtra(EXTRA_MERGE_AND_DELETE)) {
            resultIntent.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
