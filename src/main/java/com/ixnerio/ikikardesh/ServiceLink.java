/*
 * Declares the callback through which a screen learns a cache item's new status.
 */
package com.ixnerio.ikikardesh;

/**
 * What a screen holds of a service it is bound to.
 */
public interface ServiceLink {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
