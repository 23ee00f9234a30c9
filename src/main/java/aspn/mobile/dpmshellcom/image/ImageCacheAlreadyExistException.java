/*
 * Checked exception holding only a message, so every caller of createTwoLevelCache must catch or
 * declare it.
 */
package aspn.mobile.dpmshellcom.image;

/**
 * Thrown by ImageCacheFactory.createTwoLevelCache when the cache name is already registered.
 */
public class ImageCacheAlreadyExistException extends Exception {
	public ImageCacheAlreadyExistException(String message) {
		super(message);
	}
}
