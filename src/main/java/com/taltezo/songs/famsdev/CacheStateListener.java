package com.taltezo.songs.famsdev;

/**
 * Marks a holder of cache states; CacheStateCallback is told of every state change of a map.
 */
public interface CacheStateListener {

    interface CacheStateCallback {
        /**
         * key identifies the map entry whose state changed.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }
}
