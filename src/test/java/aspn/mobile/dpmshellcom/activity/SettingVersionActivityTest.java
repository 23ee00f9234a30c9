/*
 * Checks the version screen against the test backend. The current field shows the installed
 * versionName after the ver string, and the latest field is filled asynchronously with the
 * server's release. The second test rewrites the installed PackageInfo before each build, so the
 * screen's comparison sees different installed versions.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Version from the settings screen: the installed one and the newer one the server offers. */
@RunWith(RobolectricTestRunner.class)
public class SettingVersionActivityTest {

	@Test
	public void showsCurrentAndLatestVersion() throws Exception {
		TestSupport.login("kimms", TestSupport.PASSWORD);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.rl_set_version).performClick();
		final SettingVersionActivity version = Robolectric.buildActivity(SettingVersionActivity.class,
				shadowOf(setting).getNextStartedActivity()).setup().get();
		final TextView last = (TextView) version.findViewById(R.id.setDescLast);
		final String ver = version.getString(R.string.ver);

		// The latest field is set only after a network reply, so it is polled. waitFor returns
		// whether the condition came true, which is why it sits inside assertTrue.
		assertTrue(TestSupport.waitFor(() -> (ver + "1.0.1").equals(last.getText().toString())));
		assertEquals(ver + "1.0.0", ((TextView) version.findViewById(R.id.setDescCurrent)).getText().toString());
	}

	/** The server's 1.0.1 is newer than an installed 0.9.10 or 1.0.0-beta. */
	@Test
	public void versionsComparedPartByPart() throws Exception {
		TestSupport.login("kimms", TestSupport.PASSWORD);
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// 0.9.10 has a two-digit last part and 1.0.0-beta a suffix. For both, the server's 1.0.1
		// must still show as latest. The version string is the assertion message, so a failure
		// names the case.
		for (String v : new String[] { "0.9.10", "1.0.0-beta" }) {
			// The shadow's package info is changed before the activity is built, so the new
			// activity reads this versionName.
			installed.versionName = v;
			SettingVersionActivity version = Robolectric.buildActivity(SettingVersionActivity.class).setup().get();
			final TextView last = (TextView) version.findViewById(R.id.setDescLast);
			final String newer = version.getString(R.string.ver) + "1.0.1";
			assertTrue(v, TestSupport.waitFor(() -> newer.equals(last.getText().toString())));
		}
	}
}
