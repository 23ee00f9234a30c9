/*
 * Shows one chat image full screen with pinch zoom and lets the user save it to the gallery.
 * onCreate reads the sender id and image URI from the launching intent, prepares a shared image
 * cache, and titles the action bar with the sender's name before showing the image. A cached
 * bitmap is shown at once. Otherwise a Volley request downloads it, and ImageDownloadListener
 * shows and caches it while ImageDownloadFailListener replaces it with a failure label. The save
 * menu item saves whatever bitmap the ImageView holds at that moment.
 */
package aspn.mobile.dpmshellcom.activity.messenger;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.file.FileCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.file.FileCacheFactory;
import aspn.mobile.dpmshellcom.file.FileCacheNotFoundException;
import aspn.mobile.dpmshellcom.image.ImageCache;
import aspn.mobile.dpmshellcom.image.ImageCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.image.ImageCacheFactory;
import aspn.mobile.dpmshellcom.image.ImageCacheNotFoundException;
import aspn.mobile.dpmshellcom.utils.PictureUtil;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullImageActivity extends AspnActionBarActivity implements
		MenuItem.OnMenuItemClickListener {
	private static final String TAG = FullImageActivity.class.getSimpleName();
	/**
	 * Shown while the image loads; it is dismissed by the cached branch or by either download
	 * listener.
	 */
	private ProgressDialog dialog = null;

	private String userId;
	/**
	 * Serves both as the cache key and as the base of the download URL.
	 */
	private String mBitmapUri;
	private ImageView mImageView;
	private MenuItem actionSave;
	private ImageCache imageCache = null;
	/**
	 * Holds the attacher created once a bitmap is on screen, whether it came from the cache or
	 * from the download.
	 */
	private PhotoViewAttacher mAttacher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);
		ctx = this;

		// The order matters: setActionBar needs userId and setFullImageDisplay needs imageCache,
		// and setInit sets both.
		setInit();
		setActionBar();
		setFullImageDisplay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.full_image, menu);
		// The menu is normally built after onCreate, so actionSave can still be null when a cached
		// image is shown; both display paths check for that.
		this.actionSave = menu.findItem(R.id.action_download);
		this.actionSave.setOnMenuItemClickListener(this);
		this.actionSave.setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	private void setInit() {
		Intent intent = getIntent();
		this.userId = intent.getStringExtra("sendUser");
		this.mBitmapUri = intent.getStringExtra("bitmapUri");
		Log.d(TAG, "userId : " + userId);
		Log.d(TAG, "mBitmapUri : " + mBitmapUri);

		// If the file cache step throws, createTwoLevelCache is skipped, and getCache below picks
		// up whatever cache an earlier screen already created.
		try {
			FileCacheFactory.initialize(ctx);
			FileCacheFactory.getInstance().create("THUMB_CACHE" /* 캐시이름 */,
					1048576);
			ImageCacheFactory.getInstance().createTwoLevelCache(
					"THUMB_CACHE" /* 캐시이름 */, 10);
		} catch (ImageCacheAlreadyExistException e) {
			Log.w(TAG,
					"이전에 이미 생성한 캐시이므로 이전에 생성된 캐시를 그대로 사용한다. 이경우 이전 캐시내용이 clear하지 않았을 경우 캐싱된 내용이 표시 될 수 있다.",
					e);
		} catch (FileCacheNotFoundException e) {
			Log.w(TAG, "파일캐시가 초기화 돼지 않음.", e);
		} catch (FileCacheAlreadyExistException e) {
			Log.w(TAG, "파일캐시가 이미 생성됨.", e);
		}
		// This runs whatever the create step did; if no cache is found, imageCache stays null,
		// every display downloads, and nothing is cached.
		try {
			this.imageCache = ImageCacheFactory.getInstance().getCache(
					"THUMB_CACHE");
		} catch (ImageCacheNotFoundException e) {
			Log.w(TAG, "이미지 캐시 초기화 하지 않음 onCreate에 createChache 할것.", e);
		}

	}

	private void setActionBar() {
		ActionBar actionbar = getSupportActionBar();
		UserDb db = new UserDb(ctx);
		actionbar.setTitle(db.get(userId).getName());
	}

	private void setFullImageDisplay() {
		this.dialog = new ProgressDialog(ctx);
		this.dialog.setMessage("이미지를 다운로드 중입니다.");
		this.dialog.setIndeterminate(false);
		this.dialog.setCancelable(true);
		this.dialog.show();

		this.mImageView = (ImageView) findViewById(R.id.fullImage);

		if ((this.mBitmapUri == null) || (this.mBitmapUri.length() <= 0)) {
			return;
		}

		// The lookup uses the bare URI, without the userKey query, so it matches the key the
		// download listener stores under.
		Bitmap bitmap = this.imageCache != null ? this.imageCache.getBitmap(mBitmapUri) : null;

		if (bitmap != null) {
			mImageView.setImageBitmap(bitmap);
			mImageView.setScaleType(ImageView.ScaleType.CENTER);

			// PhotoViewAttacher is going to create its own matrix using the
			// specified ScaleType (CENTER) and work from there
			this.mAttacher = new PhotoViewAttacher(mImageView);
			this.dialog.dismiss();
			if (this.actionSave != null)
				this.actionSave.setVisible(true);
		} else {
			// The screen size is passed as Volley's maximum width and height, so a large photo is
			// decoded scaled down to fit within the display, for example within 1080x1920 pixels.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int height = displaymetrics.heightPixels;
			int width = displaymetrics.widthPixels;

			// userKey goes only into the request URL; the cache key stays mBitmapUri.
			final String imageUrl = this.mBitmapUri + "?userKey=" + g.userKey;
			ImageRequest imageRequest = new ImageRequest(imageUrl,
					new ImageDownloadListener(mBitmapUri, mImageView), width,
					height, Bitmap.Config.ARGB_8888,
					new ImageDownloadFailListener(mImageView));

			mQueue.add(imageRequest);
		}

	}

	/**
	 * Handles a finished download: it displays the bitmap, enables zoom and saving, and stores the
	 * bitmap in the image cache under cacheKey.
	 */
	private class ImageDownloadListener implements Response.Listener<Bitmap> {
		private String cacheKey;
		private ImageView imageView;

		public ImageDownloadListener(String cacheKey, ImageView imageView) {
			this.cacheKey = cacheKey;
			this.imageView = imageView;
		}

		@Override
		public void onResponse(final Bitmap bitmap) {

			// Volley delivers responses on the main thread, so the views can be updated directly
			// here.
			this.imageView.setImageBitmap(bitmap);
			this.imageView.setScaleType(ImageView.ScaleType.CENTER);

			// PhotoViewAttacher is going to create its own matrix using the
			// specified ScaleType (CENTER) and work from there
			FullImageActivity.this.mAttacher = new PhotoViewAttacher(imageView);

			FullImageActivity.this.dialog.dismiss();
			if (FullImageActivity.this.actionSave != null)
				FullImageActivity.this.actionSave.setVisible(true);

			// The cache write runs on a separate thread so the main thread is not held up, and
			// only successful downloads are cached.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (FullImageActivity.this.imageCache != null)
						FullImageActivity.this.imageCache.addBitmap(
								ImageDownloadListener.this.cacheKey, bitmap);
				}
			}).start();
		}

	}

	/**
	 * Handles a failed download by logging it and swapping the image area for the failure label.
	 */
	private class ImageDownloadFailListener implements Response.ErrorListener {

		private ImageView imageView;

		public ImageDownloadFailListener(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG, "Image download fail![" + error.getMessage() + "]");

			((TextView) FullImageActivity.this
					.findViewById(R.id.lblDownloadFail)).setVisibility(View.VISIBLE);
			// Hiding the image leaves only the failure label visible.
			this.imageView.setVisibility(View.GONE);

			FullImageActivity.this.dialog.dismiss();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.action_download:
			// The drawable is null before a download finishes, and instanceof is false for null,
			// so the save does nothing then.
			Drawable drawable = this.mImageView.getDrawable();
			// No image is shown yet while downloading or after a failure
			if (!(drawable instanceof BitmapDrawable))
				break;
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null)
				PictureUtil.savePhotoIntoGallery(ctx, bitmap);
			break;
		}

		// Returning false leaves the menu event to normal processing.
		return false;
	}
}
