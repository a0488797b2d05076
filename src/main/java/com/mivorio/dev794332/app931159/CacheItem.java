package com.mivorio.dev794332.app931159;

/**
 * AudioCacheService's entry for one track, keyed by the track's uri: where the download stands, the autoplay
 * mark, the cached file's name (see AudioCacheService.getPath) and the saved play position in ms.
 */
public class CacheItem {
    public enum CacheStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * A new entry is NONE, with position 0 and no file name.
     */
    public CacheStatus status = CacheStatus.NONE;
    public boolean autoplay;
    public String fileName;
    public int position;
}
