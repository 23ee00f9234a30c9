/*
 * Covers the start screen's device check and the init-data download chain in
 * SplashActivityController. The first test logs in with a device the server reports lost, then
 * expects the database deleted, the user key cleared, no next screen, and the app finishing when
 * the dialog's negative button is pressed. The second test points the API at a port with nothing
 * listening and expects the Handler to get a message with what 0.
 */
package aspn.mobile.dpmshellcom.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start's device check: a device reported lost (yoonhj's) is wiped and the app closes; and its
 * download chain, which ends also when a download fails.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityControllerTest {

	@Test
	public void lostDeviceIsWipedAndClosed() throws Exception {
		TestSupport.login("yoonhj", TestSupport.PASSWORD);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		// time for a download running alongside to finish, if one did
		final long end = System.currentTimeMillis() + 3000;
		// The result is ignored; this is only a three-second pause.
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.alt_loss_device_title), shadowOf(dialog).getTitle().toString());
		// The wipe deletes the app database file itself.
		assertFalse(splash.getDatabasePath(DbHelper.DB_NAME).exists());
		assertNull(Globals.getInstance().userKey);
		assertNull(shadowOf(splash).peekNextStartedActivity());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Finishing happens through the main looper, so the looper is drained before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
	}

	/** A download that fails ends the chain with what 0 instead of leaving the start waiting. */
	@Test
	public void failedDownloadStillCompletes() throws Exception {
		TestSupport.login("kimms", TestSupport.PASSWORD);
		Globals.getInstance().apiPrefix = "http://127.0.0.1:1"; // nothing listens there
		// -1 means no message has arrived yet.
		final int[] done = { -1 };
		Context app = RuntimeEnvironment.getApplication();
		RequestQueue queue = Volley.newRequestQueue(app);
		new SplashActivityController(app, queue).requestInitData("", new Handler(msg -> {
			done[0] = msg.what;
			return true;
		}));
		assertTrue(TestSupport.waitFor(() -> done[0] != -1));
		// Stops the queue's threads so they do not outlive the test.
		queue.stop();
		assertEquals(0, done[0]);
	}
}
