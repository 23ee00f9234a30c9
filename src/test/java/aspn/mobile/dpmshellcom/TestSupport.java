/*
 * Lets the Robolectric tests drive the app against locally running servers. It provides fixed
 * backend and XMPP addresses and a loop that runs the main looper until a condition holds. It also
 * has shortcuts that log in through the real login screen, launch from the splash, call the REST
 * API, read the custom toast and connect a second XMPP user. login() clears Globals before typing,
 * and start() builds on it.
 */
package aspn.mobile.dpmshellcom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.activity.login.LoginActivity;
import aspn.mobile.dpmshellcom.property.Globals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared by the job tests: the stand-ins' addresses (stubs/, started by .ci/run), the backend's as a
 * user types it on the login screen, and waiting on the main looper, where Volley and
 * AsyncHttpClient answer.
 */
public final class TestSupport {
	public static final String SERVER = "http://127.0.0.1";
	/**
	 * Kept as a string because login() types it into the port field; an environment value
	 * overrides the default.
	 */
	public static final String PORT = System.getenv().getOrDefault("BACKEND_PORT", "18080");
	/** Prosody's client port (stubs/xmpp), for a peer played by a Smack client in a test. */
	public static final int XMPP_PORT = Integer.parseInt(System.getenv().getOrDefault("XMPP_PORT", "15222"));
	/** Every seeded colleague's API password (stubs/seed.json). */
	public static final String PASSWORD = "pass1234";

	private TestSupport() {
	}

	/** Runs the main looper until done holds, 20 s at most; returns whether it did. */
	public static boolean waitFor(Callable<Boolean> done) throws Exception {
		// idle() runs everything posted to the main looper so far, and then done is tested. The
		// short sleep gives network answers time to arrive before the next pass.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Types id, password, server and port on the login screen and taps the button; returns once the server answered. */
	public static LoginActivity login(String id, String pw) throws Exception {
		// Clearing first keeps session values left by an earlier test out of this login.
		Globals.getInstance().clear();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtLoginEmail)).setText(id);
		((EditText) login.findViewById(R.id.edtLoginPassword)).setText(pw);
		((EditText) login.findViewById(R.id.edtLoginServer)).setText(SERVER);
		((EditText) login.findViewById(R.id.edtLoginPort)).setText(PORT);
		login.findViewById(R.id.btnLogin).performClick();
		// Ends on success, when the screen finishes, and on a rejected login, when the error label
		// shows. The result of waitFor is not checked.
		waitFor(() -> login.isFinishing()
				|| login.findViewById(R.id.logLoginError).getVisibility() == View.VISIBLE);
		return login;
	}

	/**
	 * Logs in as id, then starts the app from SplashActivity as after a login: the splash syncs
	 * users, departments and groups and opens the next screen, whose intent is returned.
	 */
	public static Intent start(String id) throws Exception {
		login(id, PASSWORD);
		final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The one-element array carries the intent out of the lambda, which can only capture
		// effectively final variables.
		waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The backend's answer to a call of the API with the given method. */
	public static JsonObject call(String method, String path) throws Exception {
		// Goes around the app with a bare connection and no body. On an error status
		// getInputStream throws, so the caller gets an exception rather than JSON.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + ":" + PORT + "/rest/" + path).openConnection();
		c.setRequestMethod(method);
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/** The text of the latest AspnToast (its own layout), or null when none was shown. */
	public static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg)).getText().toString();
	}

	/** A colleague's own XMPP client on Prosody (stubs/xmpp), set up as XMPPApi.login does: TLS, PLAIN, md5hex password. */
	public static XMPPConnection peer(String node) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", XMPP_PORT, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setTruststoreType("AndroidCAStore");
		XMPPConnection c = new XMPPConnection(config);
		c.connect();
		// Puts PLAIN first in Smack's mechanism preference before logging in.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		// The password is the MD5 of PASSWORD written as 32 lowercase hex digits; BigInteger drops
		// leading zeros, and %032x pads them back.
		c.login(node + "@localhost", String.format("%032x", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest(PASSWORD.getBytes("UTF-8")))));
		return c;
	}
}
