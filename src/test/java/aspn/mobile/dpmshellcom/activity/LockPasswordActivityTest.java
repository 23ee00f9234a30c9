/*
 * Drives the four-digit lock screen through Robolectric from its two entry points: opened from the
 * settings switch to set or remove a code, and started by the splash screen to check the stored
 * code at launch. The helpers fill the four single-character boxes and read the hint label, so
 * each assertion checks what the screen shows right after a full code is entered. The settings
 * test seeds the shared Globals singleton directly. The start-up tests log in through TestSupport
 * and store the code with ConfigUtils before the splash is set up, because the splash reads it
 * while starting.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockPasswordActivityTest {

	/**
	 * Puts one character of code in each box, in order. The code must have at least four
	 * characters, or substring throws.
	 */
	private static void type(Activity lock, String code) {
		int[] boxes = { R.id.edtPassword1, R.id.edtPassword2, R.id.edtPassword3, R.id.edtPassword4 };
		for (int i = 0; i < 4; i++) ((EditText) lock.findViewById(boxes[i])).setText(code.substring(i, i + 1));
	}

	private static String hint(Activity lock) {
		return ((TextView) lock.findViewById(R.id.lblPasswordHint)).getText().toString();
	}

	/** Taps the lock switch on the settings screen and returns the lock screen it opens. */
	private static Activity openLock(ActivityController<SettingActivity> settings) {
		// The click flips the switch. The intent that started is taken from the settings shadow
		// and built into a live lock activity, so the test runs both screens itself.
		settings.get().findViewById(R.id.checkBox_set_pwd).performClick();
		return Robolectric.buildActivity(LockPasswordActivity.class, shadowOf(settings.get()).getNextStartedActivity())
				.setup().get();
	}

	@Test
	public void setFromSettingsWithConfirmThenRemove() {
		// Clearing the singleton and setting only an id and key gives the settings screen a
		// session without a login round trip.
		Globals g = Globals.getInstance();
		g.clear();
		g.userId = "kimms";
		g.userKey = "key";
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
		CheckBox lockSwitch = (CheckBox) settings.get().findViewById(R.id.checkBox_set_pwd);
		ConfigUtils cu = new ConfigUtils(settings.get());

		Activity lock = openLock(settings);
		// The first entry asks for confirmation and a different second entry gets the mismatch
		// hint. The test then expects a new pair to start, and two equal entries save the code and
		// finish the screen.
		type(lock, "1234");
		assertEquals(lock.getString(R.string.set_pwd_confirm_input), hint(lock));
		type(lock, "5678");
		assertEquals(lock.getString(R.string.set_pwd_miss_match), hint(lock));
		type(lock, "4321");
		type(lock, "4321");
		assertTrue(lock.isFinishing());
		assertEquals("4321", cu.getPwd());
		// Pausing and resuming makes the settings screen read the stored state again, so the
		// switch shows the saved code.
		settings.pause().resume();
		assertTrue(lockSwitch.isChecked());

		// With a code stored, the switch opens the screen to remove it. A wrong entry keeps the
		// screen open, and the stored code entered once finishes it and leaves an empty stored
		// code.
		lock = openLock(settings);
		type(lock, "1234");
		assertEquals(lock.getString(R.string.set_pwd_miss_match), hint(lock));
		assertFalse(lock.isFinishing());
		type(lock, "4321");
		assertTrue(lock.isFinishing());
		settings.pause().resume();
		assertFalse(lockSwitch.isChecked());
		assertEquals("", cu.getPwd());
	}

	@Test
	public void checkAtStartLetsInOnlyOnTheRightCode() throws Exception {
		TestSupport.login("choiyj", TestSupport.PASSWORD);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
		ConfigUtils cu = new ConfigUtils(RuntimeEnvironment.getApplication());
		// Set before setup so the splash finds an active code while starting and asks for the lock
		// screen.
		cu.setPwd("2580");
		cu.setPwdFlag(true);
		splash.setup();
		Intent asked = shadowOf(splash.get()).getNextStartedActivity();
		Activity lock = Robolectric.buildActivity(LockPasswordActivity.class, asked).setup().get();
		// The -1 default makes a missing mode extra fail this check rather than pass as 0.
		assertEquals(0, asked.getIntExtra(LockPasswordActivity.KEY_MODE, -1));

		type(lock, "0000");
		assertEquals(lock.getString(R.string.set_pwd_miss_match), hint(lock));
		assertFalse(lock.isFinishing());
		type(lock, "2580");
		assertTrue(lock.isFinishing());

		// back on the splash as Android does it: the result arrives, then the splash resumes
		splash.pause();
		// The result is handed over between pause and resume, the order Android uses. The splash
		// then starts the main screen later, so the next intent is polled for.
		shadowOf(splash.get()).receiveResult(asked, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
		splash.resume();
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void backFromTheCheckAtStartClosesTheApp() throws Exception {
		TestSupport.login("choiyj", TestSupport.PASSWORD);
		ConfigUtils cu = new ConfigUtils(RuntimeEnvironment.getApplication());
		cu.setPwd("2580");
		cu.setPwdFlag(true);
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent asked = shadowOf(splash.get()).getNextStartedActivity();
		Activity lock = Robolectric.buildActivity(LockPasswordActivity.class, asked).setup().get();
		// Back on the check at start sets a result that makes the splash finish once it receives
		// it.
		lock.onBackPressed();
		shadowOf(splash.get()).receiveResult(asked, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
		assertTrue(splash.get().isFinishing());
	}
}
