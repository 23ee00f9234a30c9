/*
 * Process-wide registry that builds each image cache once per name and hands it back later by that
 * name.
 */
package aspn.mobile.dpmshellcom.image;

import aspn.mobile.dpmshellcom.file.FileCacheFactory;
import aspn.mobile.dpmshellcom.file.FileCacheNotFoundException;

import java.util.HashMap;

public class ImageCacheFactory {
	private static ImageCacheFactory instance = new ImageCacheFactory();

	private HashMap<String, ImageCache> cacheMap = new HashMap<String, ImageCache>();

	private ImageCacheFactory() {
	}

	public static ImageCacheFactory getInstance() {
		return instance;
	}

	/**
	 * 메모리 캐시(imageMaxCount 개) 아래에 같은 이름의 파일캐시를 두는 캐시를 만든다.
	 * 파일캐시는 FileCacheFactory 로 먼저 만들어야 한다.
	 */
	public ImageCache createTwoLevelCache(String cacheName, int imageMaxCount)
			throws ImageCacheAlreadyExistException, FileCacheNotFoundException {
		// Locking the map makes the check and the put one step, so two threads cannot register the
		// same name.
		synchronized (cacheMap) {
			if (cacheMap.containsKey(cacheName)) {
				throw new ImageCacheAlreadyExistException(String.format("ImageCache[%s] aleady exists!!!", cacheName));
			}
			// If the file cache lookup throws, nothing is put, so the same name can be tried again
			// later.
			ImageCache cache = new ImageCache(FileCacheFactory.getInstance().get(cacheName), imageMaxCount);
			cacheMap.put(cacheName, cache);
			return cache;
		}
	}

	public ImageCache getCache(String cacheName) throws ImageCacheNotFoundException {
		synchronized (cacheMap) {
			ImageCache cache = cacheMap.get(cacheName);
			// A missing name throws instead of returning null, so callers must create the cache
			// before asking for it.
			if (cache == null) {
				throw new ImageCacheNotFoundException(String.format("ImageCache[%s] not found!!", cacheName));
			}
			return cache;
		}
	}
}
