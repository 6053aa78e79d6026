/*
 * Drives the PlaylistManager intent service one intent at a time and checks both the local
 * broadcasts it sends and the status getStatus reads back. setUp writes a base playlist to the
 * file "mix", clears the current playlist and registers a receiver that appends each broadcast's
 * short name to got. run resets got, runs one intent on a new service, then drains the main looper
 * so queued broadcasts arrive. tearDown unregisters the receiver, so it does not collect
 * broadcasts during later tests.
 */
package com.dordabex.ahmad;

import static android.os.Looper.getMainLooper;
import static com.dordabex.ahmad.PlaylistManager.*;
import static com.dordabex.ahmad.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String A = getActionPrefix();
  private static final String X = "com.example.musicplayer.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private final StringBuilder got = new StringBuilder();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Strips A plus the ten characters of "broadcast.", so an action ending in
      // "broadcast.PLAYLIST_SAVED" is recorded as " PLAYLIST_SAVED".
      got.append(' ').append(intent.getAction().substring(A.length() + 10));
    }
  };

  @Before
  public void setUp() throws Exception {
    new Playlist.FileTask(base()).save(app, "mix");
    setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter(A + "broadcast.ERROR");
    for (String b : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
      filter.addAction(A + "broadcast.PLAYLIST_" + b);
    }
    // An intent matches a filter only if the filter holds every category the intent carries, so
    // adding the default category lets broadcasts that carry it still arrive.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  /** Returns the broadcasts that the service sends for the intent. */
  private String run(Intent intent) {
    got.setLength(0);
    // create, handleIntent and destroy run onHandleIntent on this thread, so the work is done
    // before the looper is idled.
    Robolectric.buildIntentService(PlaylistManager.class, intent)
        .create().handleIntent().destroy();
    // LocalBroadcastManager hands broadcasts to receivers through the main looper, so got stays
    // empty until it is idled.
    shadowOf(getMainLooper()).idle();
    return got.toString().trim();
  }

  /**
   * A playlist with id, name, properties and flags set but no tracks, so a later load shows which
   * fields survive a file round trip.
   */
  private static Playlist base() {
    Playlist.Expander expander = new Playlist.Expander("p1", "Mix");
    expander.properties = "loud";
    expander.flags = 3;
    String[] none = {};
    return expander.addTracks(none, none, none, none).build();
  }

  private static Intent intent(String action, String filename) {
    return new Intent(A + "action." + action).putExtra(X + "FILENAME", filename);
  }

  /**
   * Saving after expanding makes a successful expand send PLAYLIST_EXPANDED and then
   * PLAYLIST_SAVED; the titles array can be swapped for one that does not match the files.
   */
  private static Intent expand(int titlesResId) {
    return intent("EXPAND", "mix").putExtra(X + "SAVE_AFTER_EXPANDING", true)
        .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(X + "TITLES_RES_ID", titlesResId)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  @Test
  public void loadReportsFreshStaleMissingAndUnnamed() throws Exception {
    Intent load = createLoadIntent(app, "mix");
    assertEquals("PLAYLIST_LOADED", run(load));
    assertEquals(FRESH, getStatus(app));
    // Waiting 5 ms makes the saved file older than the 1 ms maximum age put on the same intent
    // next, so the load reports STALE.
    Thread.sleep(5);
    assertEquals("PLAYLIST_NOT_LOADED", run(load.putExtra(X + "MAX_AGE_MILLISECS", 1L)));
    assertEquals(STALE, getStatus(app));
    // A file name that does not exist gives NOT_FOUND, while the empty name gives ERROR_LOADING.
    assertEquals("PLAYLIST_NOT_LOADED", run(intent("LOAD", "none")));
    assertEquals(NOT_FOUND, getStatus(app));
    assertEquals("ERROR", run(intent("LOAD", "")));
    assertEquals(ERROR_LOADING, getStatus(app));
  }

  @Test
  public void expandKeepsFieldsAndSavesFileThatLoadsBack() {
    setCurrentPlaylist(base());
    assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand(R.array.playlist_titles)));
    // The expanded playlist is also published to AudioService.playlist, with two titles from the
    // resource arrays.
    assertEquals(2, AudioService.playlist.titles.length);
    setCurrentPlaylist(null);
    // Loading after clearing proves the save wrote the expanded file: base fields plus track 1's
    // title and type.
    assertEquals("PLAYLIST_LOADED", run(intent("LOAD", "mix")));
    Playlist p = getCurrentPlaylist();
    assertEquals("p1 Mix loud 3 Second track AUDIO", p.id + " " + p.name + " " + p.properties
        + " " + p.flags + " " + p.titles[1] + " " + p.types[1]);
    // Titles that do not line up with the files:
    assertEquals("ERROR", run(expand(android.R.array.emailAddressTypes)));
    assertEquals(ERROR_EXPANDING, getStatus(app));
  }

  @Test
  public void saveWritesCurrentPlaylistOrReportsError() {
    // setUp left no current playlist, so there is nothing to save.
    assertEquals("ERROR", run(intent("SAVE", "mix")));
    assertEquals(ERROR_SAVING, getStatus(app));
    setCurrentPlaylist(base());
    assertEquals("ERROR", run(intent("SAVE", "")));
    assertEquals(ERROR_SAVING, getStatus(app));
    assertEquals("PLAYLIST_SAVED", run(intent("SAVE", "new")));
    assertEquals(SAVED, getStatus(app));
    // The saved playlist lands in the app's private files under the given name.
    assertTrue(app.getFileStreamPath("new").exists());
  }

  @Test
  public void cancelEndsLoadAndExpansionAsCancelled() throws Exception {
    setCurrentPlaylist(base());
    Intent cancel = intent("CANCEL", null);
    // CANCEL comes while the expansion reads its tracks; the same service then gets a LOAD.
    PlaylistManager service =
        new PlaylistManager() {
      @Override
      public Resources getResources() {
        Resources r = super.getResources();
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
          @Override
          public String[] getStringArray(int id) {
            // Delivers CANCEL through the start path while onHandleIntent is still expanding, as a
            // caller would on a live service.
            onStartCommand(cancel, 0, 1);
            return r.getStringArray(id);
          }
        };
      }
    };
    // No destroy, so the same instance, with whatever cancel state it holds, then handles the
    // LOAD.
    IntentServiceController.of(service, expand(R.array.playlist_titles)).create()
        .handleIntent();
    assertEquals(CANCELLED_EXPANDING, getStatus(app));
    service.onHandleIntent(intent("LOAD", "mix"));
    // The LOAD on that instance is expected to end cancelled as well.
    assertEquals(CANCELLED_LOADING, getStatus(app));
    // A load cancelled while it reads stays cancelled.
    Playlist.FileTask task = new Playlist.FileTask();
    task.load(new ContextWrapper(app) {
      @Override
      public FileInputStream openFileInput(String name) throws FileNotFoundException {
        // Marks the task cancelled as the file is opened; the assertion requires the finished read
        // not to overwrite that state.
        task.state = Playlist.FileTask.State.CANCELLED;
        return super.openFileInput(name);
      }
    }, "mix");
    assertTrue(task.isCancelled());
  }

  @Test
  public void statusCallsReadStoredStatus() {
    // Nothing stored yet, so the status is UNKNOWN.
    assertEquals(UNKNOWN, getStatus(app));
    for (String e : new String[] {"LOADING true false false", "SAVING false true false",
        "EXPANDING true true true"}) {
      // Each entry gives a stored status name and then the expected isLoading, isSaving and
      // isExpanding; commit writes at once, so getStatus sees it.
      app.getSharedPreferences(A.substring(0, A.length() - 1), 0).edit()
          .putString("STATUS", e.split(" ")[0]).commit();
      assertEquals(e, getStatus(app) + " " + isLoading(app) + " " + isSaving(app) + " "
          + isExpanding(app));
    }
  }
}
