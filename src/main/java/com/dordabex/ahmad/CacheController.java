package com.dordabex.ahmad;

/**
 * Controls an audio cache and reports the status changes of its items.
 */
public interface CacheController {

    interface CacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheItemStatus status);
    }
}
