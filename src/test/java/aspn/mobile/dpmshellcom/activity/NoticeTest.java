/*
 * Checks the notice screens against the backend. After login, the main screen starts a pop-up for
 * a new notice. The overflow menu opens a list that loads notices from the server or, when the
 * server refuses, from the local copy. Both tests first wait for the pop-up intent, because the
 * check that starts it also stores the notices locally. Robolectric's WebView loads nothing, so
 * pages are checked by the last URL handed to it.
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
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;
import aspn.mobile.dpmshellcom.db.service.NoticeDb;
import aspn.mobile.dpmshellcom.property.Globals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Notices: the pop-up of a new notice after login, and the list from the overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {

	@Test
	public void newNoticePopsUpAfterLoginUntilClosed() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		Intent popUp = popUp(main);
		assertEquals(NoticeActivity.class.getName(), popUp.getComponent().getClassName());

		// only notice 2 is in its date window; closing it marks it read
		NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, popUp).setup().get();
		// The pop-up's web view must have been given notice 2's page.
		assertTrue(shadowOf((WebView) notice.findViewById(R.id.noticeWebView)).getLastLoadedUrl().endsWith("/page/notice/2"));
		notice.findViewById(R.id.closeNoticeButton).performClick();
		assertTrue(notice.isFinishing());
		ArrayList<NoticeDbBean> unread = new ArrayList<NoticeDbBean>();
		// queryNewNoticeResult fills the list with unread new notices, so closing the pop-up must
		// leave it empty.
		new NoticeDb(main).queryNewNoticeResult(unread);
		assertEquals(0, unread.size());
	}

	@Test
	public void listOpensEachPageAndFallsBackToTheStoredNotices() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		popUp(main); // the new-notice check has stored the notices
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_notice));
		Intent list = shadowOf(main).getNextStartedActivity();
		// The same intent is built twice, and each build runs its own load of the list.
		ExpandableListAdapter fromServer = showList(list);
		assertEquals(2, fromServer.getGroupCount());
		assertEquals("메신저 서버 점검 안내", title(fromServer, 0));
		// Expanding notice 1's child builds a web view that points at notice 2's page, so children
		// come in the same order as the group titles.
		WebView page = (WebView) fromServer.getChildView(1, 0, true, null, null).findViewById(R.id.setWebView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/page/notice/2"));

		// a refused answer shows the stored notices
		Globals.getInstance().userKey = "expired";
		// With the refused key, the list still has two groups, now read from the stored rows.
		ExpandableListAdapter stored = showList(list);
		assertEquals(2, stored.getGroupCount());
		assertEquals("사내 메신저 새 버전 배포", title(stored, 1));
	}

	private Intent popUp(final MainActivity main) throws Exception {
		final Intent[] next = new Intent[1];
		// The result of waitFor is ignored, so this returns null if nothing was started in time.
		TestSupport.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
		return next[0];
	}

	private ExpandableListAdapter showList(Intent intent) throws Exception {
		final ExpandableListView view = (ExpandableListView) Robolectric.buildActivity(SettingNoticeActivity.class, intent)
				.setup().get().findViewById(R.id.listExpandable);
		// The adapter is set only once loading ends, which happens off the main thread.
		TestSupport.waitFor(() -> view.getExpandableListAdapter() != null);
		return view.getExpandableListAdapter();
	}

	private String title(ExpandableListAdapter adapter, int group) {
		// The group view is built straight from the adapter with no parent, enough to read its
		// title.
		return ((TextView) adapter.getGroupView(group, false, null, null)
				.findViewById(R.id.setItemTitle)).getText().toString();
	}
}
