/*
 * Keeps one shared in-memory cache of drawables keyed by path, sized to an eighth of the maximum
 * heap in kilobytes to match the kilobyte sizeOf in BitmapLruCache; hitRate reports hits over all
 * lookups.
 */
package app.diagnostics;

import app.webserver.RecyclingBitmapDrawable;

/**
 * An in memory url -> Bitmap cache.
 */

public final class BitmapCache {

	public static BitmapCache instance = new BitmapCache(); 
    public BitmapLruCache cache;

    public BitmapCache() {
    	// 1/8th of available memory (in kb)
    	int size = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

		cache = new BitmapLruCache(size);
    }

    public static void put(String path, RecyclingBitmapDrawable bit) {
    	RecyclingBitmapDrawable existing = instance.cache.get(path);

    	if (existing != null) {
    		// do nothing

    	} else {
    		// A newly cached drawable gains one reference, and entryRemoved in BitmapLruCache
    		// takes it back when the entry leaves the cache.
    		synchronized (bit) {
    			bit.cacheRefCount++;
    		}

        	bit.recycleIfUnused();
    		instance.cache.put(path, bit);
    	}
    }

    public static double hitRate() {
    	return 1D * (double) instance.cache.hitCount() / (double) (instance.cache.hitCount() + instance.cache.missCount());
    }
}
