/*
 * Process-wide registry of named FileCache instances, each backed by a subdirectory of the app's
 * cache directory. initialize must run once with a Context before getInstance, which otherwise
 * throws IllegalStateException. create registers a new cache under an unused name, and get looks
 * one up, both while holding the map's lock.
 */
package aspn.mobile.dpmshellcom.file;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

public class FileCacheFactory {
	private static boolean initialized = false;
	private static FileCacheFactory instance = new FileCacheFactory();

	private File cacheBaseDir;
	private HashMap<String, FileCache> cacheMap = new HashMap<String, FileCache>();

	private FileCacheFactory() {
	}

	public static void initialize(Context ctx) {
		if (!initialized) {
			// The flag is checked twice so that only the first caller sets the base directory.
			// Later calls, even with another Context, change nothing.
			synchronized (instance) {
				if (!initialized) {
					instance.init(ctx);
					initialized = true;
				}
			}
		}
	}

	public static FileCacheFactory getInstance() {
		if (!initialized) {
			throw new IllegalStateException(
			    "Not Initialized!!! You must call FileCacheFactory.initialize() before getInstance()");
		}
		return instance;
	}

	private void init(Context ctx) {
		this.cacheBaseDir = ctx.getCacheDir();
	}

	/**
	 * Names are unique per process. For example, create("img", 1024) makes a cache in the img
	 * subdirectory, and a second create("img", ...) throws instead of replacing it.
	 */
	public FileCache create(final String cacheName, final int maxKBSize) throws FileCacheAlreadyExistException {
		synchronized (cacheMap) {
			FileCache cache = cacheMap.get(cacheName);
			if (cache != null) {
				throw new FileCacheAlreadyExistException(String.format("FileCache[%s] aleady exists!!!", cacheName));
			}

			// The cache directory is the base cache directory plus the cache name as one child
			// path.
			File cacheDir = new File(cacheBaseDir, cacheName);
			FileCache newCache = new FileCacheImpl(cacheDir, maxKBSize);
			cacheMap.put(cacheName, newCache);
			return newCache;
		}
	}

	public FileCache get(String cacheName) throws FileCacheNotFoundException {
		synchronized (cacheMap) {
			FileCache cache = cacheMap.get(cacheName);
			if (cache == null) {
				throw new FileCacheNotFoundException(String.format("FileCache[%s] not found!!", cacheName));
			}
			return cache;
		}
	}

	public boolean has(String cacheName) {
		return cacheMap.containsKey(cacheName);
	}
}
