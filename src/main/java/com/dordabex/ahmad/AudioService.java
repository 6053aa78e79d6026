package com.dordabex.ahmad;

/** The player side: keeps the playlist that the PlaylistManager hands it last. */
public class AudioService {
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
