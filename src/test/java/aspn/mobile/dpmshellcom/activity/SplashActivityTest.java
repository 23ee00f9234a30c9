/*
 * Covers what the splash screen decides at start. With no login it opens LoginActivity. A stored
 * login syncs the directory from the backend, then opens MainActivity and starts MsgService. The
 * guide flag sends it to GuideActivity, and being offline or a failed sync still opens
 * MainActivity from the local tables. Tests share the Globals singleton and the app databases, so
 * several clear Globals or log in first. TestSupport.call reaches the backend directly, for
 * example to change a profile without going through the app.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.login.LoginActivity;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void freshInstallOpensLogin() {
		// Clearing the singleton drops any login left by an earlier test, so the splash behaves as
		// on a fresh install.
		Globals.getInstance().clear();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** The splash and the login screen each stop their request queue's threads when they close. */
	@Test
	public void closedScreensLeaveNoQueueThreads() throws Exception {
		Globals.getInstance().clear();
		// Dispatcher threads are counted first because other tests may have left queues running.
		// The check is only that the two screens add none once destroyed.
		final int before = queueThreads();
		Robolectric.buildActivity(SplashActivity.class).setup().destroy();
		Robolectric.buildActivity(LoginActivity.class).setup().destroy();
		// Queue threads stop asynchronously, so the count is polled rather than read once.
		assertTrue(TestSupport.waitFor(() -> queueThreads() <= before));
	}

	/**
	 * Walks every thread in the JVM and counts live Volley NetworkDispatcher and CacheDispatcher
	 * threads.
	 */
	private static int queueThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)) n++;
		return n;
	}

	@Test
	public void loggedInSyncsTheDirectoryThenOpensMainAndMsgService() throws Exception {
		Intent next = TestSupport.start("kimms");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The default of 0 is returned when the extra is missing, so a missing PAGE_NO fails here
		// as well as a wrong one.
		assertEquals(1, next.getIntExtra("PAGE_NO", 0));
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Flattens teams to "name: ids;" so the synced team order and member order are both
		// checked in one comparison.
		ArrayList<DeptDbBean> teams = new ArrayList<DeptDbBean>();
		new DeptDb(app).queryTeamList(teams, "kimms");
		StringBuilder s = new StringBuilder();
		for (DeptDbBean d : teams) {
			s.append(d.getDeptNm()).append(':');
			for (UserDbBean u : d.getUserList()) s.append(' ').append(u.getUserId());
			s.append(';');
		}
		assertEquals("경영지원팀: choiyj jungdh;개발팀: kimms leejy parksh;영업팀: kangsm yoonhj;", s.toString());
		// Same flattening for user groups and their members.
		ArrayList<GroupDbBean> groups = new ArrayList<GroupDbBean>();
		new GroupDb(app).queryGroupList(groups);
		s.setLength(0);
		for (GroupDbBean grp : groups) {
			s.append(grp.getUserGrpNm()).append(':');
			for (UserDbBean u : grp.getUserList()) s.append(' ').append(u.getUserId());
			s.append(';');
		}
		assertEquals("모바일 프로젝트: leejy parksh;점심 모임: kangsm;", s.toString());
		// the viewer's own row hands its messenger id on to MsgService
		assertEquals("kimms@localhost", new UserDb(app).get("kimms").getMessengerId());
		assertEquals("kimms@localhost", Globals.getInstance().messengerId);
	}

	@Test
	public void fieldsLeftOutOfAColleagueAreStoredEmpty() {
		// Stores a bean with only id and name set. Reading it back shows that fields never set
		// come back as empty strings.
		UserDbBean user = new UserDbBean();
		user.setUserId("u1");
		user.setName("김민수");
		new UserDb(RuntimeEnvironment.getApplication()).insOrUpd(user);
		UserDbBean stored = new UserDb(RuntimeEnvironment.getApplication()).get("u1");
		assertEquals("김민수", stored.getName());
		assertEquals("", stored.getFaxNo());
		assertEquals("", stored.getMemo());
	}

	@Test
	public void guideOnOpensTheGuide() throws Exception {
		// The guide flag is set in ConfigUtils before start, so the splash routes to the guide
		// instead of main.
		new ConfigUtils(RuntimeEnvironment.getApplication()).setGuide(true);
		assertEquals(GuideActivity.class.getName(), TestSupport.start("leejy").getComponent().getClassName());
	}

	/** Offline the stored directory is shown; a change made before that start comes with the next online one. */
	@Test
	public void offlineOpensMainWithWhatIsStored() throws Exception {
		TestSupport.start("leejy");
		Application app = RuntimeEnvironment.getApplication();
		// Waiting over a second gives the profile change below a later update time than the sync
		// that just ran.
		Thread.sleep(1100); // the backend's times are in seconds
		// Logs in straight at the backend as another user to get a key for changing that user's
		// keyword behind the app.
		String key = TestSupport.call("GET", "cert?userId=kangsm&password=" + TestSupport.PASSWORD).get("userKey").getAsString();
		String keyword = new UserDb(app).get("kangsm").getKeyword();
		TestSupport.call("PUT", "user/kangsm/profile?userKey=" + key + "&keyword=" + URLEncoder.encode("오프라인 전", "UTF-8"));
		// The finally block puts the original keyword back, so later tests see the seeded profile.
		try {
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
			NetworkInfo online = cm.getActiveNetworkInfo();
			// A null active network is what makes the splash see no connection.
			shadowOf(cm).setActiveNetworkInfo(null);
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent next = shadowOf(splash).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(app.getString(R.string.isNetwork),
					((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg)).getText().toString());
			assertEquals("leejy@localhost", new UserDb(app).get("leejy").getMessengerId());
			// Offline, no sync runs, so the stored keyword is still the one from before the
			// change.
			assertEquals(keyword, new UserDb(app).get("kangsm").getKeyword());

			shadowOf(cm).setActiveNetworkInfo(online);
			final SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// Online, the splash syncs before starting its next screen, so once that screen exists
			// the sync has finished and the changed keyword is stored.
			TestSupport.waitFor(() -> shadowOf(again).getNextStartedActivity() != null);
			assertEquals("오프라인 전", new UserDb(app).get("kangsm").getKeyword());
		} finally {
			TestSupport.call("PUT", "user/kangsm/profile?userKey=" + key + "&keyword=" + URLEncoder.encode(keyword, "UTF-8"));
		}
	}

	/** A start whose sync fails opens the stored data as offline and keeps the last sync time. */
	@Test
	public void failedSyncOpensMainKeepingTheLastSync() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.login("leejy", TestSupport.PASSWORD);
		CertDb certDb = new CertDb(app);
		CertDbBean cert = certDb.get();
		cert.setApiPort("1"); // nothing listens there
		// Writing the cert back points the app's API calls at a port with no server, so the sync
		// fails.
		certDb.set(cert);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// The sync time is still empty, showing the failed sync recorded none.
		assertEquals("", new ConfigUtils(app).getUpDate());
	}
}
