/*
 * Tests the settings screen. Opened from the main screen's menu, its data-download row fills the
 * local user, dept and team tables from the backend, and it refuses when offline or when the
 * server rejects the session. A smaller test seeds Globals directly and checks the guide and
 * location switches against ConfigUtils. rows and wipe open their own database connections through
 * DbHelper, so table counts show what the download wrote and nothing left from the login.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** Logs in, opens the main screen and picks Settings from its menu. */
	private static SettingActivity openSettings(String id) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start(id)).setup().get();
		// The menu click may start a notice pop-up first, so the loop takes intents until the
		// settings one appears.
		shadowOf(main).clickMenuItem(R.id.action_setting);
		Intent i;
		do {
			i = shadowOf(main).getNextStartedActivity(); // skips a new notice popping up
		} while (!i.getComponent().getClassName().equals(SettingActivity.class.getName()));
		return Robolectric.buildActivity(SettingActivity.class, i).setup().get();
	}

		private static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long rows(String table) {
		// A fresh helper connection, closed in finally, counts rows without touching the screen's
		// own connection.
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try {
			return DatabaseUtils.queryNumEntries(db, table);
		} finally {
			db.close();
		}
	}

	private static void wipe() {
		SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Empties the three tables the download fills, so the counts below come from this download
		// alone.
		for (String t : new String[] { "user", "dept", "team" }) db.delete(t, null, null);
		db.close();
	}

	@Test
	public void downloadAllStoresUsersDeptsAndGroups() throws Exception {
		final SettingActivity s = openSettings("kangsm"); // owns no group
		wipe();
		s.findViewById(R.id.rl_set_dataDown).performClick();
		final String done = s.getString(R.string.str_update_success);
		// The latest-toast check comes first, so polling starts only after a toast exists.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && done.equals(TestSupport.toast())));
		// The backend is expected to hold 7 users and 3 departments, and no team rows for a user
		// who owns no group.
		assertEquals(7, rows("user"));
		assertEquals(3, rows("dept"));
		assertEquals(0, rows("team"));
	}

	@Test
	public void downloadOfflineAndFailed() throws Exception {
		final SettingActivity s = openSettings("kimms");
		wipe();
		ConnectivityManager cm = (ConnectivityManager) s.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Without an active network, the click is refused at once with the isNetwork toast, so it
		// is read with no wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		s.findViewById(R.id.rl_set_dataDown).performClick();
		assertEquals(s.getString(R.string.isNetwork), TestSupport.toast());

		shadowOf(cm).setActiveNetworkInfo(online);
		// Network back on, but a key the server refuses makes the download fail and leaves the
		// user table empty.
		Globals.getInstance().userKey = "expired";
		s.findViewById(R.id.rl_set_dataDown).performClick();
		final String fail = s.getString(R.string.str_update_fail);
		assertTrue(TestSupport.waitFor(() -> fail.equals(TestSupport.toast())));
		assertEquals(0, rows("user"));
	}

	@Test
	public void guideAndLocationSwitches() throws Exception {
		Globals g = Globals.getInstance();
		g.clear();
		g.userId = "kimms";
		g.userKey = "key";
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity s = c.get();
		ConfigUtils cu = new ConfigUtils(s);

		s.findViewById(R.id.checkBox_set_guide).performClick();
		assertTrue(cu.getGuide());
		// Pausing and resuming makes the screen read the stored guide flag again, which the
		// checked box must reflect.
		c.pause().resume();
		assertTrue(((CheckBox) s.findViewById(R.id.checkBox_set_guide)).isChecked());

		CheckBox location = (CheckBox) s.findViewById(R.id.checkBox_set_location);
		// Tapping the location switch asks first. The negative button must leave both the switch
		// and the stored setting off.
		location.performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(s.getString(R.string.alert_location_contents), shadowOf(d).getMessage().toString());
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(location.isChecked());
		assertFalse(cu.getLocationService());
	}
}
