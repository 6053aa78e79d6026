/*
 * Holds one audio cache map in memory and uses separate background services to load it from a
 * file, save it, download audio into it and record downloads that belong to other cache files.
 * Commands arrive through onStartCommand or through direct calls on the bound service. Four inner
 * receivers turn the helpers' local broadcasts into state changes, and every outcome is
 * rebroadcast with this class's BROADCAST_ actions. The fields loadingFileName, savingFileName and
 * pendingFileName keep loads and saves in order: a load requested while a save runs waits until
 * the saver reports back. The fields pendingDownloads and activeDownloads count downloads that
 * hold the foreground notification; when the count falls to zero, the cache is saved if it changed
 * and foreground is stopped.
 */
package com.dordabex.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <b>AudioCacheService</b> keeps the current audio cache in memory, loads and saves it,
 * manages the download of new files, and deletes cached files.
 * It keeps track of the timestamp of the last change to the cache, and saves the changes
 * done since the last save when an ACTION_SAVE_CACHE intent is received, when the last
 * active download ends, or when the service gets destroyed.
 * <p>Broadcasts messages (with the corresponding event):</p>
 * <ul>
 * <li>BROADCAST_ERROR</li>
 * <li>BROADCAST_CANCELLED</li>
 * <li>BROADCAST_SAVED</li>
 * <li>BROADCAST_LOADED</li>
 * <li>BROADCAST_DOWNLOADING</li>
 * <li>BROADCAST_DOWNLOADED</li>
 * <li>BROADCAST_ALREADY_IN_CACHE: the audio file that was requested for download was already present in the cache</li>
 * <li>BROADCAST_STATUS_CHANGE</li>
 * <li>BROADCAST_DELETED</li>
 * </ul>
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Handles the loader service's results, in two modes chosen by the MERGE_AND_DELETE extra.
     * Merge mode folds a separately loaded cache file into the map in use. Normal mode finishes a
     * load that loadCache started, but only when the name matches loadingFileName, so results for
     * loads that were replaced are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordabex.ahmad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // A missing extra reads as false, which selects the normal-load path.
                    Boolean merge = intent.getBooleanExtra("com.dordabex.ahmad.extra.MERGE_AND_DELETE",false);
                    if (merge) {
                        // merge current and new caches, and delete new file if still there
                        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(currentFileName)) {
                            // The loaded map is looked up in the static registry by name. If
                            // nothing is registered under that name, this branch does nothing, and
                            // no LOADED broadcast is sent.
                            AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                if (newCache != null) {
                                    // The listeners are moved onto the incoming map so that its
                                    // evictions and status changes reach this service's broadcasts
                                    // once it replaces cacheMap.
                                    newCache.evictionListener = deleteListener;
                                    newCache.statusListener = itemStatusListener;
                                    // The items of the map in use are merged into the loaded map,
                                    // and the loaded map then becomes cacheMap. The reference
                                    // check keeps a map from being merged into itself.
                                    if ((newCache != cacheMap) && (cacheMap != null))
                                        newCache.merge(cacheMap);
                                    cacheMap = newCache;
                                    // The merged map is registered under currentFileName, not
                                    // under the loaded name, so the current file's registry entry
                                    // now points at the merged result.
                                    registerCache(currentFileName,cacheMap);
                                }

                                // delete not-changed cache (file might still be there)
                                File file = getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, so the merged source file is looked for there.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion runs through FileDeleteTask with a callback
                                    // that ignores the result, so a failed delete is neither
                                    // retried nor reported.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {

                                        }
                                    });
                                    task.execute(path);
                                }
                                //prevent automatic merge when cache is loaded for a second time
                                markNotFound(AudioCacheService.this,fileName);
                                // not needed anymore
                                if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
                                    // After this removal, getCache(fileName) returns null for the
                                    // merged name until something registers it again.
                                    caches.remove(fileName);
                                }
                                // Stamping the change time makes hasChangedSinceSave true, so the
                                // merged content is written by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // normal load
                        if (fileName.equals(loadingFileName)) {
                            // Passing true merges the items currently in memory into the loaded
                            // map, so items added before the load finished are kept.
                            switchCache(fileName,true);
                            // This clears a deferred request for the same name, so the saver
                            // receiver will not start this load a second time.
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // loadingFileName is cleared only after switchCache and the broadcast.
                            // Until then, loadCache ignores a request for the same name.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.dordabex.ahmad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for a load other than the one in flight is ignored, and loadingFileName
                // keeps its value.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dordabex.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Boolean merge = intent.getBooleanExtra("com.dordabex.ahmad.extra.MERGE_AND_DELETE",false);
                // In merge mode, a missing file is only recorded in preferences. No error is
                // broadcast and loadingFileName is not touched.
                if (merge) {
                    AudioCacheService.markNotFound(AudioCacheService.this,fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    // the file was not there
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.dordabex.ahmad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                Boolean merge = intent.getBooleanExtra("com.dordabex.ahmad.extra.MERGE_AND_DELETE",false);
                // An error in merge mode is dropped without any broadcast.
                if (!merge && (fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Handles the saver service's results. Each of the three outcomes ends the save named by
     * savingFileName and then starts any load that was deferred while the save ran. Results for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordabex.ahmad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // lastSaveTime takes the time the save started, not the current time. A change
                    // stamped while the save ran stays newer, so it is written by the next save.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    // savingFileName must be cleared before loadCache is called. Otherwise
                    // loadCache would see a save still running and defer the load again.
                    savingFileName = "";
                    // check if a pending cache was selected while saving
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dordabex.ahmad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // On cancel, lastSaveTime is left unchanged, so the cache still counts as
                    // changed and a later saveIfChanged writes it.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // check if a pending cache was selected while saving
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dordabex.ahmad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // On error, lastSaveTime is left unchanged as well, so the unsaved changes
                    // stay pending.
                    broadcastError();
                    savingFileName = "";
                    // check if a pending cache was selected while saving
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the downloader service's events. An event applies to this service's map when the
     * cache name it carries equals currentFileName, or when the current map already contains the
     * URI. Only DOWNLOADED also forwards items of other caches to the updater service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the cache name the download was started for; startDownload stores
            // currentFileName under this key.
            String fileName = intent.getStringExtra("com.dordabex.ahmad.extra.AUDIO_CACHE_FILENAME");
            // currentCache is false when the service has no named cache or has switched caches
            // since the download started.
            boolean currentCache = (fileName != null) && fileName.equals(currentFileName);
            if ("com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // The URI is added to the tracking set; adding a URI that is already there
                    // changes nothing.
                    trackPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // This chain starts with a plain if rather than else-if. The action strings all
            // differ, so at most one branch still runs.
            if ("com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged first and then marked DOWNLOADED, so any listener
                        // that sees the status change also sees the flag.
                        cacheMap.setItemFlag(fromUri,true);
                        cacheMap.setItemStatus(fromUri,CacheItem.CacheItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is fired here when the item belongs to the
                        // current map. A CanceledException is swallowed, so a cancelled intent
                        // simply plays nothing.
                        Boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads;
                        // after the removal, isPendingDownload would return false.
                        boolean requiredByAPlayer = currentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is reset to null when it empties. Every reader checks
                                // for null, and trackPendingDownload recreates it.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (requiredByAPlayer) {
                            // Only downloads this service tracks lower the count. Clamping at zero
                            // absorbs more end events than starts, for example 1 start followed by
                            // 2 events still leaves 0.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // The save happens before stopForeground(true). Passing true also
                                // removes the download notification.
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // This check is separate from the branch above. An item of another cache that
                    // is also in the current map is both updated here and sent to the updater.
                    if (!currentCache) {
                        // the downloaded file belongs to another cache: let the updater store it there

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The updater is started only when the cache name, URI and path are all
                        // non-empty; otherwise the download is not recorded in its own cache.
                        if ((fileName != null) && !fileName.isEmpty() &&
                                (fromUri != null) && !fromUri.isEmpty() &&
                                (toPath != null) && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.dordabex.ahmad.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied first, so the autoplay
                            // extras reach the updater. The three puts that follow add the
                            // updater's own keys.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.dordabex.ahmad.extra.AUDIO_CACHE_FILENAME",fileName);
                            updaterIntent.putExtra("com.dordabex.ahmad.extra.KEY",fromUri);
                            updaterIntent.putExtra("com.dordabex.ahmad.extra.PATH",toPath);
                            // startForegroundService is used because the updater is started from a
                            // receiver and may run while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this,updaterIntent);
                        }
                    }
                }
            }  else if ("com.dordabex.ahmad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.containsItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dordabex.ahmad.extra.PROGRESS_BYTES",0);
                    long totalBytes = intent.getLongExtra("com.dordabex.ahmad.extra.TOTAL_BYTES",0);
                    String fileTitle = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // The title is the text after the last '/', or after the last '\' if no
                        // '/' is present. For example, "/a/b/song.mp3" gives "song.mp3", and a
                        // path with neither separator is used as it is.
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileTitle = toPath.substring(index + 1);
                        } else {
                            fileTitle = toPath;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(fileTitle);
                    // Both byte counts default to 0 when the extras are missing and are cast to
                    // int before being passed to setProgress.
                    builder.setProgress((int)totalBytes,(int)progressBytes,false);
                    Notification notification = builder.build();
                    // The same notification id as startForeground is used, so this updates the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            } else if ("com.dordabex.ahmad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.containsItem(fromUri))) {
                    // The item is marked CANCELLED whenever it is known. The count is lowered only
                    // for downloads of the current cache or ones this service tracked.
                    cacheMap.setItemStatus(fromUri,CacheItem.CacheItemStatus.CANCELLED);
                    if (currentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dordabex.ahmad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCache || cacheMap.containsItem(fromUri))) {
                    // The item is marked ERROR before the broadcast, so receivers that query the
                    // status already see it.
                    cacheMap.setItemStatus(fromUri,CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // the message is sent as the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Without a message, the generic error broadcast carries an empty file
                        // extra.
                        broadcastError();
                    }
                    // As for cancellation, only the current cache's or tracked downloads lower the
                    // foreground count and can trigger the save.
                    if (currentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles the updater service's results for downloads that were forwarded to another cache
     * file, keyed by the KEY extra. Tracked keys lower the foreground count the same way
     * downloader end events do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dordabex.ahmad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dordabex.ahmad.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dordabex.ahmad.extra.PATH");
                    // The autoplay PendingIntent carried through from the downloader is fired once
                    // the updater has saved the item.
                    Boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is not tracked still produces a DOWNLOADED broadcast but leaves
                    // the count alone.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dordabex.ahmad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error outcomes send no broadcast of their own here. They only release
                // a tracked key and its share of the foreground count.
                String key = intent.getStringExtra("com.dordabex.ahmad.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dordabex.ahmad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dordabex.ahmad.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Set in onCreate and used for every receiver registration and broadcast. It is null before
     * onCreate runs.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * An empty name means no named cache. startSaving ignores it, and saveIfChanged then writes
     * nothing.
     */
    String currentFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static registry that passes AudioCacheMap objects by file name between this service and the
     * code that calls registerCache and getCache. It is created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the load in flight, or "" when none runs. It stays null until onCreate registers the
     * loader receiver.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight, or "". While it is non-empty, loadCache defers loads into
     * pendingFileName.
     */
    private String savingFileName;
    /**
     * Time in milliseconds of the last change to the map, set by the status listener and by loads
     * and merges. It is compared with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * The saveStartTime of the last save that the saver confirmed as SAVED.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaving just before the saver starts, and copied into lastSaveTime when that
     * save succeeds.
     */
    private long saveStartTime;
    /**
     * The latest load requested during a save, or "". A later request replaces it; for example,
     * requests for A and then B leave only B.
     */
    private String pendingFileName = "";
    /**
     * URIs whose downloads this service started or saw begin. It is null whenever it would be
     * empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it and end events lower it, never below zero.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates change only the text and progress of the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Reports evictions from the map. An evicted file produces a DELETED broadcast; a file that
     * could not be deleted produces an error broadcast with the formatted message.
     */
    private AudioCacheMap.CacheEvictionListener deleteListener = new AudioCacheMap.CacheEvictionListener() {
        @Override
        public void onEvicted(String fileName, String path, boolean evicted) {
            if (evicted) {
                broadcastDeleted(fileName,path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file,path);
                broadcastErrorMessage(fileName,errorMessage);
            }
        }
    };
    /**
     * onCreate replaces this map only when it is null or AudioCacheMap.DEFAULT_CACHE_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Attached to every map this service installs. It stamps lastChangeTime, which makes
     * hasChangedSinceSave true, broadcasts the change, and forwards it to statusListener when one
     * is set.
     */
    private CacheController.CacheStatusListener itemStatusListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file,status);
            if (statusListener != null) {
                statusListener.onStatusChanged(file,status);
            }
        }
    };
    /**
     * An optional extra listener. While it is null, status changes only go out as broadcasts.
     */
    private CacheController.CacheStatusListener statusListener;

    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later before any
     * notification is built.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns false for a null URI or an empty set, so callers need no checks of their own.
     */
    final boolean isPendingDownload(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }
    /**
     * Passed as the size argument to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Writes the flag "notfound_" plus the file name, set to true, into preferences named after
     * this class. apply writes it asynchronously, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * broadcastManager is set first because every receiver registration below uses it. The
     * notification channel must exist on Android O and later before startForeground can show a
     * notification.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The initial map or the shared default map is replaced with a fresh one, so this service
        // never mutates AudioCacheMap.DEFAULT_CACHE_MAP.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.DEFAULT_CACHE_MAP)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
        }
        cacheMap.statusListener = itemStatusListener;


        // Each receiver is registered only if it is not set yet, so a second onCreate on the same
        // instance does not register it twice.
        if (downloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.dordabex.ahmad.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.dordabex.ahmad.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.dordabex.ahmad.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter cacheSaverFilter = new IntentFilter("com.dordabex.ahmad.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.dordabex.ahmad.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.dordabex.ahmad.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
                // Initialising the in-flight names to "" here turns their null start value into
                // the "nothing running" state that the receivers compare against.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter cacheLoaderFilter = new IntentFilter("com.dordabex.ahmad.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.dordabex.ahmad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.dordabex.ahmad.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.dordabex.ahmad.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dordabex.ahmad.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dordabex.ahmad.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dordabex.ahmad.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    /**
     * The receivers are unregistered before the final save, so the saver's result for that save is
     * not handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is nulled, because saveIfChanged passes cacheMap to
        // startSaving.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        // After this, every public accessor falls back to its empty result and every setter does
        // nothing.
        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Each action names its target in extras. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when no file name is given, and if both are empty, nothing is saved or
     * loaded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when nothing changed after the last
            // confirmed save. When it is false or missing, the save always runs.
            Boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFileName != null) && (currentFileName.length() > 0))  {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {

            // the remote file key is the URI that the caller provides
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // All three extras are optional. The booleans default to false and the PendingIntent
            // may be null.
            Boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE,false);
            Boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY,false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri,overwrite,autoPlay,autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {

            // the remote file key is the URI that the caller provides
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        // START_NOT_STICKY asks the system not to recreate the service after it is killed unless
        // new start requests are pending.
        return START_NOT_STICKY;
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    private boolean hasChangedSinceSave() {
        // Strictly greater: a change stamped in the same millisecond as the save counts as saved.
        // lastSaveTime is the start of the last confirmed save, so a change made while that save
        // ran is written by the next one.
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * Registers the cache under the given file name, or unregisters it when the cache is null.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // Null or empty names are ignored. A null cache removes the entry, so passing null
        // unregisters the name.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName,cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, when the registry does not exist yet, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (caches != null)) {
            return caches.get(fileName);
        }
        return null;
    }
    /**
     * Unlike saveIfChanged, this saves unconditionally under the given name; empty names are still
     * ignored by startSaving.
     */
    final void saveCache(String fileName)
    {
        // start a background service to save the map
        startSaving(fileName,cacheMap);
    }
    /**
     * Saves under currentFileName and only when a change is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        boolean changed = hasChangedSinceSave();
        if (changed) {
            startSaving(currentFileName,cacheMap);
        }
    }
    /**
     * A save for the name already being saved is skipped. A save for another name replaces
     * savingFileName, after which the saver receiver ignores results for the earlier name.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                // The map is placed in the static registry under the file name before the saver
                // service starts.
                registerCache(fileName,cache);
                saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                savingFileName = fileName;
                // The timestamp is taken before the saver starts, so any change stamped after this
                // moment counts as unsaved.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }
    /**
     * When a new cache has to be used, this method will execute a background service that loads
     * it into memory.
     *
     */
    final void loadCache(String fileName)
    {
        // Null or empty names and the name already loading are ignored. A load during a save is
        // deferred, and when the save ends the saver receiver calls this method again.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                // a load asked for while a save runs waits for the save to end
                if ((savingFileName != null) && (savingFileName.length() > 0)) {
                    pendingFileName = fileName;
                    return;
                }
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                // The loader is started with startService, not startForegroundService.
                startService(loaderIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * If nothing is registered under the name, an empty map is installed and registered, and
     * loadCache is called for the name. Otherwise the registered map is adopted, optionally with
     * the current items merged in. In both cases currentFileName becomes the new name.
     */
    final void switchCache(String fileName, boolean mergePending) {
        // called by the loader receiver
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCache(fileName,cacheMap);
            loadCache(fileName);
        } else {
            newCache.evictionListener = deleteListener;
            newCache.statusListener = itemStatusListener;
            // Merging adds the items of the map that was in use to the adopted map before it
            // replaces cacheMap.
            if (mergePending) {
                if ((cacheMap != null) && (newCache != cacheMap)) {
                    newCache.merge(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        currentFileName = fileName;
    }
    /**
     * This setter and the three below forward to the current map and do nothing when cacheMap is
     * null.
     */
    public final void setItemPriority(String fromUri, int priority) {
        if (cacheMap != null) {
            cacheMap.setItemPriority(fromUri, priority);
        }
    }
    public final void setItemPriorityAndState(String fromUri, int priority, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemPriorityAndState(fromUri, priority, status);
        }
    }
    public final void setItemState(String fromUri, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fromUri, status);
        }
    }
    public final void setItemFlag(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fromUri, pinned);
        }
    }
    /**
     * Returns true when the URI is already tracked, already cached with its file present, or
     * handed to the downloader. Returns false when there is no map, the URI is empty, or no
     * network is available.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoPlayIntent) {
        // if an item is already queued, then enqueueing should have no effect...
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length()>0)) {

            // first step here is to verify if the file exists already in the cache
            if (!overwrite && cacheMap.isLoaded(fromUri)) {
                String existsTo = cacheMap.getItemPath(fromUri);
                File file = new File(existsTo);
                if (file.exists()) {
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri,existsTo);
                    return true;
                }
            }
            // Without network the item status is left unchanged and false is returned.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
                // mkdirs creates the cache directory if needed; its result is not checked.
                File cacheDir = new File(cacheMap.getCachePath());
                cacheDir.mkdirs();

                // The generated path is stored before the downloader intent is built, so
                // getItemPath returns it for the TO_PATH extra.
                String generatedFileName = cacheMap.generateItemPathName(fromUri);

                // create now the entry for the URI already
                cacheMap.setItemPath(fromUri,generatedFileName);

                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                fileDownloaderIntent.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(fromUri));
                fileDownloaderIntent.putExtra("com.dordabex.ahmad.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY,autoplay);
                // The current cache name travels with the download, so the downloader receiver can
                // tell later whether the cache was switched in between.
                fileDownloaderIntent.putExtra("com.dordabex.ahmad.extra.AUDIO_CACHE_FILENAME", currentFileName);
                fileDownloaderIntent.putExtra("com.dordabex.ahmad.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    fileDownloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
                }
                // OVERWRITE is always sent as false. The caller's overwrite value only decides
                // whether the already-cached check above is skipped.
                fileDownloaderIntent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
                unacceptableMimetypes.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.dordabex.ahmad.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);

                // Only a download handed to the downloader raises the foreground count, which its
                // end event lowers again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                startForegroundNotification(notification);
                startService(fileDownloaderIntent);
                // The URI is tracked only after the downloader is started. A second call for the
                // same URI then returns true at the top without starting another download.
                trackPendingDownload(fromUri);

                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }
    /**
     * This broadcast and the other broadcast helpers below send a local broadcast with the default
     * category. Here it carries the URI and the path of the existing file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // notify of status change
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        continueIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Sent both for downloads into the current cache and, through the updater receiver, for
     * downloads recorded in another cache.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        // notify of status change
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        continueIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Sent when the downloader reports that a download began, after the item is marked
     * DOWNLOADING.
     */
    private void broadcastDownloading(String fromUri, String toPath)
    {
        // notify of status change
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        continueIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Downloads a file into the current cache, unless it is already there.
     * @param fromUri
     * @return true if the file was already present or was successfully enqueued for download so that
     * we can notify the user (user interface)
     */
    public final boolean enqueueDownload (String fromUri) {
        // A plain download with no overwrite and no autoplay; it returns what startDownload
        // returns.
        return startDownload(fromUri,false,false,null);
    }
    public final boolean deleteCache(final String fromUri) {
        // Returns false and deletes nothing when the map is null, the URI is empty or the item is
        // not loaded.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length()>0) &&
                cacheMap.isLoaded(fromUri)) {
            // When the recorded path is null or empty, nothing is deleted, but true is still
            // returned.
            final String toPath = cacheMap.getItemPath(fromUri);
            if ((toPath != null) && (toPath.length()>0)) {
                File file = new File(toPath);
                if (file.exists()) {
                    // The callback reads cacheMap when it runs, so it updates whichever map is
                    // current at that time.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setItemFlag(fromUri, false);
                                cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                String errorMessage = getString(R.string.unable_to_delete_file,toPath);
                                broadcastErrorMessage(fromUri,errorMessage);
                            }
                        }
                    });
                    task.execute(toPath);
                } else {
                    // A file that is already gone is treated as deleted: the flag and status are
                    // reset without a DELETED broadcast.
                    cacheMap.setItemFlag(fromUri, false);
                    cacheMap.setItemStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    /**
     * Also called by deleteListener for files evicted from the map.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // notify of status change
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_DELETED);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FROM_URI,fromUri);
        continueIntent.putExtra(AudioCacheService.EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(continueIntent);
    }
    private void broadcastStatusChange(String fromUri, CacheItem.CacheItemStatus status)
    {
        // notify of status change
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers read it back with valueOf.
        continueIntent.putExtra(AudioCacheService.EXTRA_STATUS,status.name());
        continueIntent.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Sent after both a normal load and a merge, with the name of the loaded file.
     */
    final void broadcastLoaded(String file)
    {
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_LOADED);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Sent only for the save named by savingFileName.
     */
    private void broadcastSaved(String file)
    {
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_SAVED);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Shared by loader and saver cancellations; the file name tells receivers which one it was.
     */
    final void broadcastCancelled(String file)
    {
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_FILENAME,file);
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Carries an empty file extra and no message extra.
     */
    final void broadcastError() {
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // we could supply an error message
        continueIntent.putExtra(AudioCacheService.EXTRA_FILE,"");
        broadcastManager.sendBroadcast(continueIntent);
    }
    /**
     * Unlike broadcastError, this carries both the file and a message extra.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent continueIntent = new Intent();
        continueIntent.setAction(AudioCacheService.BROADCAST_ERROR);
        continueIntent.addCategory(Intent.CATEGORY_DEFAULT);
        continueIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,errorMessage);
        continueIntent.putExtra(AudioCacheService.EXTRA_FILE,file);
        broadcastManager.sendBroadcast(continueIntent);
    }

    /**
     * This accessor and those below return an empty or default result when cacheMap is null, for
     * example after onDestroy.
     */
    public final boolean hasItem(String fromUri) {
        return (cacheMap != null) ? cacheMap.containsItem(fromUri) : false;
    }
    /**
     * This method is used to check if a {@link CacheItem} has been cached.
     * @param fromUri desired cache item fromUri
     * @return true if the item is loaded, that is cached on disk
     */
    final public boolean isItemCached(String fromUri) {
        // Reports what the map records and does not check whether the file exists on disk.
        return (cacheMap != null) ? cacheMap.isLoaded(fromUri) : false;
    }
    final public String getItemPath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItemPath(fromUri) : "";
    }
    final public String getItemFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getItemFileName(fromUri) : "";
    }
    final public CacheItem getItem(String fromUri) {
        // Returns a fresh CacheItem from builder() when there is no map.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.builder();
    }
    public final String getCachePath() {
        return (cacheMap != null) ? cacheMap.getCachePath() : "";
    }
    /**
     * Every call raises activeDownloads and re-posts the same notification id. Each download end
     * event lowers the count by one.
     */
    private void startForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * START needs no work: delivering it only creates the service and runs onCreate.
     */
    public final static String ACTION_START = "com.dordabex.ahmad.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.dordabex.ahmad.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.dordabex.ahmad.AudioCache.action.LOAD_CACHE";
    /**
     * SET_ITEM is accepted by onStartCommand but changes nothing.
     */
    public final static String ACTION_SET_ITEM = "com.dordabex.ahmad.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD  = "com.dordabex.ahmad.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.dordabex.ahmad.AudioCache.action.DELETE";

    /**
     * The remote URI is the item key in the map and in every download broadcast.
     */
    public final static String EXTRA_FROM_URI = "com.dordabex.ahmad.extra.FROM_URI";
    /**
     * Local file path of an item, filled in by startDownload and echoed in download broadcasts.
     */
    public final static String EXTRA_TO_PATH = "com.dordabex.ahmad.extra.TO_PATH";

    public final static String EXTRA_AUTOPLAY = "com.dordabex.ahmad.extra.AUTOPLAY";
    /**
     * A PendingIntent that is fired when a download finishes with autoplay requested.
     */
    public final static String EXTRA_AUTOPLAY_INTENT = "com.dordabex.ahmad.extra.AUTOPLAY_INTENT";

    public final static String EXTRA_STATUS = "com.dordabex.ahmad.extra.STATUS";
    /**
     * Holds the item URI in status broadcasts and the message or an empty string in error
     * broadcasts.
     */
    public final static String EXTRA_FILE = "com.dordabex.ahmad.extra.FILE";
    /**
     * Names the cache file in load, save and cancel commands and broadcasts.
     */
    public final static String EXTRA_FILENAME = "com.dordabex.ahmad.extra.FILENAME";
    public final static String EXTRA_ERROR_MESSAGE = "com.dordabex.ahmad.extra.ERROR_MESSAGE";

    /**
     * Read only by SAVE_CACHE; the default false forces the save.
     */
    public final static String EXTRA_ONLY_IF_CHANGED = "com.dordabex.ahmad.extra.ONLY_IF_CHANGED";

    // if false, then first check if the item is already cached, and if it is so, then skip download
    public final static String EXTRA_OVERWRITE = "com.dordabex.ahmad.extra.OVERWRITE";

    // status
    public final static String BROADCAST_STATUS_CHANGE = "com.dordabex.ahmad.AudioCache.broadcast.STATUS_CHANGE";

    // download and pending/active download status set
    public final static String BROADCAST_DOWNLOADED = "com.dordabex.ahmad.AudioCache.broadcast.DOWNLOADED";
    /**
     * Sent when the downloader reports that a download began.
     */
    public final static String BROADCAST_DOWNLOADING = "com.dordabex.ahmad.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent instead of starting a download when the item's file already exists and overwrite is
     * false.
     */
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.dordabex.ahmad.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent after a cached file is deleted or evicted.
     */
    public final static String BROADCAST_DELETED = "com.dordabex.ahmad.AudioCache.broadcast.DELETED";

    // loading and saving (cache from disk to memory or vice versa)
    public final static String BROADCAST_LOADED  = "com.dordabex.ahmad.AudioCache.broadcast.LOADED";
    /**
     * Sent after the saver confirms the save that is in flight.
     */
    public final static String BROADCAST_SAVED  = "com.dordabex.ahmad.AudioCache.broadcast.SAVED";

    /**
     * Sent when a load or save is cancelled.
     */
    public final static String BROADCAST_CANCELLED  = "com.dordabex.ahmad.AudioCache.broadcast.CANCELLED";
    /**
     * Shared by load, save, download and delete failures.
     */
    public final static String BROADCAST_ERROR  = "com.dordabex.ahmad.AudioCache.broadcast.ERROR";

}
