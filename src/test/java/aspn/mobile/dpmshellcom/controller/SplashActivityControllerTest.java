package aspn.mobile.dpmshellcom.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.property.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start's device check: a device reported lost (yoonhj's) is wiped and the app closes. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityControllerTest {

	@Test
	public void lostDeviceIsWipedAndClosed() throws Exception {
		TestSupport.login("yoonhj", TestSupport.PASSWORD);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// time for a download running alongside to finish, if one did
		final long end = System.currentTimeMillis() + 3000;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alt_loss_device_title), shadowOf(dialog).getTitle().toString());
		assertFalse(splash.getDatabasePath(DbHelper.DB_NAME).exists());
		assertNull(Globals.getInstance().userKey);
		assertNull(shadowOf(splash).peekNextStartedActivity());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}
}
