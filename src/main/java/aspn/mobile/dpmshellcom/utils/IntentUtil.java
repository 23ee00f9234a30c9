/*
 * Static helpers that launch Android intents: an email chooser with an optional attachment, and a
 * status-bar notification that opens a given intent when tapped. The private constructor keeps the
 * class from being instantiated.
 */
package aspn.mobile.dpmshellcom.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.io.File;

public class IntentUtil {
	private static final String TAG = IntentUtil.class.getName();
	// 생성자 호출 하지 않도록 private 처리
	private IntentUtil() {}

	public static void intentEmail(Context ctx, String type, String email, String subject, String content, String popupTitle) {
		// Delegates to the full overload with a null file, so no EXTRA_STREAM attachment is added.
		intentEmail(ctx, type, email, subject, content, popupTitle, null);
	}
	
	public static void intentEmail(Context ctx, String type, String email, String subject, String content, String popupTitle, File file) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType(type);
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);
		if (file != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}

		// Wrapping the intent in a chooser makes the system list the matching apps under
		// popupTitle on each call.
		ctx.startActivity(Intent.createChooser(emailIntent, popupTitle));
	}
	
	public static void showNotification(Context ctx, int notificationId, Intent intent, String title, String msg, int iconId) {
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// With request code 0 and FLAG_CANCEL_CURRENT, any existing matching PendingIntent is
		// cancelled before the new one is made, so only the one built for the latest equal intent
		// stays valid.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
		.setSmallIcon(iconId) // 왼쪽에 아이콘
		.setContentTitle(title) // 제목
		.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
		.setContentText(msg);
		builder.setAutoCancel(true);
		// The pattern alternates off and on times in milliseconds: wait 1000, vibrate 1000, wait
		// 1000, vibrate 1000.
		builder.setVibrate(new long[]{1000,1000,1000,1000}); //진동 패턴 설정
		
		
		Uri notiSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		builder.setSound(notiSound);
		builder.setContentIntent(contentIntent);		
		// Reusing a notificationId replaces the notification already shown under that id instead
		// of adding another.
		notificationManager.notify(notificationId, builder.build());
	}
}
