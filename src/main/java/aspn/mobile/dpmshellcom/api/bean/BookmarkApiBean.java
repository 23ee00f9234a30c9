/*
 * Gson fills retCd and retMsg from the response; only retMsg is readable.
 */
package aspn.mobile.dpmshellcom.api.bean;

/**
 * 즐겨찾기 추가/삭제 api응답 bean
 *
 */
public class BookmarkApiBean {

	// 필드
	private int retCd;
	private String retMsg;

	// getter
	public String getRetMsg() {
		return retMsg;
	}
}
