/*
 * Sends the signed-in user's memo, bookmark, group and group-member changes to the server, and
 * mirrors successful group changes into the local GroupDb. Each network method builds a REST URL
 * from Const.Url.baseUrl(), the user id and the user key, puts its parameters in the query string,
 * and sends it through a new HttpUtils whose call returns the response body directly. The int
 * methods return 1 for success and 0 otherwise, and postAddGroup can also return 2. Success
 * usually means the body contains the app's success string resource; deleteGroup reads retCd from
 * JSON instead. removeGrpNo only edits a user bean in memory, and downPhoto saves the user's photo
 * as a JPEG file.
 */
package aspn.mobile.dpmshellcom.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.HttpUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各个Activty的通信类
 * 
 * 
 */
public class ActivityController {
	private String userId;
	private String userKey;
	private Context ctx;
	/**
	 * Supplies the update timestamp sent as updDt in most requests; postGroup and postAddGroup
	 * send regDt from DateUtil instead.
	 */
	private ConfigUtils cu;
	private static final String TAG = "ActivityController";

	public ActivityController(String userId, String userKey, Context ctx) {
		this.userId = userId;
		this.userKey = userKey;
		this.ctx = ctx;
		this.cu = new ConfigUtils(ctx);
	}

	public void removeGrpNo(UserDbBean u, String deletGrpNo) {
		// Group numbers are kept as one comma-separated string. Every entry equal to deletGrpNo is
		// dropped, duplicates included; for example, removing "5" from "3,5,7" gives "3,7".
		String[] grpNo = u.getUserGrpNo().split(",");
		ArrayList<String> newNo = new ArrayList<String>();
		for (int i = 0; i < grpNo.length; i++) {
			if (!grpNo[i].equals(deletGrpNo)) {
				newNo.add(grpNo[i]);
			}
		}

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < newNo.size(); i++) {
			buf.append(newNo.get(i)).append(',');
		}
		if (newNo.size() > 0) {
			// Cuts the comma added after the last kept entry; when no entry is left, the list
			// becomes the empty string.
			u.setUserGrpNo(buf.toString().substring(0, buf.length() - 1));
		} else {
			u.setUserGrpNo("");
		}
	}

	/**
	 * 添加成员备忘录
	 * 
	 * @param TrgtUserID
	 *            member id
	 * @param TrgtCompanyId
	 * @param memo
	 *            memo text
	 * @return 1 ：success 0: failed
	 */
	public int putMemo(String TrgtUserID, String TrgtCompanyId, String memo) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/");
		buf.append(userId);
		buf.append("/memo/").append(TrgtUserID);
		buf.append("?userId=").append(userId);
		buf.append("&userKey=").append(userKey);
		buf.append("&memoTrgtCompanyId=").append(TrgtCompanyId);
		buf.append("&memoTrgtUserId=").append(TrgtUserID);
		// Only the free-text memo is encoded; the ids and the key are appended as given.
		buf.append("&memo=").append(Const.Url.encode(memo));
		buf.append("&updDt=").append(cu.getUpDate());
		HttpUtils http = new HttpUtils();
		String data = http.putRequest(buf.toString());
		// 数据错误或状态不对
		if (data.contains(ctx.getString(R.string.success))) {
			return 1;
		} else {

			return 0;
		}
	}

	/**
	 * 添加书签
	 * 
	 * @param bookmarkUserId
	 *            bookmark user id
	 * @param bookmarkCompanyId
	 */
	public int postBookmark(String bookmarkUserId, String bookmarkCompanyId) {

		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl());
		buf.append("user/");
		buf.append(userId);
		buf.append("/bookmark");
		buf.append("?userKey=");
		buf.append(userKey);
		buf.append("&bookmarkCompanyId=").append(bookmarkCompanyId);
		buf.append("&bookmarkUserId=").append(bookmarkUserId);
		buf.append("&updDt=").append(cu.getUpDate());
		// log only the path so the user key stays out of the log
		Log.i(TAG, buf.substring(0, buf.indexOf("?")));
		HttpUtils http = new HttpUtils();
		String data = http.postRequest(buf.toString());
		if (data.contains(ctx.getString(R.string.success))) {
			return 1;
		} else {
			return 0;
		}

	}

	/***
	 * 删除书签
	 * 
	 * @param bookmarkUserId
	 *            user_id to be removed
	 * @param bookmarkCompanyId
	 * @return
	 */
	public int deleteBookmark(String bookmarkUserId, String bookmarkCompanyId) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl());
		buf.append("user/");
		buf.append(userId);
		buf.append("/bookmark/").append(bookmarkUserId);
		buf.append("?userKey=").append(userKey);
		buf.append("&bookmarkCompanyId=").append(bookmarkCompanyId);
		buf.append("&updDt=").append(cu.getUpDate());

		HttpUtils http = new HttpUtils();
		String data = http.deleteRequest(buf.toString());
		if (data.contains(ctx.getString(R.string.success))) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * 添加群组
	 * 
	 * @param db
	 * @param group
	 */
	public int postGroup(GroupDb db, GroupDbBean group) {
		StringBuffer buf = new StringBuffer();
		// The new group number is the current time in milliseconds. It is set on the bean before
		// the request, so the bean keeps it even if the server refuses the group.
		group.setUserGrpNo(System.currentTimeMillis() + "");
		buf.append(Const.Url.baseUrl()).append("user/").append(userId);
		buf.append("/group");
		buf.append("?userId=").append(userId);
		buf.append("&userKey=").append(userKey);
		buf.append("&userGrpNo=").append(group.getUserGrpNo());
		buf.append("&userGrpNm=").append(Const.Url.encode(group.getUserGrpNm()));
		buf.append("&regDt=").append(DateUtil.getNowStr());

		HttpUtils http = new HttpUtils();
		String data = http.postRequest(buf.toString());
		if (data.contains(ctx.getString(R.string.success))) {

			group.setUserId(userId);
			// The group is stored locally only after the server reports success, with the
			// signed-in user as its owner.
			db.insertGroup(group);

			return 1;
		} else {
			return 0;
		}

	}

	/***
	 * 更改群组名
	 * 
	 * @param db
	 * @param group
	 * @return
	 */
	public int putGroup(GroupDb db, GroupDbBean group) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(userId);
		buf.append("/group/").append(group.getUserGrpNo());
		buf.append("?userKey=").append(userKey);
		buf.append("&userGrpNm=").append(Const.Url.encode(group.getUserGrpNm()));
		buf.append("&updDt=").append(cu.getUpDate());
		// log only the path so the user key stays out of the log
		Log.i(TAG, buf.substring(0, buf.indexOf("?")));
		HttpUtils http = new HttpUtils();
		String data = http.putRequest(buf.toString());
		if (data.contains(ctx.getString(R.string.success))) {

			group.setUserId(userId);
			db.insertGroup(group);

			return 1;
		} else {
			return 0;
		}

	}

	/***
	 * 删除群组
	 * 
	 * @param db
	 * @param group
	 * @return
	 */
	public int deleteGroup(GroupDb db, GroupDbBean group) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(userId);
		buf.append("/group/").append(group.getUserGrpNo());
		buf.append("?userId=").append(userId);
		buf.append("&userKey=").append(userKey);
		buf.append("&userGrpNm=").append(Const.Url.encode(group.getUserGrpNm()));
		buf.append("&updDt=").append(cu.getUpDate());
		HttpUtils http = new HttpUtils();
		String data = http.deleteRequest(buf.toString());
		try {
			JSONObject resultJson = new JSONObject(data);
			// Here success means the JSON field retCd equals 0. getInt throws JSONException when
			// the field is missing or not a number, and that path ends at the return 0 below.
			int retCd = resultJson.getInt("retCd");
			if (retCd == 0) {
				group.setUserId(userId);
				db.deleteGroup(group);
				return 1;
			} else {
				return 0;
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// Reached only when the body could not be parsed, so a parse failure is reported like a
		// refusal and the local group stays in place.
		return 0;
	}

	/***
	 * 群组添加成员
	 * 
	 * @param group
	 * @param grpUserId
	 * @param grpCompanyId
	 * @return
	 */
	public int postAddGroup(GroupDbBean group, String grpUserId,
			String grpCompanyId) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(userId);
		buf.append("/group/").append(group.getUserGrpNo());
		buf.append("/member");
		buf.append("?userKey=").append(userKey);
		buf.append("&grpCompanyId=").append(grpCompanyId);
		buf.append("&grpUserId=").append(grpUserId);
		buf.append("&regDt=").append(DateUtil.getNowStr());
		HttpUtils http = new HttpUtils();
		String data = http.postRequest(buf.toString());
		// Success is checked first, so a body containing both the success string and INVALID_DATA
		// gives 1; INVALID_DATA alone gives 2.
		if (data.contains(ctx.getString(R.string.success))) {
			return 1;
		} else if (data.contains("INVALID_DATA")) {
			return 2;

		} else {
			return 0;
		}
	}

	/****
	 * 删除群组成员
	 * 
	 * @param groupNo
	 * @param grpUserId
	 * @param grpCompanyId
	 * @return
	 */
	public int deleteUserGroup(String groupNo, String grpUserId,
			String grpCompanyId) {
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(userId);
		buf.append("/group/").append(groupNo);
		buf.append("/member/").append(grpUserId);
		buf.append("?userKey=").append(userKey);
		buf.append("&grpCompanyId=").append(grpCompanyId);
		buf.append("&updDt=").append(cu.getUpDate());
		HttpUtils http = new HttpUtils();
		String data = http.deleteRequest(buf.toString());
		if (data.contains(ctx.getString(R.string.success))) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * down loading self photo
	 * 
	 * @param photoUrl
	 * @param c
	 */
	public void downPhoto(String photoUrl, Context c) {

		StringBuffer buf = new StringBuffer();
		if (!"".equals(photoUrl) && photoUrl != null) {
			buf.append(photoUrl);
			buf.append("?userKey=");
			buf.append(userKey);
		}
		HttpUtils http = new HttpUtils();
		Bitmap data = http.getBitmap(c, buf.toString());

		if (data != null) {

			// writing photo
			File dirFile = new File(Const.ALBUM_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}

			// The file is named after the user id with no extension and sits in the album
			// directory; FileOutputStream replaces any earlier copy on each download.
			File myCaptureFile = new File(Const.ALBUM_PATH + userId);

			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(myCaptureFile));
				// JPEG at quality 80 out of 100 gives up some detail for a smaller file.
				data.compress(Bitmap.CompressFormat.JPEG, 80, bos);

				bos.flush();
				bos.close();
			} catch (Exception e) {
				// A write failure is only printed; the method returns normally, so the caller is
				// not told.
				e.printStackTrace();
			}

		}
	}
}
