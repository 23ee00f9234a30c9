/*
 * Exercises the main directory screen against a live backend and the app's local database: the
 * four tabs, the bookmark star, user groups, and multi-selection that leads to a chat or to a
 * group. Each screen test starts logged in through TestSupport, switches tabs with clicks and
 * reads lists through texts and row, which lay a list out at full size because Robolectric does
 * not do that on its own. Network work runs on worker threads, so results are awaited by polling
 * toasts, the local database, or the server's JSON through server, serverUser and serverGroup.
 * Tests that change the backend undo those changes in finally blocks. The last tests check the
 * adapters and database queries on their own.
 */
package aspn.mobile.dpmshellcom.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.controller.ActivityController;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.HttpUtils;
import aspn.mobile.dpmshellcom.view.adapter.GanadaAdapter;
import aspn.mobile.dpmshellcom.view.adapter.TeamAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Main screen: the four tabs, the star, groups, selection to chat or to groups. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void tabsListTheDirectoryAndOpenChatAndDetail() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		ExpandableListView team = (ExpandableListView) main.findViewById(R.id.list_team);
		// Only the first three departments are expanded, so texts returns each department title
		// followed by its members, in row order.
		for (int i = 0; i < 3; i++) team.expandGroup(i);
		assertEquals(Arrays.asList("경영지원팀", "최유진", "정대현", "개발팀", "김민수", "이지영", "박성호", "영업팀", "강수민", "윤혜진"),
				texts(team, R.id.txt_team, R.id.txt_Name));
		// the swiped row's buttons check the number or mail they use
		tap(row(team, R.id.txt_Name, "정대현").findViewById(R.id.ib_child_sellphone));
		assertEquals(main.getString(R.string.no_phone), TestSupport.toast());
		// A tap on a member row starts the detail screen, with that member's id as the "userId"
		// extra.
		row(team, R.id.txt_Name, "이지영").findViewById(R.id.rl_child).performClick();
		assertEquals("leejy", started(main, DetailActivity.class).getStringExtra("userId"));

		tab(main, R.id.btn_tab_ganada);
		ListView ganada = (ListView) main.findViewById(R.id.list_ganada);
		assertEquals(7, texts(ganada, R.id.txt_Name).size());
		tap(row(ganada, R.id.txt_Name, "정대현").findViewById(R.id.ib_child_email));
		assertEquals(main.getString(R.string.no_email), TestSupport.toast());
		((EditText) main.findViewById(R.id.et_danada_find)).setText("이");
		assertEquals(Arrays.asList("이지영"), texts(ganada, R.id.txt_Name));

		tab(main, R.id.btn_tab_group);
		assertEquals(Arrays.asList("모바일 프로젝트", "점심 모임"), texts((ViewGroup) main.findViewById(R.id.list_Tag), R.id.txt_team));

		tab(main, R.id.btn_tab_favorite);
		ViewGroup grid = (ViewGroup) main.findViewById(R.id.listFavorite);
		assertEquals(Arrays.asList("이지영", "최유진"), texts(grid, R.id.txt_ItemNamme));
		assertEquals(View.GONE, main.findViewById(R.id.wrap_empty).getVisibility());
		// action_chk turns on selection mode. Ticking a favourite's chat button selects that
		// colleague, and action_chat then starts a chat with their messenger ids under
		// "USER_ID_LIST".
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chk));
		tap(row(grid, R.id.txt_ItemNamme, "최유진").findViewById(R.id.img_chartbtn));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
		assertEquals(Arrays.asList("choiyj@localhost"), started(main, ChatActivity.class).getSerializableExtra("USER_ID_LIST"));
	}

	@Test
	public void starAddsAndRemovesAFavourite() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		try {
			// Stars and then unstars the same colleague. Each round waits for the local row to
			// reach "Y" or "N", then checks the server and the favourite count: 3 after starring,
			// 2 after unstarring.
			for (String yn : new String[] { "Y", "N" }) {
				tab(main, R.id.btn_tab_team);
				ExpandableListView team = (ExpandableListView) main.findViewById(R.id.list_team);
				team.expandGroup(1);
				row(team, R.id.txt_Name, "박성호").findViewById(R.id.img_frav).performClick();
				assertTrue(TestSupport.waitFor(() -> yn.equals(new UserDb(main).get("parksh").getBookmarkYn())));
				assertEquals(yn, serverUser("parksh").get("bookmarkYn").getAsString());
				tab(main, R.id.btn_tab_favorite);
				assertEquals("Y".equals(yn) ? 3 : 2, texts((ViewGroup) main.findViewById(R.id.listFavorite), R.id.txt_ItemNamme).size());
			}
		} finally {
			// Removes the bookmark even when an assertion failed halfway, so the next run starts
			// from the same favourites.
			new ActivityController("kimms", Globals.getInstance().userKey, main).deleteBookmark("parksh", "C01");
		}
	}

	@Test
	public void groupsAreMadeFilledRenamedEmptiedAndDeleted() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		// names of this run only, so that runs on a shared backend do not meet
		final String name = "테스트 & " + System.nanoTime() % 100000, renamed = "새 이름" + name.substring(3);
		try {
			// In selection mode with nobody ticked, action_group answers with the group toast.
			main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chk));
			main.onOptionsItemSelected(new RoboMenuItem(R.id.action_group));
			assertEquals(main.getString(R.string.group), TestSupport.toast());

			tab(main, R.id.btn_tab_group);
			// On the group tab, the same item asks for a new group's name. answer types it,
			// confirms, and waits for the success toast.
			main.onOptionsItemSelected(new RoboMenuItem(R.id.action_group));
			answer(main, name, R.string.add_group_success);
			ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.list_Tag);
			settled(groups, Arrays.asList("모바일 프로젝트", "점심 모임", name));
			// The group number comes from the server. Membership is stored as text holding such
			// numbers, so later checks look for it with contains.
			String no = serverGroup(name).get("userGrpNo").getAsString();

			tab(main, R.id.btn_tab_ganada);
			main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chk));
			ListView ganada = (ListView) main.findViewById(R.id.list_ganada);
			row(ganada, R.id.txt_Name, "최유진").findViewById(R.id.chk_char).performClick();
			row(ganada, R.id.txt_Name, "정대현").findViewById(R.id.chk_char).performClick();
			// Both ticked colleagues get the number in their server-side userGrpNo. The screen
			// then clears the ticks, which the wait below relies on.
			chooseGroup(main, name, R.string.group_add_success);
			assertTrue(serverUser("choiyj").get("userGrpNo").getAsString().contains(no));
			assertTrue(serverUser("jungdh").get("userGrpNo").getAsString().contains(no));
			assertTrue(TestSupport.waitFor(() -> !((CheckBox) row(ganada, R.id.txt_Name, "정대현").findViewById(R.id.chk_char)).isChecked()));
			row(ganada, R.id.txt_Name, "정대현").findViewById(R.id.chk_char).performClick();
			// Adding a colleague who is already a member is refused with the invalid-data toast.
			chooseGroup(main, name, R.string.group_invalid_data);

			// the next full sync agrees with what the screen stored
			new ConfigUtils(main).setUpDate("");
			started(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
			assertTrue(new UserDb(main).get("jungdh").getUserGrpNo().contains(no));

			tab(main, R.id.btn_tab_group);
			ExpandableListView tags = (ExpandableListView) main.findViewById(R.id.list_Tag);
			// The update button on the group's header asks for a new name. The server must keep
			// the same group number under it.
			row(tags, R.id.txt_team, name).findViewById(R.id.btn_group_update).performClick();
			answer(main, renamed, R.string.revise_group_success);
			assertTrue(TestSupport.waitFor(() -> texts(tags, R.id.txt_team).contains(renamed)));
			assertEquals(no, serverGroup(renamed).get("userGrpNo").getAsString());

			tags.expandGroup(texts(tags, R.id.txt_team).indexOf(renamed));
			// The member's delete button asks for confirmation only, so answer gets no text.
			// Server and local data must both drop the number while the messenger id stays.
			row(tags, R.id.txt_Name, "정대현").findViewById(R.id.ib_tag_child_dele).performClick();
			answer(main, null, R.string.group_dele_success);
			assertTrue(TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
			assertFalse(serverUser("jungdh").get("userGrpNo").getAsString().contains(no));
			assertFalse(new UserDb(main).get("jungdh").getUserGrpNo().contains(no));
			assertEquals("jungdh@localhost", new UserDb(main).get("jungdh").getMessengerId());
			ArrayList<String> shown = texts(tags, R.id.txt_team, R.id.txt_Name);
			// After the delete, the renamed group's header is followed only by its remaining
			// member, up to the end of the list.
			assertEquals(Arrays.asList(renamed, "최유진"), shown.subList(shown.indexOf(renamed), shown.size()));

			row(tags, R.id.txt_team, renamed).findViewById(R.id.btn_group_delete).performClick();
			// Cleared before confirming, so the loop below waits only for this deletion's toast:
			// up to 1000 polls of 20 ms each.
			ShadowToast.reset();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < 1000 && TestSupport.toast() == null; i++) Thread.sleep(20);
			// the worker is done and its message not yet handled: the adapter has not changed under
			// the list (its next layout would throw)
			assertEquals(tags.getAdapter().getCount(), tags.getCount());
			assertEquals(main.getString(R.string.delete_group_success), TestSupport.toast());
			settled(tags, Arrays.asList("모바일 프로젝트", "점심 모임"));
			assertNull(serverGroup(renamed));
		} finally {
			// leaves the server as it was when a step failed
			for (String left : new String[] { name, renamed }) {
				JsonObject g = serverGroup(left);
				if (g != null) new HttpUtils().deleteRequest(Const.Url.baseUrl() + "user/kimms/group/"
						+ g.get("userGrpNo").getAsString() + "?userId=kimms&userKey=" + Globals.getInstance().userKey);
			}
		}
	}

	@Test
	public void withoutGroupsOrFavouritesTheChecksAndEmptyViewsShow() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("leejy")).setup().get();
		tab(main, R.id.btn_tab_ganada);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_chk));
		row((ViewGroup) main.findViewById(R.id.list_ganada), R.id.txt_Name, "김민수").findViewById(R.id.chk_char).performClick();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_group));
		assertEquals(main.getString(R.string.no_group), TestSupport.toast());

		tab(main, R.id.btn_tab_group);
		assertEquals(View.VISIBLE, main.findViewById(R.id.wrap_empty).getVisibility());
		tab(main, R.id.btn_tab_favorite);
		assertEquals(View.VISIBLE, main.findViewById(R.id.wrap_empty).getVisibility());
	}

	@Test
	public void uncheckingAColleagueDropsTheCompanyIdPairedWithIt() {
		// A bare activity gives the adapters a context and nothing else.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<UserDbBean> users = new ArrayList<UserDbBean>();
		for (String idCompany : new String[] { "kimms/C01", "leejy/C02", "parksh/C01" }) {
			UserDbBean u = new UserDbBean();
			u.setUserId(idCompany.split("/")[0]);
			u.setCompanyId(idCompany.split("/")[1]);
			u.setPhoneNo("");
			users.add(u);
		}
		ArrayList<String> ids = new ArrayList<String>(), companies = new ArrayList<String>();
		Handler h = new Handler(Looper.getMainLooper());
		try {
			// check_Chart is a static field read by the adapters. It is reset to 0 in finally so
			// other tests see it unchanged.
			GanadaAdapter.check_Chart = 1;
			GanadaAdapter ganada = new GanadaAdapter(a, ids, companies, users, null, h);
			// Ticks rows 0, 1 and 2, then unticks row 2. Only row 2's C01 may be removed, so row
			// 0's C01 and row 1's C02 stay.
			for (int i : new int[] { 0, 1, 2, 2 }) ganada.getView(i, null, null).findViewById(R.id.chk_char).performClick();
			assertEquals(Arrays.asList("C01", "C02"), companies);

			ids.clear();
			companies.clear();
			DeptDbBean dev = new DeptDbBean(), sales = new DeptDbBean();
			dev.setUserList(new ArrayList<UserDbBean>(users.subList(0, 2)));
			sales.setUserList(new ArrayList<UserDbBean>(users.subList(2, 3)));
			TeamAdapter.check_Chart = 1;
			// Same check through the team adapter: department 0 holds the first two users,
			// department 1 the third.
			TeamAdapter team = new TeamAdapter(a, new ArrayList<DeptDbBean>(Arrays.asList(dev, sales)), ids, companies, null, h);
			for (int[] c : new int[][] { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 1, 0 } })
				team.getChildView(c[0], c[1], false, null, null).findViewById(R.id.chk_char).performClick();
			assertEquals(Arrays.asList("C01", "C02"), companies);
			// the second department checked and unchecked as a whole
			for (int k = 0; k < 2; k++) team.getGroupView(1, false, null, null).findViewById(R.id.chk_group_char).performClick();
			assertEquals(Arrays.asList("C01", "C02"), companies);
		} finally {
			GanadaAdapter.check_Chart = TeamAdapter.check_Chart = 0;
		}
	}

	@Test
	public void teamListPutsEachColleagueInTheirOwnDepartment() {
		Application app = RuntimeEnvironment.getApplication();
		DeptDbBean dept = new DeptDbBean();
		dept.setDeptId("D1");
		new DeptDb(app).insertDept(new ArrayList<DeptDbBean>(Arrays.asList(dept)));
		for (String id : new String[] { "u1", "u2" }) new UserDb(app).insOrUpd(user(id, "D1", ""));
		// the list may already hold beans: the query appends
		ArrayList<DeptDbBean> teams = new ArrayList<DeptDbBean>(Arrays.asList(new DeptDbBean()));
		teams.get(0).setUserList(new ArrayList<UserDbBean>());
		new DeptDb(app).queryTeamList(teams, "u0");
		assertEquals(0, teams.get(0).getUserList().size());
		assertEquals(2, teams.get(1).getUserList().size());
	}

	@Test
	public void groupThreeIsNotGroupThirteen() {
		Application app = RuntimeEnvironment.getApplication();
		GroupDb groups = new GroupDb(app);
		// The user belongs to group "13" only, so group "3" must list nobody even though its
		// number is part of "13".
		for (String no : new String[] { "3", "13" }) {
			GroupDbBean group = new GroupDbBean();
			group.setUserGrpNo(no);
			groups.insertGroup(group);
		}
		new UserDb(app).insOrUpd(user("u1", "D1", "13"));
		ArrayList<GroupDbBean> list = new ArrayList<GroupDbBean>();
		groups.queryGroupList(list);
		assertEquals(0, list.get(0).getUserList().size());
		assertEquals(1, list.get(1).getUserList().size());
		// Adding to group 3 appends its number after a comma, giving "13,3".
		groups.updateGroup(new ArrayList<String>(Arrays.asList("u1")), "3");
		assertEquals("13,3", new UserDb(app).get("u1").getUserGrpNo());
	}

	private static UserDbBean user(String id, String deptId, String groups) {
		UserDbBean user = new UserDbBean();
		user.setUserId(id);
		user.setDeptId(deptId);
		user.setUserGrpNo(groups);
		return user;
	}

	/** Picks the named group in the "add to groups" dialog of action_group, confirms, waits for the toast. */
	private static void chooseGroup(MainActivity main, String name, int toast) throws Exception {
		// Cleared so that confirm only matches the toast this choice produces.
		ShadowToast.reset();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_group));
		confirm(pick(name), main.getString(toast));
	}

	/** Ticks the named group in the latest group list dialog. */
	static AlertDialog pick(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is a ListView. Rows are built straight from its adapter, so a click on
		// a row's checkbox works without laying the list out.
		ListView list = (ListView) shadowOf(dialog).getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((GroupDbBean) list.getAdapter().getItem(i)).getUserGrpNm())) row.findViewById(R.id.cb_dialog_grp).performClick();
		}
		return dialog;
	}

	/** Types text (if any) into the latest dialog, confirms it and waits for the toast. */
	private static void answer(Activity a, String text, int toast) throws Exception {
		ShadowToast.reset();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null text skips typing, for dialogs that only ask for confirmation.
		if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
		confirm(dialog, a.getString(toast));
	}

	static void confirm(AlertDialog dialog, final String toast) throws Exception {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor polls the latest toast. assertTrue fails the test if it never matches.
		assertTrue(TestSupport.waitFor(() -> toast.equals(TestSupport.toast())));
	}

	/** Waits until the list shows these groups (the worker thread tells it after its toast). */
	private static void settled(final ViewGroup list, final List<String> groups) throws Exception {
		// waitFor's result is ignored, so the assertEquals that follows reports the actual list
		// when it never settled.
		TestSupport.waitFor(() -> groups.equals(texts(list, R.id.txt_team)));
		assertEquals(groups, texts(list, R.id.txt_team));
	}

		private static void tab(MainActivity main, int id) {
		tap(main.findViewById(id));
	}

	static void tap(View v) {
		v.performClick();
		// Idling runs whatever the click posted to the main thread before the caller reads the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity of that class the screen started (the new-notice pop-up may come first). */
	static Intent started(final Activity a, final Class<?> c) throws Exception {
		final Intent[] found = new Intent[1];
		// Started intents of other classes are taken and dropped while polling, so a new-notice
		// pop-up in between does not block the wait.
		assertTrue(TestSupport.waitFor(() -> {
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null && c.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	/** Lays the list out at full length and returns the texts of the given views, row by row. */
	static ArrayList<String> texts(ViewGroup list, int... ids) {
		shadowOf(Looper.getMainLooper()).idle();
		// A fixed 480 by 4000 layout makes every row a child view, since only laid-out rows exist
		// as children to read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		ArrayList<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : ids) {
				TextView t = (TextView) list.getChildAt(i).findViewById(id);
				if (t != null) texts.add(t.getText().toString());
			}
		}
		return texts;
	}

	static View row(ViewGroup list, int id, String text) {
		// Called only for its layout, so that the children below are current.
		texts(list, id);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(id);
			if (t != null && text.equals(t.getText().toString())) return list.getChildAt(i);
		}
		// Thrown as an AssertionError so a missing row fails like any assertion.
		throw new AssertionError("no row " + text);
	}

	static JsonObject serverUser(String id) throws Exception {
		// Looks the user up by userId in the userArray answer. Returns null when the user is
		// absent.
		return find(server("user?search=&updDt=").getAsJsonArray("userArray"), "userId", id);
	}

	private static JsonObject serverGroup(String name) throws Exception {
		return find(server("user/kimms/group").getAsJsonArray("userGrpArray"), "userGrpNm", name);
	}

	private static JsonObject find(Iterable<JsonElement> list, String key, String value) {
		// The first element whose key matches wins, and null means no match. Every element must
		// have the key, or get returns null and the read throws.
		for (JsonElement e : list) if (value.equals(e.getAsJsonObject().get(key).getAsString())) return e.getAsJsonObject();
		return null;
	}

	/** What the backend holds now, as the viewer sees it. */
	private static JsonObject server(String path) throws Exception {
		Globals g = Globals.getInstance();
		// Adds the current session's id and key, joined with & when the path already has a query
		// and with ? otherwise.
		URL url = new URL(Const.Url.baseUrl() + path + (path.contains("?") ? "&" : "?") + "userId=" + g.userId + "&userKey=" + g.userKey);
		try (Reader in = new InputStreamReader(url.openStream(), "UTF-8")) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}
}
