/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist into tracks from string-array resources, and saving it, as
 * chosen by the intent action. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so the static helpers such as isLoading can read progress without a service
 * instance. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status name. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * expand and save intents work on, so a load or setCurrentPlaylist must come first.
 */
package com.dordabex.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
  /**
   * Prefix for every action and broadcast name; getActionPrefix hands it to callers that build or
   * filter matching intents.
   */
  private static final String ACTION_ = "com.example.musicplayer.Audioplayer_1597408946_9298ea1576.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_ + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_ + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_ + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_ + "action.CANCEL";

  private static final String BROADCAST_ = ACTION_ + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_ + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_ + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_ + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
          BROADCAST_ + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      BROADCAST_ + "ERROR";

  /**
   * Extras use a separate prefix from the actions, so receivers must read them with exactly these
   * keys.
   */
  private static final String EXTRA_ = "com.example.musicplayer.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_ + "extra.FILENAME";
  private static final String EXTRA_STATUS = EXTRA_ + "extra.STATUS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_ + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_ + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_ + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ + "extra.SAVE_AFTER_EXPANDING";
  /**
   * The status is stored under this key as the enum constant's name.
   */
  private static final String STATUS_KEY = "STATUS";
  private static final String PREFERENCES_NAME =
      "com.example.musicplayer.Audioplayer_1597408946_9298ea1576.PlaylistManager";

  /**
   * Static so the playlist outlives each service instance, which stops itself once its queue is
   * empty; later intents in the same process still find it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status =
      PlaylistStatus.UNKNOWN;
  /**
   * Replaced for each task on the worker thread and read from the main thread by onStartCommand
   * and onDestroy, which cancel the running work through them.
   */
  private volatile Playlist.FileTask loader;
  private volatile Playlist.Expander expander;
  private volatile boolean cancelled;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Sets a maximum age of 0, which loadPlaylist treats as accepting a file of any age; an intent
   * without this extra gets the 86400000 ms default instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
        context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is missing, unreadable, cancelled, failed or too old, and the
   * status it sets tells which. A FAILED state without an exception leaves the status the caller
   * set. Example: with a maximum age of 86400000 and a file timestamp 90000000 ms before now, age
   * exceeds the limit, so the status becomes STALE and nothing is returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist playlist = null;

    loader = new Playlist.FileTask();
    if (loader != null) {
      try {
        // Taken before loading, so the time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && loader.state != Playlist.FileTask.State.FAILED) {
          long age = now - loader.timestamp;
          // A negative age, meaning a timestamp later than now, is treated as stale unless any age
          // is accepted.
          if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last stored by any instance. It is UNKNOWN if none was ever written; valueOf
   * throws IllegalArgumentException if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS_KEY)) {
      status = PlaylistStatus.valueOf(
              preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both saving and loading, so a caller checking either one sees an expand in
   * progress.
   */
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
  }

  public static String getActionPrefix() {
    return ACTION_;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast, which
   * leaves out the filename extra when it is null. The SAVING status also stops onDestroy from
   * cancelling the loader mid-save.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      loader = new Playlist.FileTask(playlist);
      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marks the loader cancelled only when no save is running and the task has not finished; the
    // expander is cancelled under the same not-yet-finished rule.
    if (status != PlaylistStatus.SAVING && loader != null &&
            (loader.state == Playlist.FileTask.State.NOT_STARTED ||
                    loader.state == Playlist.FileTask.State.RUNNING)) {
      loader.state = Playlist.FileTask.State.CANCELLED;
    }
    if (expander != null &&
            (expander.state == Playlist.Expander.State.NOT_STARTED ||
                    expander.state == Playlist.Expander.State.RUNNING)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * The field and the preference are both updated. commit writes synchronously, so the stored
   * status is in place before the following broadcast is sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure happened; the filename and
   * playlist id are added only when present.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Runs on the main thread as each intent arrives, not in queue order. Cancelling here lets it
   * reach a task the worker is still busy with, where a queued cancel would only run afterwards.
   * The cancelled flag stays set for the rest of this instance's life.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        /* Begin cancel if loading or expanding a playlist. */
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.FileTask.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The intent is still queued, cancel included, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        /* Read in and parse the playlist file. */

        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra, files older than one day (86400000 ms) are rejected as stale.
        long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
          // Checked after the load, so a cancellation during loading reports CANCELLED_LOADING
          // even if a playlist was built. An expander left over from an earlier task also counts.
          if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            /* Let listeners know the playlist was not loaded. */
            Intent replyIntent = new Intent();
            replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here explains the failure: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
            // when the task failed without an exception.
            replyIntent.putExtra(EXTRA_STATUS, status.name());
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(replyIntent);
          } else {
            if (playlist != null) {

                /* Pass the playlist to listeners. */
              Intent replyIntent = new Intent();
              replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so a receiver calling getCurrentPlaylist sees the new
              // playlist.
              currentPlaylist = playlist;
              replyIntent.putExtra(EXTRA_FILENAME, filename);
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(replyIntent);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        /* Expand the playlist into tracks from the resource arrays. */

        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        String playlistId = null;
        // Copied to a local so a setCurrentPlaylist call during expansion cannot swap the playlist
        // being worked on.
        Playlist workingPlaylist = currentPlaylist;
        if (workingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          playlistId = workingPlaylist.id;
          // A missing extra yields resource id 0, which getStringArray rejects by throwing
          // Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here. A null filename with the flag set still
          // reaches savePlaylist, which then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, workingPlaylist.id);
          } else if (workingPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.Expander(workingPlaylist.id,
                      workingPlaylist.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                // The built playlist keeps these four values from the working playlist. Its tracks
                // come from the four arrays, which are read as parallel lists.
                expander.properties = workingPlaylist.properties;
                expander.metadata = workingPlaylist.metadata;
                expander.settings = workingPlaylist.settings;
                expander.flags = workingPlaylist.flags;
                playlist =
                        expander
                                .addTracks(files, titles, descriptions, trackTypeNames).build();
              }
            }
          }
          // The cancellation check comes first, so a cancelled expand reports CANCELLED_EXPANDING
          // even though the result is null.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            // Order: EXPANDED is stored, the audio service gets the playlist, listeners are told,
            // and then an optional save moves the status through SAVING to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.onPlaylistExpanded(playlist);

            /* Pass the expanded playlist to listeners. */
            if (playlist != null) {
              Intent replyIntent = new Intent();
              replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(replyIntent);
            }

            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        /* Save the current playlist. */

        setStatus(PlaylistStatus.SAVING);
        // Saves the current playlist as it stands; with none loaded, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
          /* No action required for cancel here.
           * See onStartCommand().
           */
      }
    }
  }
}
