/*
 * Tests the login screen's paths. A valid login stores the certificate in CertDb and finishes
 * without starting another screen. A wrong password shows the server's message and stores nothing.
 * Empty fields are checked one at a time, and an unreachable server address raises a check dialog.
 * The mail link opens a chooser, and a double back press closes both login and the splash.
 * TestSupport.login drives the real screen against the test backend and returns the activity.
 */
package aspn.mobile.dpmshellcom.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginStoresTheCertificateAndCloses() throws Exception {
		LoginActivity login = TestSupport.login("kimms", TestSupport.PASSWORD);
		assertTrue(login.isFinishing());
		// No activity is started: the login finishes back to whatever opened it.
		assertNull(shadowOf(login).getNextStartedActivity());
		CertDbBean cert = new CertDb(login).get();
		assertFalse(cert.getUserKey().isEmpty());
		// A fixed hex digest of the password is kept. Server and port are stored as typed, and the
		// XMPP domain comes from the backend.
		assertEquals("b4af804009cb036a4ccdc33431ef9ac9", cert.getPwMd5());
		assertEquals(TestSupport.SERVER + ":" + TestSupport.PORT, cert.getApiServer() + ":" + cert.getApiPort());
		assertEquals("localhost", cert.getXmppDomain());
	}

	@Test
	public void wrongPasswordShowsTheServerMessage() throws Exception {
		LoginActivity login = TestSupport.login("kimms", "wrong");
		assertFalse(login.isFinishing());
		assertEquals("아이디 또는 비밀번호가 일치하지 않습니다.", error(login));
		// the refused login stores nothing
		CertDbBean cert = new CertDb(login).get();
		// Joining id and hash checks both are empty with one assertion.
		assertEquals("", cert.getUserId() + cert.getPwMd5());
	}

	@Test
	public void eachEmptyFieldGivesItsMessage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		int[] fields = { R.id.edtLoginEmail, R.id.edtLoginPassword, R.id.edtLoginServer, R.id.edtLoginPort };
		int[] messages = { R.string.alt_fail_email_validation, R.string.alt_fail_password_validation,
				R.string.alt_fail_server_validation, R.string.alt_fail_port_validation };
		// Each round empties one field and fills the rest with x, so only that field's message can
		// show and it must take focus. Refilling every field each round keeps an earlier empty
		// field from hiding a later one.
		for (int i = 0; i < fields.length; i++) {
			for (int f : fields) ((EditText) login.findViewById(f)).setText(f == fields[i] ? "" : "x");
			login.findViewById(R.id.btnLogin).performClick();
			assertEquals(login.getString(messages[i]), error(login));
			assertTrue(login.findViewById(fields[i]).isFocused());
		}
		assertFalse(login.isFinishing());
	}

	@Test
	public void badServerAddressShowsTheCheckDialog() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtLoginEmail)).setText("kimms");
		((EditText) login.findViewById(R.id.edtLoginPassword)).setText(TestSupport.PASSWORD);
		((EditText) login.findViewById(R.id.edtLoginServer)).setText("127.0.0.1");
		((EditText) login.findViewById(R.id.edtLoginPort)).setText(TestSupport.PORT);
		login.findViewById(R.id.btnLogin).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("API 서버 체크 실패", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void mailLinkOpensAChooserAndDoubleBackQuits() {
		// A splash is built first so the second back press can be seen closing it as well.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.linkMailMaster).performClick();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(login).getNextStartedActivity().getAction());

		// The first back press only shows the again toast and keeps the screen. The second
		// finishes the login and the splash beneath it.
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(login.getString(R.string.again),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg)).getText().toString());
		assertFalse(login.isFinishing());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(login.isFinishing());
		assertTrue(splash.isFinishing());
	}

	private static String error(LoginActivity login) {
		return ((TextView) login.findViewById(R.id.logLoginError)).getText().toString();
	}
}
