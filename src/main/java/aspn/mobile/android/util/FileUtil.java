package aspn.mobile.android.util;

import java.io.File;

/**
 * Recursive delete helper.
 */
public class FileUtil {

	/**
	 * Deletes the file or directory with all its contents.
	 * @param dir
	 * @return whether dir itself was deleted
	 */
	public static boolean deleteAll(File dir)
	{
		if (dir.exists()) {
			
			// listFiles returns null for a plain file, so a file skips the loop and is deleted
			// directly.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteAll(file);
					} else {
						file.delete();
					}
				}
			}

			// Failures on child deletions are ignored. This returns false if any child is left
			// behind.
			return dir.delete();
		}
		else {
			// A path that does not exist reports false.
			return false;
		}
	}
}
