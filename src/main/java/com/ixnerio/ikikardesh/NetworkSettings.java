/*
 * Fixed answers for network checks: every method returns true, so code guarded by them always
 * proceeds.
 */
package com.ixnerio.ikikardesh;

/**
 * The app's network settings. It has no settings screen, so downloading, keeping downloaded files
 * and starting queued downloads are all allowed.
 */
public class NetworkSettings {

    /**
     * Downloads and deletes of cached files may run.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Downloaded files are kept in the cache.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued downloads start on their own.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
