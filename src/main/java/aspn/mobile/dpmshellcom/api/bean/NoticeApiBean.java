/*
 * Gson fills this from the notice response. Each element of noticeArray is already a NoticeDbBean;
 * retCd and noticeCnt have no getters.
 */
package aspn.mobile.dpmshellcom.api.bean;

import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;

import java.util.ArrayList;

/**
 * 공지사항 api응답 bean
 *
 */
public class NoticeApiBean {

	// 필드
	private int retCd;
	private String retMsg;
	private int noticeCnt;
	private ArrayList<NoticeDbBean> noticeArray;

	// getter
	public String getRetMsg() {
		return retMsg;
	}

	public ArrayList<NoticeDbBean> getNoticeArray() {
		return noticeArray;
	}
}
