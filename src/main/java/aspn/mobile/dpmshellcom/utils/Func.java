/*
 * Holds static helpers for connectivity, phone-number trimming, installing a bundled APK, and
 * checking the foreground activity and running services. The class extends Activity, but every
 * helper is static and takes the Context it needs as an argument. openApp copies an asset to app
 * storage on a background thread, opens the package installer on it, and always signals the
 * caller's Handler afterwards.
 */
package aspn.mobile.dpmshellcom.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class Func extends Activity {
	private static final String TAG = "Func";
	private static final int DISMISS_DIALOG = 80;

	public void Func() {
	}

	/**
	 * 인터넷 연결여부
	 * @param context
	 * @return
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when the service or the active network is missing, so having no active
		// network counts as offline instead of throwing.
		return (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) ? connectivityManager.getActiveNetworkInfo().isAvailable() : false;
	}

	/**
	 * phone size
	 * @param phoneNo
	 * @return
	 */
	public static String phoneNoSize(String phoneNo) {
		// Keeps only the last four characters, so "01012345678" becomes "5678"; strings of four or
		// fewer characters come back unchanged.
		return phoneNo.length() > 4 ? phoneNo.substring(phoneNo.length() - 4, phoneNo.length()) : phoneNo;
	}

	/**
	 * asset의 apk 파일을 복사한 뒤 설치 화면 실행
	 * @param ctx
	 * @param pkgName
	 * @param h
	 */
	public static void openApp(final Context ctx, final String pkgName, final Handler h) {
		new Thread() {
			public void run() {
				try {
					InputStream is = ctx.getAssets().open(pkgName);
					FileOutputStream fos = ctx.openFileOutput(pkgName, MODE_WORLD_READABLE);
					byte[] buffer = new byte[1024];
					int byteRead = 0;
					while (true) {
						byteRead = is.read(buffer);
						if (byteRead == -1)
							break;
						fos.write(buffer, 0, byteRead);
					}
					fos.close();
					File apk = ctx.getFileStreamPath(pkgName);
					Uri uri = Uri.fromFile(apk);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri, "application/vnd.android.package-archive");
					ctx.startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Placed in finally so the caller's Handler receives a message with what 80
					// whether the copy and launch succeed or throw.
					h.sendEmptyMessage(DISMISS_DIALOG);
				}
			};
		}.start();
	}

	/**
	 * 해당화면이 Top Activity 인지여부
	 * @param context
	 */
	public static boolean isActivityTop(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = activityManager.getRunningTasks(1);

		// Looks only at the top activity of the most recent task and compares its full class name,
		// so the result is true only when that exact chat activity is in front.
		return (info.get(0).topActivity.getClassName()).equals("aspn.mobile.dpmshellcom.activity.messenger.ChatActivity");
	}
	
	
	/**
	 * Service 실행여부
	 * @param nServiceName
	 * @return
	 */
	public static boolean isMyServiceRunning(Context ctx, String nServiceName) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (nServiceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		
		return false;
	}
}
