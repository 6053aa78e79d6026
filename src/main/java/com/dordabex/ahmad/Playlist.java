package com.dordabex.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist. Its tracks are kept as four arrays of the same length, as the string-array
 * resources give them: the file, title, description and type name of each track.
 */
public class Playlist {
  String id;
  String name;
  String properties;
  String metadata;
  String settings;
  int flags;
  String[] files;
  String[] titles;
  String[] descriptions;
  String[] types;

  private Playlist() {
  }

  /** Takes the playlist that the task has loaded. The context is not used. */
  Playlist(FileTask loaded, Context context) {
    Playlist source = loaded.playlist;
    id = source.id;
    name = source.name;
    properties = source.properties;
    metadata = source.metadata;
    settings = source.settings;
    flags = source.flags;
    files = source.files;
    titles = source.titles;
    descriptions = source.descriptions;
    types = source.types;
  }

  /**
   * Loads a playlist from, or saves one to, a JSON file among the app's files. The file holds
   * the time it was saved, which a load puts in timestamp.
   */
  static class FileTask {
    enum State { NOT_STARTED, RUNNING, FINISHED, FAILED, CANCELLED }

    private static final AtomicReferenceFieldUpdater<FileTask, State> STATE =
        AtomicReferenceFieldUpdater.newUpdater(FileTask.class, State.class, "state");

    /**
     * Another thread may set CANCELLED at any time. A load changes the state only by
     * compareAndSet, so it never overwrites CANCELLED. A save is not cancelled: it always writes.
     */
    volatile State state = State.NOT_STARTED;
    /** When the file was saved, in milliseconds since the epoch. */
    long timestamp;
    private Playlist playlist;

    FileTask() {
    }

    FileTask(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }

    /** Throws FileNotFoundException where there is no such file. Does nothing once cancelled. */
    void load(Context context, String name) throws IOException {
      if (!STATE.compareAndSet(this, State.NOT_STARTED, State.RUNNING)) {
        return;
      }
      try {
        InputStream in = context.openFileInput(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          byte[] buffer = new byte[4096];
          for (int count; (count = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, count);
          }
        } finally {
          in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        JSONArray tracks = json.getJSONArray("tracks");
        Playlist read = new Playlist();
        read.id = json.optString("id", null);
        read.name = json.optString("name", null);
        read.properties = json.optString("properties", null);
        read.metadata = json.optString("metadata", null);
        read.settings = json.optString("settings", null);
        read.flags = json.getInt("flags");
        read.files = new String[tracks.length()];
        read.titles = new String[tracks.length()];
        read.descriptions = new String[tracks.length()];
        read.types = new String[tracks.length()];
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          read.files[i] = track.getString("file");
          read.titles[i] = track.getString("title");
          read.descriptions[i] = track.getString("description");
          read.types[i] = track.getString("type");
        }
        playlist = read;
        timestamp = json.getLong("timestamp");
        STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
      } catch (JSONException e) {
        STATE.compareAndSet(this, State.RUNNING, State.FAILED);
        throw new IOException(e);
      } catch (IOException e) {
        STATE.compareAndSet(this, State.RUNNING, State.FAILED);
        throw e;
      }
    }

    void save(Context context, String name) throws IOException {
      state = State.RUNNING;
      try {
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < playlist.files.length; i++) {
          tracks.put(new JSONObject()
              .put("file", playlist.files[i])
              .put("title", playlist.titles[i])
              .put("description", playlist.descriptions[i])
              .put("type", playlist.types[i]));
        }
        timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject()
            .put("timestamp", timestamp)
            .put("id", playlist.id)
            .put("name", playlist.name)
            .put("properties", playlist.properties)
            .put("metadata", playlist.metadata)
            .put("settings", playlist.settings)
            .put("flags", playlist.flags)
            .put("tracks", tracks);
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        state = State.FINISHED;
      } catch (JSONException e) {
        state = State.FAILED;
        throw new IOException(e);
      } catch (IOException e) {
        state = State.FAILED;
        throw e;
      }
    }
  }

  /** Builds a playlist with the given id and name from the tracks added to it. */
  static class Expander {
    enum State { NOT_STARTED, RUNNING, FINISHED, CANCELLED }

    private static final AtomicReferenceFieldUpdater<Expander, State> STATE =
        AtomicReferenceFieldUpdater.newUpdater(Expander.class, State.class, "state");

    /** cancel() may set CANCELLED from another thread; build() never overwrites it. */
    volatile State state = State.NOT_STARTED;
    String properties;
    String metadata;
    String settings;
    int flags;
    private final String id;
    private final String name;
    private String[] files;
    private String[] titles;
    private String[] descriptions;
    private String[] types;

    Expander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    Expander addTracks(String[] files, String[] titles, String[] descriptions,
        String[] trackTypeNames) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.types = trackTypeNames;
      return this;
    }

    /** Returns null where the four arrays differ in length, or once cancelled. */
    Playlist build() {
      if (!STATE.compareAndSet(this, State.NOT_STARTED, State.RUNNING)) {
        return null;
      }
      Playlist built = null;
      if (titles.length == files.length && descriptions.length == files.length &&
          types.length == files.length) {
        built = new Playlist();
        built.id = id;
        built.name = name;
        built.properties = properties;
        built.metadata = metadata;
        built.settings = settings;
        built.flags = flags;
        built.files = files;
        built.titles = titles;
        built.descriptions = descriptions;
        built.types = types;
      }
      return STATE.compareAndSet(this, State.RUNNING, State.FINISHED) ? built : null;
    }

    void cancel() {
      state = State.CANCELLED;
    }

    boolean isCancelled() {
      return state == State.CANCELLED;
    }
  }
}
