/*
 * Carries an FAQ list response: int result code and message, a count string and a list of
 * FaqDbBean rows. It implements ReturnApiBeanInterface so interface-based code can read and set
 * its result, and Serializable with a fixed serialVersionUID.
 */
package aspn.mobile.dpmshellcom.api.bean;

import aspn.mobile.dpmshellcom.db.bean.FaqDbBean;

import java.io.Serializable;
import java.util.ArrayList;

public class FaqApiBean implements ReturnApiBeanInterface, Serializable{
	/**
	 * Serialized forms stay compatible only while this value is left unchanged.
	 */
	private static final long serialVersionUID = -1599224604365048126L;
	
	

	// 필드 : 기본
	private int retCd;
	private String retMsg;

	/**
	 * Stored as a String and not checked against faqArray's size.
	 */
	private String faqCnt;
	private ArrayList<FaqDbBean> faqArray;

	// toString
	@Override
	public String toString() {
		// Stays null when the list is null or empty, so the output then reads faqArray=null.
		String faqArrayStr = null;

		if(this.faqArray != null){
			for (int idx = 0; idx < faqArray.size(); idx++) {
				// At idx 0 the accumulator starts from "" rather than the initial null; entries
				// are joined with no separator, so rows printing "A" and "B" give "AB".
				faqArrayStr = (idx == 0 ? "" : faqArrayStr) + this.faqArray.get(idx).toString();

			}
		}
		return "FaqApiBean [retCd=" + retCd + ", retMsg=" + retMsg + ", faqCnt=" + faqCnt + ", faqArray=" + faqArrayStr + "]";
	}

	// getter & setter
	@Override
	public int getRetCd() {
		return retCd;
	}
	@Override
	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}
	@Override
	public String getRetMsg() {
		return retMsg;
	}
	@Override
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
	public String getFaqCnt() {
		return faqCnt;
	}
	public void setFaqCnt(String faqCnt) {
		this.faqCnt = faqCnt;
	}
	public ArrayList<FaqDbBean> getFaqArray() {
		return faqArray;
	}
	public void setFaqArray(ArrayList<FaqDbBean> faqArray) {
		this.faqArray = faqArray;
	}




}
