/*
 * Exercises the password change screen: local checks on empty and mismatched fields, then a
 * first-login flow against the backend. save fills the three fields, fires the save menu item and
 * reads back the error label. Server outcomes arrive later, so those are polled. A successful
 * change updates the MD5 hash stored in CertDb. The test changes the password back at the end, so
 * the seeded one holds for other tests.
 */
package aspn.mobile.dpmshellcom.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.db.service.CertDb;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

	/** With the characters a URL query would change (&, +, # and a space). */
	private static final String NEW = "새 비번&56+78#";

	@Test
	public void emptyAndMismatchedFieldsGiveTheirMessages() {
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		String empty = change.getString(R.string.alt_fail_password_validation);
		// Each empty field gives the same message and must take focus, checked in the order old,
		// new, confirm.
		assertEquals(empty, save(change, "", "a", "a"));
		assertTrue(change.findViewById(R.id.edtPasswordOld).isFocused());
		assertEquals(empty, save(change, "a", "", "a"));
		assertTrue(change.findViewById(R.id.edtPasswordNew).isFocused());
		assertEquals(empty, save(change, "a", "a", ""));
		assertTrue(change.findViewById(R.id.edtPasswordConfirm).isFocused());
		// With all fields filled but confirm differing from new, the confirm message shows
		// instead.
		assertEquals(change.getString(R.string.alt_fail_password_confirm), save(change, "a", "a", "b"));
	}

	/** parksh's first login opens the change screen; the server takes the new password as typed and the stored hash follows it. */
	@Test
	public void firstLoginChangesThePassword() throws Exception {
		LoginActivity login = TestSupport.login("parksh", TestSupport.PASSWORD);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
		// The extra is read with a default of -1, so a missing mode fails the check.
		assertEquals(ChangePasswordActivity.MODE_FIRST_CHANGE, next.getIntExtra(ChangePasswordActivity.ACTIVITY_MODE, -1));
		final ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();

		// a refused change keeps the stored hash
		save(change, "wrong", NEW, NEW);
		// The refusal comes from the server, so the test waits for the label to fill.
		TestSupport.waitFor(() -> error(change).length() > 0);
		assertEquals("현재 비밀번호가 일치하지 않습니다.", error(change));
		assertEquals(md5(TestSupport.PASSWORD), new CertDb(change).get().getPwMd5());

		// In first-change mode an empty current password is accepted, and a successful save
		// finishes the screen.
		save(change, "", NEW, NEW);
		assertTrue(TestSupport.waitFor(() -> change.isFinishing()));
		assertEquals(md5(NEW), new CertDb(change).get().getPwMd5());
		// The old password is now refused at login, so the login error label is visible.
		assertEquals(View.VISIBLE, TestSupport.login("parksh", TestSupport.PASSWORD).findViewById(R.id.logLoginError).getVisibility());
		// the backend holds that very password (and the XMPP one follows it)
		assertEquals(0, TestSupport.call("GET", "cert?userId=parksh&password=" + URLEncoder.encode(NEW, "UTF-8")).get("retCd").getAsInt());

		// back to the seed password through the same screen
		assertTrue(TestSupport.login("parksh", NEW).isFinishing());
		final ChangePasswordActivity back = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		save(back, NEW, TestSupport.PASSWORD, TestSupport.PASSWORD);
		assertTrue(TestSupport.waitFor(() -> back.isFinishing()));
	}

	/**
	 * Returns the error text right after saving. For local checks that text is final, and for
	 * server checks it may still be empty.
	 */
	private static String save(ChangePasswordActivity change, String old, String nw, String confirm) {
		((EditText) change.findViewById(R.id.edtPasswordOld)).setText(old);
		((EditText) change.findViewById(R.id.edtPasswordNew)).setText(nw);
		((EditText) change.findViewById(R.id.edtPasswordConfirm)).setText(confirm);
		change.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		return error(change);
	}

	private static String error(ChangePasswordActivity change) {
		return ((TextView) change.findViewById(R.id.logPasswordError)).getText().toString();
	}

	private static String md5(String s) throws Exception {
		// Formats the digest as 32 lowercase hex digits. %032x restores the leading zeros
		// BigInteger drops: a digest starting 0x0a prints as 0a, not a.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}
}
