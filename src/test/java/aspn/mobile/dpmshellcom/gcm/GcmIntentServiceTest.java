/*
 * Drives a push end to end: a broadcast with the push action reaches the app's receiver, which
 * starts GcmIntentService. Running that service must report the push's sequence id back to the
 * server, post a notification that opens the chat room, and stop the Volley request queue it made.
 * The receipt is read back over HTTP from Globals.apiPrefix, so the server there has to be
 * running.
 */
package aspn.mobile.dpmshellcom.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	@Test
	public void pushIsReportedToTheServerAndOpensTheRoom() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.start("leejy");
		// The current time in milliseconds gives a sequence id that earlier runs have not
		// reported, so the contains check below cannot pass on an old receipt.
		final String seq = "" + System.currentTimeMillis();
		// Clears services already started during TestSupport.start, so the next started service is
		// the one this broadcast triggers.
		shadowOf(app).clearStartedServices();
		// 푸시 서비스가 보내는 것처럼
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("pushSeqId", seq)
				.putExtra("roomId", "aspn_chat-1@conference.localhost").putExtra("message", "강수민: 회의는 3시")
				.putExtra("fromUserId", "kangsm"));
		// Broadcasts are delivered on the main looper; idling it lets the receiver run and start
		// the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), push.getComponent().getClassName());
		// Counts the Volley dispatcher threads before the push, so the final check compares
		// against this baseline rather than against zero.
		final int threads = volleyThreads();
		// handleIntent runs the service's work on this thread, but the report to the server goes
		// out on Volley's threads, so the receipt is polled for below.
		Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();

		Globals g = Globals.getInstance();
		// The receipt list for the signed-in user, requested with the user key as a query
		// parameter.
		final URL receipts = new URL(g.apiPrefix + "/rest/push/" + g.userId + "/receive?userKey=" + g.userKey);
		assertTrue(TestSupport.waitFor(() -> new String(receipts.openStream().readAllBytes(), "UTF-8").contains(seq)));
		// 5115 is the id the service posts the notification under; its text is the push message
		// exactly as sent.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5115);
		assertEquals("강수민: 회의는 3시", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("aspn_chat-1@conference.localhost", open.getStringExtra("ROOM_NAME"));
		// 푸시마다 만든 요청 큐는 응답 뒤에 멈춘다
		assertTrue(TestSupport.waitFor(() -> volleyThreads() <= threads));
	}

	private static int volleyThreads() {
		int n = 0;
		// Volley's dispatchers are Thread subclasses, so counting live threads of those types
		// counts the threads of running request queues.
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher || t instanceof CacheDispatcher) n++;
		return n;
	}
}
