package aspn.mobile.dpmshellcom.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.api.bean.RetApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.IntentUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver. It reports receipt to the server, then
 * shows a notification chosen by message type.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";
	
	private final String KEY_PUSH_SEQ_ID = "pushSeqId";
	private final String KEY_ROOM_ID = "roomId";
	private final String KEY_MESSAGE = "message";
	private final String KEY_FROM_USER_ID = "fromUserId";
	
	private String pushSeqId;
	private String roomId;
	private String pushMsg;
	private String fromUserId;

	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(TAG, "GcmIntentService - onHandleIntent");

		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		Globals.getInstance();

		// 로그용
		Set<String> keys = extras.keySet();
		for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
			String key = iterator.next();
			Log.d(TAG, key + " : " + extras.get(key).toString());
		}
		
		// 파라메터 셋팅 
		pushSeqId = extras.getString(KEY_PUSH_SEQ_ID);
		// Kept in fields; requestPushReceive copies pushSeqId for getParams, which reads it later,
		// when the request is built.
		roomId = extras.getString(KEY_ROOM_ID);
		pushMsg = extras.getString(KEY_MESSAGE);
		fromUserId = extras.getString(KEY_FROM_USER_ID);
		
		// 푸시수신 등록 API 콜 
		requestPushReceive();
		
		// Receipt is reported above for every intent, including send-error and deleted ones. Only
		// the notification depends on the message type.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				// Opens the chat for roomId. NEW_TASK is required to start an activity from a
				// non-activity context. CLEAR_TOP drops activities above an existing ChatActivity.
				Intent chatIntent = new Intent(GcmIntentService.this, ChatActivity.class);
				chatIntent.putExtra(ChatActivity.ROOM_NAME, roomId);
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sendNotification("메시지", pushMsg, chatIntent);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Uses the app name as title and attaches no intent.
	 */
	public void sendNotification(String msg) {
		sendNotification(getResources().getString(R.string.app_name), msg, null);
	}
	
	public void sendNotification(String title, String msg, Intent intent) {
		Log.d(TAG, "inetnt1 : " + (intent != null ? intent.getStringArrayListExtra(ChatActivity.USER_LIST) : null));
		
		// Every notification from this service uses the same id, 5115.
		IntentUtil.showNotification(this, 5115, intent, title, msg, R.drawable.ic_notifications);
	}
	
	/**
	 * 푸시 수신여부 전송
	 */
	private void requestPushReceive() {
		Globals g = Globals.getInstance();
		// Example: with userId u1 this becomes apiPrefix + "/rest/push/u1/receive".
		String url = g.apiPrefix + "/rest/push/" + g.userId + "/receive";
		// Builds a new queue for each push and stops it once answered. The request runs
		// asynchronously, so onHandleIntent can return and release the wake lock before a response
		// arrives.
		final RequestQueue newRequestQueue = Volley.newRequestQueue(this);
		final String seqId = pushSeqId;
		GsonRequest<RetApiBean> gsonReq = new GsonRequest<RetApiBean>(Request.Method.PUT, url, 
				RetApiBean.class, null, 
				new Response.Listener<RetApiBean>() {

					@Override
					public void onResponse(RetApiBean retApiBean) {
						newRequestQueue.stop();
						Log.d(TAG, "" + retApiBean.toString());
					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						newRequestQueue.stop();
						Log.e(TAG, "푸시 수신여부 전송 실패.", volleyError.getCause());
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> reqRawParams = new HashMap<String, String>();
				reqRawParams.put("userKey", g.userKey);
				reqRawParams.put(KEY_PUSH_SEQ_ID, seqId);
				return reqRawParams;
			}
		};
		newRequestQueue.add(gsonReq);
	}
}
