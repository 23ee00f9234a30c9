/*
 * Lazily creates one Volley request queue and an ImageLoader over an in-memory bitmap cache, and
 * hands the same loader to every caller.
 */
package aspn.mobile.dpmshellcom.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * NetworkImageView 에서 함께 쓰는 요청큐와 이미지로더.
 */
public class VolleyTool {
	private static VolleyTool instance;
	private ImageLoader mImageLoader;

	private VolleyTool(Context context) {
		// The application context outlives any activity passed in, so the queue does not keep an
		// activity alive.
		RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext());
		mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
			// 메모리에 최근 이미지 100개를 둔다.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so two threads cannot both build an instance; only the first caller's context
	 * is ever used.
	 */
	public static synchronized VolleyTool getInstance(Context context) {
		if (instance == null) {
			instance = new VolleyTool(context);
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
}
