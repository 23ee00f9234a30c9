/*
 * Receives GCM broadcasts and hands each intent, retargeted at GcmIntentService, to that service
 * while a wake lock keeps the device awake.
 */
package aspn.mobile.dpmshellcom.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCM 메시지를 받아 wake lock 을 잡은 채로 GcmIntentService 에 넘긴다.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The wake lock is held until the service releases it with completeWakefulIntent.
		startWakefulService(context, intent.setComponent(comp));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}
}
