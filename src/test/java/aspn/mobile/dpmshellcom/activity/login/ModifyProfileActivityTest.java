/*
 * Runs the profile screen as one backend user: showing and editing the keyword, following a newer
 * server copy, picking and cropping a photo, working without a local row, and logging out.
 * openProfile reaches the screen as a user does, through the main menu and settings. started and
 * asked pull intents from the shadow queues and skip unrelated ones. Keyword changes are undone on
 * the backend in finally blocks. serverProfile reads the backend copy to compare against the
 * UserDb row and Globals.
 */
package aspn.mobile.dpmshellcom.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.MainActivity;
import aspn.mobile.dpmshellcom.activity.SettingActivity;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

import com.google.gson.JsonObject;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile jobs as kangsm, whose profile the backend gets back as it was. */
@RunWith(RobolectricTestRunner.class)
public class ModifyProfileActivityTest {
	private static final String ME = "kangsm";

	/** Logs in, opens Settings from the main menu and the profile from there. */
	private static ModifyProfileActivity openProfile() throws Exception {
		// TestSupport.start returns the intent the splash started, which is replayed into
		// MainActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.start(ME)).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_setting);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, started(SettingActivity.class)).setup().get();
		s.findViewById(R.id.rl_set_profile).performClick();
		return Robolectric.buildActivity(ModifyProfileActivity.class, started(ModifyProfileActivity.class)).setup().get();
	}

