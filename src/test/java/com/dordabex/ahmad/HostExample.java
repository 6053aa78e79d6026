package com.dordabex.ahmad;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would: the audio cache service loads and saves a cache, the playlist
 * manager loads a playlist, and every local broadcast that comes back is printed.
 * Run it with {@code mvn -B test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void startTheApp() {
        Host host = new Host();
        host.start(new Intent(AudioCacheService.ACTION_START, null, host.application, AudioCacheService.class));
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.application, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "example_cache"));
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.application, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "example_cache"));
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.application, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "example_cache"));
        host.start(PlaylistManager.createLoadIntent(host.application, "example_playlist"));
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    }
}
