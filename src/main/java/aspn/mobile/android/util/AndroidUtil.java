/*
 * Static helpers around the package manager, telephony and app storage: checking whether a package
 * is installed, launching the installer for an APK file or asset, reading a package's version
 * code, getting a device identifier and wiping the app's database, cache, files and one
 * preferences file. installApkFromAssets copies the asset out and then hands the copy to
 * installApk. clearAppData leaves recursive deletion to FileUtil.deleteAll. Every method takes the
 * caller's Context and keeps no state between calls.
 */
package aspn.mobile.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class AndroidUtil {

	public static final String TAG = "AndroidUtil";

	/**
	 * Checks whether the given package is installed.
	 * 
	 * @param ctx
	 * @param pkgName
	 * @return
	 */
	public static boolean isInstalled(Context ctx, String pkgName) {

		boolean isInstalled = false;

		PackageManager pkgMgr = ctx.getPackageManager();

		// The scan compares exact package names and stops at the first match; the result stays
		// false when no installed application matches.
		List<ApplicationInfo> packageList = pkgMgr
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packageList) {

			if (pkgName.equals(packageInfo.packageName)) {
				isInstalled = true;
				break;
			}

		}
		return isInstalled;
	}

	public static void installApk(Context ctx, File apkFile) {

		final Uri apkUri = Uri.fromFile(apkFile);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer;
		// the call only starts that screen and does not wait for installation to finish.
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		ctx.startActivity(intent);

	}

	public static void installApkFromAssets(Context ctx, String apkFileName) {

		// An asset has no file path the installer could read, so it is copied out to the app's
		// external cache first.
		final File apkFile = new File(ctx.getExternalCacheDir(), apkFileName);
		try {
			InputStream in = ctx.getAssets().open(apkFileName);
			OutputStream out = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream, which ends the loop, and only n bytes are written
			// each pass so the last partly filled buffer adds no stray bytes.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			Log.w(TAG, "", e);
			// If the copy fails, the method logs and returns without launching the installer.
			return;
		}

		installApk(ctx, apkFile);

	}

	public static int getVersionCode(Context ctx, String pkgName) {

		// Stays 0 when the package is not found, because NameNotFoundException is caught and only
		// logged.
		int versionCode = 0;

		try {
			versionCode = ctx.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.w(TAG, "", nnfe);
		}

		return versionCode;
	}

	/**
	 * Get Device ID
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getDeviceId(Context ctx) {
		Log.i(TAG, "Get Device ID!!");
		TelephonyManager mngr = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = mngr.getDeviceId();

		// Falls back to Settings.Secure.ANDROID_ID when the telephony id is null or empty.
		if (deviceId == null || deviceId.length() == 0) {
			Log.i(TAG, "Device ID is Empty!! Get Android ID!!");
			deviceId = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}

		Log.d(TAG, "deviceId: " + deviceId);

		return deviceId;
	}

	/**
	 * Deletes the database, cache files, files and shared preferences of the app.
	 * 
	 * @param ctx
	 */
	public static void clearAppData(Context ctx, String dbName,
			String prefName) {

		Log.i(TAG, "clearDbFile[" + dbName + "]");
		File dbFile = ctx.getDatabasePath(dbName);
		Log.d(TAG, "delete " + dbFile.getAbsolutePath());
		// A failed delete is only logged, and the cache, files and preferences are still cleared.
		if (dbFile.delete() == true) {
			Log.i(TAG, "SUCCESS");
		} else {
			Log.w(TAG, "FAIL");
		}

		Log.i(TAG, "clearAllCacheFiles");
		File cacheHome = ctx.getCacheDir();
		File[] cacheDirs = cacheHome.listFiles();
		// Each entry under the cache directory is deleted, but the directory itself is kept; the
		// files directory below is treated the same way.
		for (File cacheDir : cacheDirs) {
			Log.d(TAG, "delete " + cacheDir.getAbsolutePath());
			FileUtil.deleteAll(cacheDir);
		}

		Log.i(TAG, "clearAllFiles");
		File fileHome = ctx.getFilesDir();
		File[] fileDirs = fileHome.listFiles();
		for (File fileDir : fileDirs) {
			Log.d(TAG, "delete " + fileDir.getAbsolutePath());
			FileUtil.deleteAll(fileDir);
		}

		SharedPreferences pref = ctx.getSharedPreferences(prefName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// commit writes the cleared preferences synchronously before the method returns.
		editor.commit();

	}

}
