/*
 * Holds one company notice: its key, its content or link, a registration date, a title, a type
 * that separates popup from list display, start and end dates, and a read marker. Every field is a
 * String, dates included. The class is Serializable, so whole notices can be passed as serialized
 * objects.
 */
package aspn.mobile.dpmshellcom.db.bean;

import java.io.Serializable;

/**
 * 사내 공지사항 정보를 담고 있는 api bean
 *
 */
public class NoticeDbBean implements Serializable{

	/**
	 * A serialVersionUID of 1 has to be changed by hand if later field changes make older
	 * serialized notices incompatible.
	 */
	private static final long serialVersionUID = 1L;
	
	//공지사항의 키값
	private String noticeNo;
	
	//공지사항의 내용 또는 공지사항이 있는 url정보
	private String noticeUrl;
	
	//등록일
	private String noticeDt;
	
	//내용
	private String noticeTitle;
	
	//pop/list 구분
	private String noticeType;
	
	//시작일
	private String strDt;
	
	//종료일
	private String endDt;
	
	//읽은 여부 설정   N - 안읽음   Y - 읽음
	private String readYN = "N";

	public String getNoticeNo() {
		return noticeNo;
	}

	public void setNoticeNo(String noticeNo) {
		this.noticeNo = noticeNo;
	}

	public String getNoticeDt() {
		return noticeDt;
	}

	public void setNoticeDt(String noticeDt) {
		this.noticeDt = noticeDt;
	}
	
	public String getNoticeUrl() {
		return noticeUrl;
	}

	public void setNoticeUrl(String noticeUrl) {
		this.noticeUrl = noticeUrl;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public void setNoticeTitle(String noticeTitle) {
		this.noticeTitle = noticeTitle;
	}

	public String getNoticeType() {
		return noticeType;
	}

	public void setNoticeType(String noticeType) {
		this.noticeType = noticeType;
	}

	public void setStrDt(String strDt) {
		this.strDt = strDt;
	}

	/**
	 * strDt and endDt are kept as raw strings. Nothing here parses them or checks their range, so
	 * any date comparison is left to callers.
	 */
	public String getStrDt() {
		return strDt;
	}	
	
	public void setEndDt(String endDt) {
		this.endDt = endDt;
	}	
	
	public String getEndDt() {
		return endDt;
	}

	/**
	 * readYN starts as N on every new bean, so a notice counts as unread until a caller sets Y.
	 * Any other string is stored exactly as given.
	 */
	public void setReadYN(String readYN) {
		this.readYN = readYN;
	}	
	
	public String getReadYN() {
		return readYN;
	}	
}
