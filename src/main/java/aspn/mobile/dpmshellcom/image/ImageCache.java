/*
 * Lookups try memory first; a disk hit is decoded and then promoted into memory, and every added
 * bitmap is written to both levels. The constructor is package-private, so code outside this
 * package gets instances from ImageCacheFactory.
 */
package aspn.mobile.dpmshellcom.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import aspn.mobile.dpmshellcom.file.ByteProvider;
import aspn.mobile.dpmshellcom.file.FileCache;
import aspn.mobile.dpmshellcom.file.FileEntry;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 2단계 이미지 캐시: 메모리(최근 이미지 count 개) 다음에 같은 이름의 파일캐시를 찾는다.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";
	private LruCache<String, Bitmap> memoryCache;
	private FileCache fileCache;

	ImageCache(FileCache fileCache, int count) {
		this.fileCache = fileCache;
		// count limits entries, not bytes, because sizeOf is not overridden.
		this.memoryCache = new LruCache<String, Bitmap>(count);
	}

	/**
	 * @return 캐시에 없으면 null
	 */
	public Bitmap getBitmap(String key) {
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			FileEntry entry = fileCache.get(key);
			if (entry != null) {
				bitmap = BitmapFactory.decodeFile(entry.getFile().getAbsolutePath());
				// A file that fails to decode yields null and is not put into memory.
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
			}
		}
		return bitmap;
	}

	public void addBitmap(String key, final Bitmap bitmap) {
		memoryCache.put(key, bitmap);
		try {
			fileCache.put(key, new ByteProvider() {
				@Override
				public void writeTo(OutputStream out) throws IOException {
					// PNG is lossless, so the quality 100 does not change the output. The file is
					// written on the calling thread.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			});
		} catch (IOException e) {
			// On failure the bitmap stays in memory only.
			Log.w(TAG, "파일캐시 저장 실패", e);
		}
	}
}
