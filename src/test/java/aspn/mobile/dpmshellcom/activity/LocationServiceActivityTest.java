/*
 * Logs in, opens the settings screen and drives the location switch with Robolectric's shadow
 * LocationManager. With GPS on, a simulated fix must lead to a log line carrying the backend's
 * reply, and switching off must remove every listener. With no provider, switching on only shows a
 * warning toast and registers nothing.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Location sharing, switched on and off on the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceActivityTest {

	@Test
	public void switchOnSendsLocationsAndSwitchOffStops() throws Exception {
		SettingActivity setting = openSettings();
		ShadowLocationManager lm = locations(setting, true);
		toggle(setting);
		// A simulated fix reaches every registered listener, which is how the switch is shown to
		// have registered one.
		lm.simulateLocation(location(37.5665, 126.978));
		// the app logs the backend's answer to each location it sends
		assertTrue(TestSupport.waitFor(() -> ShadowLog.getLogsForTag("LocationService").stream()
				.anyMatch(l -> l.msg.contains("retCd=0"))));

		toggle(setting);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void noProviderOnlyWarns() throws Exception {
		SettingActivity setting = openSettings();
		ShadowLocationManager lm = locations(setting, false);
		toggle(setting);
		assertEquals(setting.getString(R.string.toast_location_service_off), ShadowToast.getTextOfLatestToast());
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}

	private SettingActivity openSettings() throws Exception {
		TestSupport.login("yoonhj", TestSupport.PASSWORD); // the backend stores her location
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private ShadowLocationManager locations(Context ctx, boolean on) {
		ShadowLocationManager lm = shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		// The network provider is always off, so the GPS flag alone decides whether any provider
		// is available.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		return lm;
	}

	/** Taps the switch and confirms its dialog. */
	private void toggle(SettingActivity setting) {
		setting.findViewById(R.id.checkBox_set_location).performClick();
		// Each tap on the switch opens a confirmation dialog, both when switching on and off, and
		// only its positive button applies the change; idle() then runs whatever that posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Location location(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
