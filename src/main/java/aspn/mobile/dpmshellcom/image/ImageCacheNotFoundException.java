/*
 * Checked exception holding only a message, so every getCache caller must catch or declare it.
 */
package aspn.mobile.dpmshellcom.image;

/**
 * Thrown by ImageCacheFactory.getCache when no cache was created under that name.
 */
public class ImageCacheNotFoundException extends Exception {
	public ImageCacheNotFoundException(String message) {
		super(message);
	}
}
