/*
 * Runs the colleague detail screen under Robolectric against the live backend. Each test logs in
 * through TestSupport.start and builds MainActivity from the intent the splash started. It then
 * taps a colleague on the alphabetical tab and builds DetailActivity from the intent that tap
 * started. Tests that change server data undo it in finally through the app's controller or
 * HttpUtils, so reruns start from the seeded values. Each change is checked both in the local
 * UserDb and in the backend's JSON via serverUser.
 */
package aspn.mobile.dpmshellcom.activity;

import static aspn.mobile.dpmshellcom.activity.MainActivityTest.pick;
import static aspn.mobile.dpmshellcom.activity.MainActivityTest.row;
import static aspn.mobile.dpmshellcom.activity.MainActivityTest.serverUser;
import static aspn.mobile.dpmshellcom.activity.MainActivityTest.started;
import static aspn.mobile.dpmshellcom.activity.MainActivityTest.tap;
import static aspn.mobile.dpmshellcom.activity.MainActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.HttpUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** Colleague detail, opened from the alphabetical tab as kimms. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	@Test
	public void showsTheColleagueAndSendsCallSmsMailContactAndExport() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		DetailActivity detail = detail(main, "이지영").get();
		// Texts are read as shown, in screen order from the name down to the memo.
		assertEquals(Arrays.asList("이지영", "대리", "개발팀", "디자인, 화면", "Birth 19890721", "화면 설계 담당"),
				Arrays.asList(text(detail, R.id.tv_detail_name), text(detail, R.id.tv_detail_post), text(detail, R.id.tv_detail_group),
						text(detail, R.id.tv_detail_keyword), text(detail, R.id.tv_detail_birthday), text(detail, R.id.et_detail_memo)));
		// the numbers are shown as the device's locale formats them
		assertEquals(Arrays.asList("01022010202", "025550202", "leejy@example.com"), Arrays.asList(text(detail, R.id.btn_detail_mobile).replaceAll("-", ""),
				text(detail, R.id.btn_detail_phone).replaceAll("-", ""), text(detail, R.id.btn_detail_email)));

		// Unlike the button labels above, the intent addresses are compared with their hyphens
		// kept.
		assertEquals(Intent.ACTION_SENDTO + " smsto:010-2201-0202", sent(detail, R.id.ib_detail_message));
		assertEquals(Intent.ACTION_DIAL + " tel:010-2201-0202", sent(detail, R.id.ib_detail_sellphone));
		assertEquals(Intent.ACTION_DIAL + " tel:02-555-0202", sent(detail, R.id.ib_detail_phone));
		assertEquals(Intent.ACTION_SENDTO + " mailto:leejy@example.com", sent(detail, R.id.ib_detail_email));
		// Export's sms_body lists the name, phone, mobile and mail on separate lines, in that
		// order.
		tap(detail.findViewById(R.id.btn_detail_export));
		assertEquals("이지영\n전화 : 02-555-0202\n휴대폰 : 010-2201-0202\n이메일 : leejy@example.com",
				shadowOf(detail).getNextStartedActivity().getStringExtra("sms_body"));

		// Robolectric's shadow resolver records each insert instead of writing real contacts, so
		// the rows saved to contacts can be read back below.
		tap(detail.findViewById(R.id.btn_detail_save));
		assertEquals(detail.getString(R.string.detail_save_toast), TestSupport.toast());
		ArrayList<String> rows = new ArrayList<String>();
		for (ShadowContentResolver.InsertStatement i : shadowOf(detail.getContentResolver()).getInsertStatements()) {
			ContentValues v = i.getContentValues();
			// Inserts to other URIs are skipped; each Data row is rendered as DATA1, a slash, then
			// DATA2.
			if (ContactsContract.Data.CONTENT_URI.equals(i.getUri())) rows.add(v.getAsString(ContactsContract.Data.DATA1) + "/" + v.getAsString(ContactsContract.Data.DATA2));
		}
		// The first row carries the name in DATA2 with DATA1 unset, which is why it reads null.
		// The other rows carry a number or address in DATA1 and a type in DATA2.
		assertEquals(Arrays.asList("null/이지영", "02-555-0202/3", "010-2201-0202/2", "leejy@example.com/2"), rows);

		// no mobile number and no mail
		DetailActivity none = detail(main, "정대현").get();
		tap(none.findViewById(R.id.ib_detail_message));
		assertEquals(none.getString(R.string.no_phone), TestSupport.toast());
		tap(none.findViewById(R.id.ib_detail_email));
		assertEquals(none.getString(R.string.no_email), TestSupport.toast());
		assertEquals(Intent.ACTION_DIAL + " tel:02-555-0102", sent(none, R.id.ib_detail_phone));
	}

	@Test
	public void starAddsAndRemovesTheFavourite() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		try {
			final DetailActivity detail = detail(main, "강수민").get();
			// Two passes press the star: the first adds the favourite (Y) and the second removes
			// it (N). Each pass waits for its success toast before reading the flag locally and on
			// the backend.
			for (final String yn : new String[] { "Y", "N" }) {
				detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_chk));
				final String done = detail.getString("Y".equals(yn) ? R.string.bookmarkYn_add_success : R.string.bookmarkYn_dele_success);
				assertTrue(TestSupport.waitFor(() -> done.equals(TestSupport.toast())));
				assertEquals(yn, new UserDb(detail).get("kangsm").getBookmarkYn());
				assertEquals(yn, serverUser("kangsm").get("bookmarkYn").getAsString());
			}
		} finally {
			// Runs however the loop ended, so a failure midway cannot leave the favourite set for
			// later tests.
			new aspn.mobile.dpmshellcom.controller.ActivityController("kimms", Globals.getInstance().userKey, main).deleteBookmark("kangsm", "C01");
		}
	}

	@Test
	public void memoIsSavedOnDoneAndOnStop() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		try {
			ActivityController<DetailActivity> screen = detail(main, "박성호");
			EditText memo = (EditText) screen.get().findViewById(R.id.et_detail_memo);
			// The first text holds & and =, which would break the query string unless the memo is
			// encoded on its way out. The first pass saves on the keyboard's Done action, the
			// second by pausing and stopping the screen.
			for (final String text : new String[] { "회의록 & 일정=담당", "서버 담당" }) {
				memo.setText(text);
				if (text.equals("회의록 & 일정=담당")) memo.onEditorAction(EditorInfo.IME_ACTION_DONE);
				else screen.pause().stop();
				assertTrue(TestSupport.waitFor(() -> text.equals(new UserDb(main).get("parksh").getMemo())));
				assertEquals(text, serverUser("parksh").get("memo").getAsString());
			}
		} finally {
			// Empties the memo on the backend however the test ended.
			new aspn.mobile.dpmshellcom.controller.ActivityController("kimms", Globals.getInstance().userKey, main).putMemo("parksh", "C01", "");
		}
	}

	@Test
	public void groupsOfTheColleagueAreAddedAndRemoved() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start("kimms")).setup().get();
		try {
			DetailActivity detail = detail(main, "박성호").get();
			EditText memo = (EditText) detail.findViewById(R.id.et_detail_memo);
			// A memo is saved first so the end of the test can show that changing groups leaves it
			// alone.
			memo.setText("점심 담당");
			memo.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertTrue(TestSupport.waitFor(() -> "점심 담당".equals(new UserDb(main).get("parksh").getMemo())));
			final ListView groups = (ListView) detail.findViewById(R.id.lv_datail_group);
			assertEquals(Arrays.asList("모바일 프로젝트"), texts(groups, R.id.tv_detail_grp));
			tap(detail.findViewById(R.id.btn_group_name));
			AlertDialog dialog = pick("점심 모임");
			// the ticked row still shows its tick when it is bound again (scrolled back)
			ListView list = (ListView) shadowOf(dialog).getView();
			// Row 1 is bound afresh with a null convertView, so its tick must come from the
			// adapter's record of choices, not from a reused view.
			assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cb_dialog_grp)).isChecked());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waiting on the row count lets the save finish before the names, the server's group
			// numbers and the memo are compared.
			assertTrue(TestSupport.waitFor(() -> texts(groups, R.id.tv_detail_grp).size() == 2));
			assertEquals(Arrays.asList("모바일 프로젝트", "점심 모임"), texts(groups, R.id.tv_detail_grp));
			assertEquals("1001,1002", serverUser("parksh").get("userGrpNo").getAsString());
			assertEquals("점심 담당", new UserDb(main).get("parksh").getMemo()); // the saved memo stays

			// Removal uses the row's own delete button and its confirmation, then waits until one
			// row is left before checking both sides.
			tap(row(groups, R.id.tv_detail_grp, "점심 모임").findViewById(R.id.btn_detail_grp));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(TestSupport.waitFor(() -> texts(groups, R.id.tv_detail_grp).size() == 1));
			assertEquals("1001", serverUser("parksh").get("userGrpNo").getAsString());
			assertEquals("1001", new UserDb(main).get("parksh").getUserGrpNo());
		} finally {
			new aspn.mobile.dpmshellcom.controller.ActivityController("kimms", Globals.getInstance().userKey, main).putMemo("parksh", "C01", "");
			// The membership is deleted directly only when the backend's string still differs from
			// its starting value, so a passing run sends nothing extra.
			if (!"1001".equals(serverUser("parksh").get("userGrpNo").getAsString()))
				new HttpUtils().deleteRequest(Const.Url.baseUrl() + "user/kimms/group/1002/member/parksh?userKey=" + Globals.getInstance().userKey);
		}
	}

	@Test
	public void withoutALoginTheScreenClosesAndStops() throws Exception {
		// Nothing in this test logs in before the screen is built. The screen finishes during
		// setup and is then driven through pause, stop and destroy, which must not throw.
		ActivityController<DetailActivity> screen = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("userId", "parksh")).setup();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	/** Taps the colleague on the alphabetical tab and opens the detail screen it asks for. */
	private static ActivityController<DetailActivity> detail(MainActivity main, String name) throws Exception {
		tap(main.findViewById(R.id.btn_tab_ganada));
		tap(row((ListView) main.findViewById(R.id.list_ganada), R.id.txt_Name, name).findViewById(R.id.rl_child));
		// The screen is built from the intent started() returns for DetailActivity, so it gets the
		// extras the tap put there.
		return Robolectric.buildActivity(DetailActivity.class, started(main, DetailActivity.class)).setup();
	}

	private static String text(DetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the button and returns the action and address of the intent it started. */
	private static String sent(DetailActivity a, int id) {
		tap(a.findViewById(id));
		Intent i = shadowOf(a).getNextStartedActivity();
		// The data prints as its URI string, so the result reads as the action, a space, then the
		// URI.
		return i.getAction() + " " + i.getData();
	}
}
