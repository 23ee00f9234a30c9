package aspn.mobile.dpmshellcom.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stores files under string keys. The put variants differ in where the bytes come from: a stream,
 * a ByteProvider that writes them on demand, or an existing file.
 */
public interface FileCache {
	/**
	 * Put to cache
	 * 
	 * @param key key to save cache file
	 * @param input input stream
	 * @throws IOException when move file failed
	 */
	public void put(String key, InputStream input) throws IOException;

	/**
	 * Put to cache
	 * 
	 * @param key key to save cache file
	 * @param byteProvider byte information provider
	 * @throws IOException when move file failed
	 */
	public void put(String key, ByteProvider byteProvider) throws IOException;

	/**
	 * Put to cache. Do not use file directly after put this method.
	 * 
	 * @param key key to save cache file
	 * @param file file object
	 * @param doMove if it is true, original file is moved to cache. Otherwise, it is copied. (remove original
	 *        file)
	 * @throws IOException when move file failed
	 */
	public void put(String key, File file, boolean doMove) throws IOException;

	/**
	 * Get cache from given key
	 * 
	 * @param key key to save cache
	 * @return file entry if it is exist. otherwise null is returned.
	 */
	public FileEntry get(String key);

	/**
	 * remove cache from given key
	 * 
	 * @param key key to find cache
	 */
	public void remove(String key);

	/**
	 * clear all records
	 */
	public void clear();
}