	/** The next screen of this class that was started, skipping others (e.g. a new notice popping up). */
	private static Intent started(final Class<?> screen) throws Exception {
		// The one-slot array lets the lambda hand its match out.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> {
			Intent i;
			// Drains the application's started-activity queue. Intents of other classes are thrown
			// away, so later calls will not see them either.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				// The assignment stores the match, and the comparison is true, which ends the
				// wait.
				if (i.getComponent().getClassName().equals(screen.getName())) return (next[0] = i) != null;
			}
			return false;
		});
		// Null if waitFor gave up before a match appeared.
		return next[0];
	}

	/** The next screen started for a result with this action, skipping others. */
	private static Intent asked(Activity a, String action) {
		IntentForResult r;
		// Drains this activity's for-result queue the same way, matching on action. It returns
		// null when nothing matches.
		while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
			if (action.equals(r.intent.getAction())) return r.intent;
		}
		return null;
	}

	private static JsonObject serverProfile(String userKey) throws Exception {
		JsonObject o = TestSupport.call("GET", "user/" + ME + "/profile?userKey=" + userKey);
		// A good reply wraps the profile in userArray. Any other reply is returned whole, so its
		// retCd can be read.
		return o.has("userArray") ? o.getAsJsonArray("userArray").get(0).getAsJsonObject() : o;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

		@Test
	public void profileShownEditedAndPasswordScreen() throws Exception {
		final ModifyProfileActivity p = openProfile();
		final String key = Globals.getInstance().userKey;
		final String keyword = serverProfile(key).get("keyword").getAsString();
		assertEquals("강수민", text(p, R.id.txtName));
		assertEquals("영업팀", text(p, R.id.txtDepartment));
		assertEquals(keyword, text(p, R.id.edtKeyword));
		try {
			EditText edit = (EditText) p.findViewById(R.id.edtKeyword);
			// The first click enables the keyword field. The second click saves and disables it
			// again.
			p.findViewById(R.id.btnModifyKeyword).performClick();
			assertTrue(edit.isEnabled());
			edit.setText("영업, 고객, 해외");
			p.findViewById(R.id.btnModifyKeyword).performClick();
			assertFalse(edit.isEnabled());
			final String saved = p.getString(R.string.toast_set_success);
			// The success toast appears after the server replies, so the test polls for it.
			assertTrue(TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null && saved.equals(TestSupport.toast())));
			assertEquals("영업, 고객, 해외", serverProfile(key).get("keyword").getAsString());
			assertEquals("영업, 고객, 해외", new UserDb(p).get(ME).getKeyword());
		} finally {
			// URLEncoder writes a space as +, so it is replaced with %20 to restore the keyword
			// exactly.
			TestSupport.call("PUT", "user/" + ME + "/profile?userKey=" + key + "&keyword=" + URLEncoder.encode(keyword, "UTF-8").replace("+", "%20"));
		}

		p.findViewById(R.id.btnChangePassword).performClick();
		assertNotNull(started(ChangePasswordActivity.class));
	}

	@Test
	public void profileFollowsANewerServerCopy() throws Exception {
		TestSupport.start(ME);
		UserDb db = new UserDb(RuntimeEnvironment.getApplication());
		final String keyword = db.get(ME).getKeyword();
		// the local copy is older than the server's and holds another keyword
		ContentValues old = new ContentValues();
		old.put("keyword", "옛 키워드");
		old.put("updDt", "20000101000000");
		SQLiteDatabase w = db.getWritableDatabase();
		w.update("user", old, "userId=?", new String[] { ME });
		w.close();
		final ModifyProfileActivity p = Robolectric.buildActivity(ModifyProfileActivity.class).setup().get();
		// The field ends with the server keyword, and the local row is overwritten with it too.
		assertTrue(TestSupport.waitFor(() -> keyword.equals(text(p, R.id.edtKeyword))));
		assertEquals(keyword, db.get(ME).getKeyword());
	}

	@Test
	public void photoFromAlbumIsCroppedUploadedAndStored() throws Exception {
		final ModifyProfileActivity p = openProfile();
		final String key = Globals.getInstance().userKey;
		final String before = new UserDb(p).get(ME).getPhotoUrl();
		p.findViewById(R.id.areaCameraStart).performClick();
		// Item 1 of the photo dialog is the album, which asks for an ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = asked(p, Intent.ACTION_PICK);
		// Returning a content URI makes the screen ask for a crop, with a requested output width
		// of 300.
		shadowOf(p).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = asked(p, "com.android.camera.action.CROP");
		assertEquals(300, crop.getIntExtra("outputX", 0));

		Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF4F81BD);
		// The cropped bitmap comes back in the data extra. Uploading it changes the stored photo
		// URL, which is polled until it differs from before.
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(TestSupport.waitFor(() -> !before.equals(new UserDb(p).get(ME).getPhotoUrl())));
		String url = new UserDb(p).get(ME).getPhotoUrl();
		// The new URL must agree across the backend, the local row and Globals.
		assertEquals(serverProfile(key).get("photoUrl").getAsString(), url);
		assertEquals(url, Globals.getInstance().photoUrl);
	}

	/** An album picture given as a plain file address stays after the crop; only a camera capture is temporary. */
	@Test
	public void albumFileIsKeptAfterTheCrop() throws Exception {
		TestSupport.login(ME, TestSupport.PASSWORD);
		ModifyProfileActivity p = Robolectric.buildActivity(ModifyProfileActivity.class).setup().get();
		File picture = new File(p.getFilesDir(), "album.jpg");
		assertTrue(picture.createNewFile());
		p.findViewById(R.id.areaCameraStart).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A file URI stands in for the album pick. The crop result carries no data, and the picked
		// file must still exist afterwards.
		shadowOf(p).receiveResult(asked(p, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		shadowOf(p).receiveResult(asked(p, "com.android.camera.action.CROP"), Activity.RESULT_OK, new Intent());
		assertTrue(picture.exists());
	}

	/** Before the first sync no profile is stored: a field's save does not crash, and the server's copy is shown. */
	@Test
	public void profileWithoutALocalCopy() throws Exception {
		TestSupport.login(ME, TestSupport.PASSWORD);
		Globals g = Globals.getInstance();
		// The real prefix is kept so the second screen can use it.
		String server = g.apiPrefix;
		g.apiPrefix = "http://127.0.0.1:1"; // the server's copy does not come
		ModifyProfileActivity p = Robolectric.buildActivity(ModifyProfileActivity.class).setup().get();
		// With no stored row, toggling edit then save must leave the field disabled rather than
		// crash.
		p.findViewById(R.id.btnModifyKeyword).performClick();
		p.findViewById(R.id.btnModifyKeyword).performClick();
		assertFalse(p.findViewById(R.id.edtKeyword).isEnabled());

		g.apiPrefix = server;
		final ModifyProfileActivity again = Robolectric.buildActivity(ModifyProfileActivity.class).setup().get();
		// Once the real prefix is back, the rank field fills when the server copy arrives.
		assertTrue(TestSupport.waitFor(() -> "차장".equals(text(again, R.id.txtRank))));
	}

	@Test
	public void logoutWipesAndReturnsToTheLogin() throws Exception {
		final ModifyProfileActivity p = openProfile();
		final String key = Globals.getInstance().userKey;
		p.findViewById(R.id.btnLogout).performClick();
		Intent splashAgain = started(SplashActivity.class);
		assertNotNull(splashAgain);
		assertTrue(p.isFinishing());

		// After logout, the profile call with the old key returns retCd 1002 instead of the
		// profile.
		assertEquals(1002, serverProfile(key).get("retCd").getAsInt());
		assertNull(new UserDb(p).get(ME));
		assertEquals("", new ConfigUtils(p).getUpDate());
		assertNull(Globals.getInstance().userKey);
		// Replaying the splash intent with no login stored leads to LoginActivity.
		Robolectric.buildActivity(SplashActivity.class, splashAgain).setup();
		assertNotNull(started(LoginActivity.class));
	}
}
