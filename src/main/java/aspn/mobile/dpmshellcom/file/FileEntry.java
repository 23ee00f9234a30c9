/*
 * Wraps the cached file that FileCacheImpl.get returns and gives callers its File.
 */
package aspn.mobile.dpmshellcom.file;

import java.io.File;

/**
 * FileCache.get 이 돌려주는 캐시 항목 (저장된 파일).
 */
public class FileEntry {
	private File file;

	public FileEntry(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
