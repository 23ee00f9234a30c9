/*
 * Plain holder for one FAQ entry: a numeric key, the question text, the address of its answer page
 * and a registration date, each with a getter and setter.
 */
package aspn.mobile.dpmshellcom.db.bean;

/**
 * FAQ현황 정보를 담고 있는 api bean
 *
 */
public class FaqDbBean{	

	private int faqNo;
	private String question;
	private String faqUrl;
	private String regDt;
	
	@Override
	public String toString() {
		// The printed label is FaqInfoApiBean, not this class's name, so searches in logs must use
		// that text.
		return "FaqInfoApiBean [faqNo=" + faqNo + ", question=" + question
				+ ", faqUrl=" + faqUrl + ", regDt=" + regDt + "]";
	}
	public int getFaqNo() {
		return faqNo;
	}
	public void setFaqNo(int faqNo) {
		this.faqNo = faqNo;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public String getFaqUrl() {
		return faqUrl;
	}
	public void setFaqUrl(String faqUrl) {
		this.faqUrl = faqUrl;
	}
	public String getRegDt() {
		return regDt;
	}
	public void setRegDt(String regDt) {
		this.regDt = regDt;
	}
	
	
	


}
