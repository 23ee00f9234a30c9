/*
 * Keeps files in one directory, each named after the MD5 of its key, and tracks their total size
 * and order of use in memory. The constructor rebuilds that index from the files already on disk,
 * oldest first. Every put writes or moves the file in, adds its size, then evicts from the least
 * recently used end until the total fits. All state changes are synchronized on the instance.
 */
package aspn.mobile.dpmshellcom.file;

import aspn.mobile.dpmshellcom.utils.SecurityUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 디렉터리 하나에 키별로 파일을 저장하는 FileCache.
 * 전체 크기가 maxKBSize 를 넘으면 가장 오래 쓰지 않은 파일부터 지운다.
 */
public class FileCacheImpl implements FileCache {
	private File cacheDir;
	private long maxBytes;
	private long size = 0;
	// 파일이름 -> 파일, 최근에 쓴 순서
	private LinkedHashMap<String, File> files = new LinkedHashMap<String, File>(16, 0.75f, true);

	public FileCacheImpl(File cacheDir, int maxKBSize) {
		this.cacheDir = cacheDir;
		// Multiplying by 1024L keeps the result a long: 3,000,000 KB is 3,072,000,000 bytes,
		// beyond the int range.
		this.maxBytes = maxKBSize * 1024L;
		cacheDir.mkdirs();

		// 이전에 저장된 파일을 오래된 순서로 다시 읽는다.
		File[] list = cacheDir.listFiles();
		// Sorting by modification time, oldest first, makes files from an earlier run the first
		// candidates for eviction.
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (File file : list) {
			files.put(file.getName(), file);
			size += file.length();
		}
	}

	private String fileName(String key) {
		return SecurityUtil.getMD5Hash(key);
	}

	@Override
	public void put(String key, InputStream input) throws IOException {
		put(key, ByteProviderUtil.create(input));
	}

	@Override
	public synchronized void put(String key, ByteProvider byteProvider) throws IOException {
		// The temp file is created in the cache directory itself, so the later rename stays on one
		// file system.
		File tmp = File.createTempFile("tmp", null, cacheDir);
		OutputStream out = new FileOutputStream(tmp);
		try {
			byteProvider.writeTo(out);
		} finally {
			out.close();
		}
		put(key, tmp, true);
	}

	@Override
	public synchronized void put(String key, File file, boolean doMove) throws IOException {
		// Removing the old entry first subtracts its size, so replacing a key never counts both
		// files.
		remove(key);
		File target = new File(cacheDir, fileName(key));
		// Falls back to copying when moving is not asked for or the rename fails. After a copy,
		// the source is deleted only when moving was asked for.
		if (!doMove || !file.renameTo(target)) {
			OutputStream out = new FileOutputStream(target);
			try {
				IOUtils.copy(file, out);
			} finally {
				out.close();
			}
			if (doMove) {
				file.delete();
			}
		}
		files.put(target.getName(), target);
		size += target.length();

		// 크기를 넘으면 가장 오래 쓰지 않은 파일부터 지운다.
		Iterator<Map.Entry<String, File>> it = files.entrySet().iterator();
		// The new file is last in order, so it is evicted last, but a single file larger than
		// maxBytes empties the whole cache, itself included. Example: with maxBytes 100 KB holding
		// 40 KB and 40 KB, adding 30 KB gives 110 KB, so the older 40 KB file is deleted and 70 KB
		// remain.
		while (size > maxBytes && it.hasNext()) {
			File old = it.next().getValue();
			size -= old.length();
			old.delete();
			it.remove();
		}
	}

	@Override
	public synchronized FileEntry get(String key) {
		// A hit counts as use and moves the file to the recent end.
		File file = files.get(fileName(key));
		return file == null ? null : new FileEntry(file);
	}

	@Override
	public synchronized void remove(String key) {
		File file = files.remove(fileName(key));
		if (file != null) {
			size -= file.length();
			file.delete();
		}
	}

	@Override
	public synchronized void clear() {
		for (File file : files.values()) {
			file.delete();
		}
		files.clear();
		size = 0;
	}
}
