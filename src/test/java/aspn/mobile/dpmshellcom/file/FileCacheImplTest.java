/*
 * Checks that FileCacheImpl, built on a directory with a bound of 2, keeps at most 2 * 1024 bytes
 * on disk and evicts the least recently used entry when a put goes over that bound.
 */
package aspn.mobile.dpmshellcom.file;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCacheImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsToSizeBoundDroppingLeastRecentlyUsed() throws Exception {
		File dir = tmp.newFolder("cache");
		FileCacheImpl cache = new FileCacheImpl(dir, 2);
		byte[] oneKB = new byte[1024];
		cache.put("a", new ByteArrayInputStream(oneKB));
		cache.put("b", new ByteArrayInputStream(oneKB));
		// Reading a makes b the least recently used, so adding c must drop b and keep a.
		cache.get("a");
		cache.put("c", new ByteArrayInputStream(oneKB));

		assertNotNull(cache.get("a"));
		assertNull(cache.get("b"));
		assertNotNull(cache.get("c"));
		long total = 0;
		for (File file : dir.listFiles()) {
			total += file.length();
		}
		assertTrue(total <= 2 * 1024);
	}
}
