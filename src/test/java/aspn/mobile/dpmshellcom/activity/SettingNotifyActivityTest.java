/*
 * Checks that the four notification check boxes keep their state across activity instances. Clicks
 * are made on one SettingNotifyActivity, then a second one is built and its boxes are read back in
 * SWITCHES order.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.widget.CheckBox;

import aspn.mobile.dpmshellcom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingNotifyActivityTest {

	private static final int[] SWITCHES = { R.id.checkBox_ac_push, R.id.checkBox_ac_preview, R.id.checkBox_ac_sound,
			R.id.checkBox_ac_shock };

	private static boolean[] shown(Activity a) {
		boolean[] on = new boolean[SWITCHES.length];
		for (int i = 0; i < on.length; i++) on[i] = ((CheckBox) a.findViewById(SWITCHES[i])).isChecked();
		return on;
	}

	@Test
	public void switchesAreStoredAndShownAgain() {
		Activity a = Robolectric.buildActivity(SettingNotifyActivity.class).setup().get();
		a.findViewById(R.id.checkBox_ac_push).performClick();
		a.findViewById(R.id.checkBox_ac_sound).performClick();
		a.findViewById(R.id.checkBox_ac_shock).performClick();
		// The shock box is clicked twice and ends unchecked. With preview untouched, the expected
		// true, false, true, false shows each box starts unchecked and the stored value follows
		// the last toggle.
		a.findViewById(R.id.checkBox_ac_shock).performClick();

		a = Robolectric.buildActivity(SettingNotifyActivity.class).setup().get();
		assertArrayEquals(new boolean[] { true, false, true, false }, shown(a));
	}
}
