/*
 * Plain holder for one cache entry's state: whether it is cached, its file name and a Status, with
 * a shared default instance for entries that have none.
 */
package com.ixnerio.ikikardesh;

/**
 * A snapshot of one audio cache entry.
 */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * Every empty() call returns this same instance, so writing its public fields changes what all
     * callers see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The file is downloaded and flagged available.
     */
    public boolean cached;
    /**
     * Bare name of the entry's file in the cache directory; null when it has none.
     */
    public String filename;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return EMPTY;
    }
}
