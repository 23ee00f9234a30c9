/*
 * Queries HelloCompanyProvider through a ContentResolver as another app would. After signing in as
 * choiyj, it checks a directory lookup by userId and the single stored login row.
 */
package aspn.mobile.dpmshellcom.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import aspn.mobile.dpmshellcom.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelloCompanyProviderTest {

	@Test
	public void otherAppsReadTheDirectoryAndTheLogin() throws Exception {
		TestSupport.start("choiyj");
		ContentResolver other = RuntimeEnvironment.getApplication().getContentResolver();

		Cursor c = other.query(HelloCompanyProvider.USER_URI, new String[] { "name", "deptNm" }, "userId=?",
				new String[] { "leejy" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("이지영", c.getString(0));
		assertEquals("개발팀", c.getString(1));
		c.close();

		c = other.query(HelloCompanyProvider.CERT_URI, null, null, null, null);
		// There is exactly one login row, the one TestSupport.start stored, and its userKey must
		// not be empty.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("choiyj", c.getString(c.getColumnIndex("userId")));
		assertEquals("최유진", c.getString(c.getColumnIndex("name")));
		assertTrue(c.getString(c.getColumnIndex("userKey")).length() > 0);
		c.close();
	}
}
