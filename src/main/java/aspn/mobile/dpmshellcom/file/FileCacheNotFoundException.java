/*
 * Checked exception thrown by the factory's get when no cache is registered under the name.
 */
package aspn.mobile.dpmshellcom.file;

public class FileCacheNotFoundException extends Exception {
	public FileCacheNotFoundException(String message) {
		super(message);
	}
}
