/*
 * Drives the settings help screen end to end under Robolectric. A logged-in user clicks the help
 * row, and the intent that click started is replayed into SettingHelpActivity. The FAQ list it
 * fills from the server is then checked. The user key is then replaced so the server refuses, and
 * the same intent must still show three entries, so the first fetch has to have stored them.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.property.Globals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Help (FAQ) from the settings screen: stored when fetched, the stored list shown when the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class SettingHelpActivityTest {

	@Test
	public void faqIsShownStoredAndShownAgainFromTheTable() throws Exception {
		TestSupport.login("kimms", TestSupport.PASSWORD);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.rl_set_help).performClick();
		Intent help = shadowOf(setting).getNextStartedActivity();

		// The first pass has a valid key, so the list comes from the server. Group index 2's child
		// is a WebView whose last loaded URL must end with the page path for FAQ 3.
		ExpandableListAdapter fromServer = showList(help);
		assertEquals(3, fromServer.getGroupCount());
		assertEquals("비밀번호를 잊었어요.", ((TextView) fromServer.getGroupView(0, false, null, null).findViewById(R.id.setItemTitle)).getText().toString());
		WebView page = (WebView) fromServer.getChildView(2, 0, true, null, null).findViewById(R.id.setWebView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/faq/3"));

		Globals.getInstance().userKey = "expired";
		ExpandableListAdapter stored = showList(help);
		assertEquals(3, stored.getGroupCount());
		assertEquals("대화방에서 나가려면?", ((TextView) stored.getGroupView(2, false, null, null).findViewById(R.id.setItemTitle)).getText().toString());
	}

	/**
	 * Builds a fresh activity for the intent and polls until the adapter is set, because the list
	 * is filled after an asynchronous fetch. The caller then renders group and child views with no
	 * parent.
	 */
	private ExpandableListAdapter showList(Intent intent) throws Exception {
		final ExpandableListView view = (ExpandableListView) Robolectric.buildActivity(SettingHelpActivity.class, intent)
				.setup().get().findViewById(R.id.listExpandable);
		TestSupport.waitFor(() -> view.getExpandableListAdapter() != null);
		return view.getExpandableListAdapter();
	}
}
