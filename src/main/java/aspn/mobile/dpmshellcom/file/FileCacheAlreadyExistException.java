/*
 * Checked exception thrown when a cache name is already registered with the factory.
 */
package aspn.mobile.dpmshellcom.file;

public class FileCacheAlreadyExistException extends Exception {
	private static final long serialVersionUID = -5442524317287106156L;

	public FileCacheAlreadyExistException(String message) {
		super(message);
	}
}
