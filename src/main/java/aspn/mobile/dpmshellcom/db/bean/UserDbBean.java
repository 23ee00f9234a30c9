/*
 * Holds one user's profile as received from the user API and stored in the user table, plus three
 * fields that only track selection on screen. RoomController looks users up here to print sender
 * names. It also goes through the user table to turn messenger ids into user ids, so messengerId
 * links this table to the messenger tables.
 */
package aspn.mobile.dpmshellcom.db.bean;

import java.io.Serializable;

/**
 * 사용자정보 api응답 bean (user 테이블)
 *
 */
public class UserDbBean implements Serializable {

	/**
	 * Serialized copies written with a different value cannot be read back into this class, so the
	 * value must stay as is for them to remain readable.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	/**
	 * RoomController prints this as the sender in exported chat text.
	 */
	private String name;
	private String companyId;
	private String deptId;
	private String deptNm;
	private String phoneNo;
	private String mobileNo;
	private String faxNo;
	private String email;
	private String birthDate;
	/**
	 * The Yn fields are Strings, not booleans, so readers compare text values.
	 */
	private String lunarYn;
	private String occpgrd;
	private String occpgrdDesc;
	private String duty;
	private String dutyDesc;
	private String empSts;
	private String gender;
	private String photoUrl;
	private String keyword;
	private String bookmarkYn;
	private String memo;
	private String userGrpNo;
	/**
	 * Messenger-side id; RoomController.getRoomId converts lists of these into user ids before
	 * matching rooms.
	 */
	private String messengerId;
	private String updDt;

	//DB에 넣은 값이 아니다. 화면에서 선택여부.
	private boolean is_check;
	/**
	 * Screen-only like is_check.
	 */
	private int back_flag;
	/**
	 * Also screen-only. None of the three screen fields is transient, so they travel with the
	 * object whenever it is serialized.
	 */
	private boolean isSelected;

	@Override
	public String toString() {
		// Prints only the stored profile fields; is_check, back_flag and isSelected are left out.
		return "UserDbBean [userId=" + userId + ", name=" + name + ", companyId=" + companyId + ", deptId=" + deptId + ", deptNm=" + deptNm + ", phoneNo=" + phoneNo + ", mobileNo=" + mobileNo + ", faxNo=" + faxNo + ", email=" + email + ", birthDate=" + birthDate + ", lunarYn=" + lunarYn + ", occpgrd=" + occpgrd + ", occpgrdDesc=" + occpgrdDesc + ", duty=" + duty + ", dutyDesc=" + dutyDesc + ", empSts=" + empSts + ", gender=" + gender + ", photoUrl=" + photoUrl + ", keyword=" + keyword + ", bookmarkYn=" + bookmarkYn + ", memo=" + memo + ", userGrpNo=" + userGrpNo + ", messengerId=" + messengerId + ", updDt=" + updDt + "]";
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDeptNm() {
		return deptNm;
	}
	public void setDeptNm(String deptNm) {
		this.deptNm = deptNm;
	}

	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}
	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getFaxNo() {
		return faxNo;
	}
	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getBirthDate() {
		return birthDate;
	}
	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getLunarYn() {
		return lunarYn;
	}
	public void setLunarYn(String lunarYn) {
		this.lunarYn = lunarYn;
	}

	public String getOccpgrd() {
		return occpgrd;
	}
	public void setOccpgrd(String occpgrd) {
		this.occpgrd = occpgrd;
	}

	public String getOccpgrdDesc() {
		return occpgrdDesc;
	}
	public void setOccpgrdDesc(String occpgrdDesc) {
		this.occpgrdDesc = occpgrdDesc;
	}

	public String getDuty() {
		return duty;
	}
	public void setDuty(String duty) {
		this.duty = duty;
	}

	public String getDutyDesc() {
		return dutyDesc;
	}
	public void setDutyDesc(String dutyDesc) {
		this.dutyDesc = dutyDesc;
	}

	public String getEmpSts() {
		return empSts;
	}
	public void setEmpSts(String empSts) {
		this.empSts = empSts;
	}

	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getKeyword() {
		return keyword;
	}
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getBookmarkYn() {
		return bookmarkYn;
	}
	public void setBookmarkYn(String bookmarkYn) {
		this.bookmarkYn = bookmarkYn;
	}

	public String getMemo() {
		return memo;
	}
	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUserGrpNo() {
		return userGrpNo;
	}
	public void setUserGrpNo(String userGrpNo) {
		this.userGrpNo = userGrpNo;
	}

	public String getMessengerId() {
		return messengerId;
	}
	public void setMessengerId(String messengerId) {
		this.messengerId = messengerId;
	}

	public String getUpdDt() {
		return updDt;
	}
	public void setUpdDt(String updDt) {
		this.updDt = updDt;
	}

	/**
	 * The getter keeps the underscore name, so a bean-style tool sees a property called is_check.
	 */
	public boolean getIs_check() {
		return is_check;
	}
	public void setIs_check(boolean is_check) {
		this.is_check = is_check;
	}

	public int getBack_flag() {
		return back_flag;
	}
	public void setBack_flag(int back_flag) {
		this.back_flag = back_flag;
	}

	public boolean isSelected() {
		return isSelected;
	}
	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
}
