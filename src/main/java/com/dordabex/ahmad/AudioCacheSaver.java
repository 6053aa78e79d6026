package com.dordabex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <b>AudioCacheSaver</b> writes the map registered under EXTRA_FILENAME to that file. It is
 * started in the foreground.
 * <p>Broadcasts, with EXTRA_FILENAME:</p>
 * <ul>
 * <li>BROADCAST_SAVED</li>
 * <li>BROADCAST_ERROR: no map is registered, or the file can't be written</li>
 * </ul>
 */
public class AudioCacheSaver extends IntentService {

    public final static String BROADCAST_SAVED = "com.dordabex.ahmad.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.dordabex.ahmad.AudioCacheSaver.broadcast.ERROR";

    final static int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache helper services show while they work in the foreground,
     * on the channel that {@link AudioCacheService} creates.
     */
    static NotificationCompat.Builder getNotificationBuilder(IntentService service) {
        return new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .setShowWhen(false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(NOTIFICATION_ID, getNotificationBuilder(this).build());
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
            }
        }
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        stopForeground(true);
    }
}
