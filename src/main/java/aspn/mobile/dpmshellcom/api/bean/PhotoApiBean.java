/*
 * Carries a response with an int result code and message plus a file URL and a thumbnail URL. It
 * has the same result accessors as ReturnApiBeanInterface but does not declare that interface.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class PhotoApiBean {

	private int retCd;
	private String retMsg;
	/**
	 * Kept as a plain String; nothing checks its form.
	 */
	private String fileURL;
	private String thumbnailURL;


	// toString
	@Override
	public String toString() {
		return "PhotoApiBean [retCd=" + retCd + ", retMsg=" + retMsg + ", fileURL=" + fileURL + ", thumbnailURL=" + thumbnailURL + "]";
	}

	// getter & setter
	public int getRetCd() {
		return retCd;
	}
	public String getRetMsg() {
		return retMsg;
	}
	public String getFileURL() {
		return fileURL;
	}


	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
	public void setFileURL(String fileURL) {
		this.fileURL = fileURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

}
