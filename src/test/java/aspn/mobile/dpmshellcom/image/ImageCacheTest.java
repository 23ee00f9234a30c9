/*
 * Checks the two-level image cache: memory holds only one bitmap, so an image pushed out of memory
 * must still come back, at its own size, from the file cache behind it.
 */
package aspn.mobile.dpmshellcom.image;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import aspn.mobile.dpmshellcom.file.FileCacheFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
	@Test
	public void answersFromFileCacheAfterMemoryDropsTheImage() throws Exception {
		// The file cache named IMAGE_CACHE_TEST must be created in FileCacheFactory before
		// createTwoLevelCache refers to it by that name.
		FileCacheFactory.initialize(RuntimeEnvironment.getApplication());
		FileCacheFactory.getInstance().create("IMAGE_CACHE_TEST", 1024);
		// 메모리에는 한 장만 남는다.
		ImageCache cache = ImageCacheFactory.getInstance().createTwoLevelCache("IMAGE_CACHE_TEST", 1);
		cache.addBitmap("http://localhost/a.png", Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888));
		// Adding b evicts a from memory, so getting a must come from disk; the different sizes
		// (3x5 and 7x2) show which bitmap came back.
		cache.addBitmap("http://localhost/b.png", Bitmap.createBitmap(7, 2, Bitmap.Config.ARGB_8888));

		Bitmap a = cache.getBitmap("http://localhost/a.png");
		assertEquals(3, a.getWidth());
		assertEquals(5, a.getHeight());
	}
}
