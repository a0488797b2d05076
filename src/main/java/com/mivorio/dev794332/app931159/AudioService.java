package com.mivorio.dev794332.app931159;

public class AudioService {
    public enum State { Stopped, Preparing, Playing, Paused }

    // The AudioService issue fills this hook.
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    // The AudioService issue fills this hook.
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
