package app.diagnostics;

import android.util.LruCache;

import app.webserver.RecyclingBitmapDrawable;

/**
 * For use with BitmapCache
 */

public final class BitmapLruCache extends LruCache<String, RecyclingBitmapDrawable> {

	// 1/8th of available memory
	public BitmapLruCache(int cacheSize) {
		super(cacheSize);
		
	}

	@Override
	public final int sizeOf(String key, RecyclingBitmapDrawable value) {
		// The cache size will be measured in kilobytes rather than
        // number of items.
    	int bitmapByteCount = value.getBitmap().getByteCount();

    	// Integer division, so bitmaps under 1024 bytes weigh 0. A 1920x1080 ARGB_8888 bitmap is
    	// 8,294,400 bytes, or 8100 KB.
    	return bitmapByteCount / 1024;
	}

	@Override
	public final void entryRemoved(boolean evicted, String key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue) {
		super.entryRemoved(evicted, key, oldValue, newValue);

		// Runs for every removal, eviction or replacement, undoing the count taken in
		// BitmapCache.put.
		synchronized (oldValue) {
			oldValue.cacheRefCount--;
		}
		
		oldValue.recycleIfUnused();
	}

}
