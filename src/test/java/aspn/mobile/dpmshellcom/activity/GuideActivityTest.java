/*
 * Switches the guide on through ConfigUtils, then logs in and starts the app so the splash routes
 * to GuideActivity. It swipes through the pages, ticks the checkbox and taps the final button.
 * Finally it checks that the setting is now off and that MainActivity is started next.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide the start shows while it is switched on: swiping through its pages and "don't show again". */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

	@Test
	public void lastPageOpensMainAndDontShowAgainSwitchesTheGuideOff() throws Exception {
		ConfigUtils cu = new ConfigUtils(RuntimeEnvironment.getApplication());
		cu.setGuide(true);
		Intent next = TestSupport.start("kimms");
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		ViewFlipper flipper = (ViewFlipper) guide.findViewById(R.id.guideFlipper);
		View button = guide.findViewById(R.id.btnGoNextStep);
		// Each swipe moves 200px to the left; after three swipes the flipper shows child 2, and
		// only then is the button visible.
		swipe(flipper, 300, 100);
		assertEquals(View.INVISIBLE, button.getVisibility());
		swipe(flipper, 300, 100);
		swipe(flipper, 300, 100);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, button.getVisibility());

		guide.findViewById(R.id.chkNotRepeatGuide).performClick();
		button.performClick();
		assertFalse(cu.getGuide());
		assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	private void swipe(View v, float fromX, float toX) {
		// Only DOWN and UP are sent, at the same height, so the swipe is carried entirely by the
		// horizontal distance between them.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
