/*
 * Tests the receivers around MsgService. Both the restart alarm set when the service is destroyed
 * and the boot broadcast must start the service again. Connectivity broadcasts that report no
 * network must show a toast and, when ChatActivity is on top, finish it. Network state is faked
 * through the ConnectivityManager shadow and the top task through the ActivityManager shadow, and
 * each broadcast is delivered by idling the main looper. The After hook logs out the shared
 * XMPPApi and clears the activity registered with MsgService, so one test leaves neither behind
 * for the next.
 */
package aspn.mobile.dpmshellcom.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MsgReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void logout() throws Exception {
		try {
			// The caught exception means no XMPPApi instance was made in this test, so there is
			// nothing to log out.
			XMPPApi.getInstance("MsgReceiverTest").logout();
		} catch (IllegalAccessException e) {
			// 아직 만들어지지 않음
		}
		// Clears the activity kept by MsgService.OnReceiveChat, so a ChatActivity from one test is
		// not seen by the next.
		MsgService.OnReceiveChat.removeActivity();
	}

	@Test
	public void restartAlarmAndBootStartMsgServiceAgain() {
		// Destroying the service schedules a repeating alarm that restarts it, with an interval of
		// 10 * 1000 ms.
		Robolectric.buildService(MsgService.class).create().destroy();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
		assertEquals(10 * 1000, restart.getIntervalMs());
		// Firing the alarm sends its intent; idling the looper delivers it, and MsgService is
		// started again.
		alarms.fireAlarm(restart);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// 다시 살아난 서비스는 알람을 끈다
		Robolectric.buildService(MsgService.class).create();
		assertNull(alarms.peekNextScheduledAlarm());

		// After boot completes, the receiver starts the service as well.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MsgService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void losingTheNetworkClosesTheOpenChat() throws Exception {
		TestSupport.start("leejy");
		// Starts MsgService with the intent TestSupport.start queued, then waits until the XMPP
		// login has finished before opening a chat.
		Robolectric.buildService(MsgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> XMPPApi.getInstance("MsgReceiverTest").isLogin()));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
				.putStringArrayListExtra(ChatActivity.USER_LIST, new ArrayList<String>(Arrays.asList("kangsm@localhost")))).setup().get();

		// The receiver acts on the activity of the top task, so ChatActivity is made the top one
		// here.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, ChatActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and Wi-Fi disconnected, the receiver must treat the network as
		// lost.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		// The open chat is finished and the user is told to check the network.
		assertTrue(chat.isFinishing());
		assertEquals("네트워크 상태를 확인 해 주세요.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void losingMobileDataOnADeviceWithoutWifiTellsTheUser() {
		// MainActivity is on top here, so no chat is closed and only the toast is checked.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, "aspn.mobile.dpmshellcom.activity.MainActivity");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(top));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// A null Wi-Fi entry makes this a device without Wi-Fi; the mobile network is the one
		// reported disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// On this path the loss of mobile data is reported through the connectivity action rather
		// than the Wi-Fi state action.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("네트워크 상태를 확인 해 주세요.", ShadowToast.getTextOfLatestToast());
	}
}
