package com.mivorio.dev794332.app931159;

/** How AudioService plays a track. Intents carry the ordinal as extra.PLAYER_TYPE, so STREAM (0) comes first. */
public enum PlayerType {
    /**
     * A constant added before STREAM would change the ordinal 0 sent in extra.PLAYER_TYPE.
     */
    STREAM
}
