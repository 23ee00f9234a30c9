/*
 * Saves a bitmap as a JPEG in a "HelloChatImage" folder on external storage and reports the
 * outcome with a toast. The file is named after the current time in milliseconds, so saves made in
 * different milliseconds never overwrite each other. The folder is created on the first save if it
 * is missing.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil {
	private static final String TAG = "PictureUtil";
	
	// To Save CS image
	private static String csSaveDir = Environment.getExternalStorageDirectory()+"/HelloChatImage/";
	
	@SuppressWarnings("resource")
	public static void savePhotoIntoGallery(Context context, Bitmap bitmap) {
		try {
			String downloadPath = csSaveDir + System.currentTimeMillis() + ".jpg";
			File myDownloadFile = new File(downloadPath);
			myDownloadFile.getParentFile().mkdirs();
			// 사진을 저장하기 위한 FileOutputStream 클래스
			FileOutputStream fos = new FileOutputStream(myDownloadFile);
		
			// 비트맵을 output stream으로 전송하기 위한 ByteArrayOutputStream 클래스
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// 비트맵을 JPEG 파일로 변환
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The bitmap is compressed at quality 100 into memory first, and the whole buffer is
			// then written to the file in one step.
			baos.writeTo(fos);
			fos.close();
			baos.close();
			Toast.makeText(context, "사진이 저장되었습니다.", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(context, "사진을 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "사진을 저장하지 못했습니다.", Toast.LENGTH_SHORT).show();
		}
	}	
}
