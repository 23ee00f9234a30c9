/*
 * Keeps one process-wide LRU cache of VCards under caller-chosen string keys; get returns null on
 * a miss.
 */
package aspn.mobile.dpmshellcom.xmpp;

import android.support.v4.util.LruCache;
import android.util.Log;

import org.jivesoftware.smackx.packet.VCard;

public class VCardCache {

	private final String TAG = VCardCache.class.getSimpleName();
	/**
	 * 16 * 1024 * 1024 = 16,777,216, compared with the summed XML lengths; a put beyond it evicts
	 * the least recently used cards.
	 */
	private final int CACHE_MAX_SIZE = 1024 * 1024 * 16;

	private static VCardCache instance;

	private LruCache<String, VCard> cache;
	
	private VCardCache() {
		// Sized by the characters of each card's XML (avatar included), not by the entry count.
		cache = new LruCache<String, VCard>(CACHE_MAX_SIZE) {
			@Override
			protected int sizeOf(String key, VCard vcard) {
				return vcard.toXML().length();
			}
		};
	}
	public static VCardCache getInstance() {
		if(instance == null) instance = new VCardCache();
		return instance;
	}
	
	public VCard get(String key) {
		return cache.get(key);
	}

	public void put(String key, VCard vcard) {
		Log.d(TAG, "Caching: " + key);
		cache.put(key, vcard);
	}

}
