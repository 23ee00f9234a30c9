// Stand-in for the Google Cloud Messaging push client (com.google.android.gms.gcm.GoogleCloudMessaging),
// which no registry serves: it only reads the message type that the push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * The "message_type" extra of the received intent; a push without it is a plain message.
	 */
	public String getMessageType(Intent intent) {
		// Unlike the real client, which returns null for non-GCM intents, this stub never checks
		// the intent's action.
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
