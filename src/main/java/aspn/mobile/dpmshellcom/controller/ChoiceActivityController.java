package aspn.mobile.dpmshellcom.controller;

import aspn.mobile.dpmshellcom.activity.ChoiceActivity;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.DeptDb;

import java.util.ArrayList;

public class ChoiceActivityController {
	private static String TAG = "ChoiceActivityController";
	public static ChoiceActivityController instance; // controller instance
	public ChoiceActivity activity;

	/**
	 * One shared controller; each call rebinds it to the given activity.
	 */
	public static ChoiceActivityController getInstance(ChoiceActivity activity) {
		if (instance == null) {
			instance = new ChoiceActivityController();
		}
		instance.activity = activity;
		return instance;
	}

	/****
	 * 
	 * @param bean
	 *            person
	 * @param delete_List
	 * @param id_List
	 */
	public void toggleUser(UserDbBean bean,
			ArrayList<UserDbBean> delete_List, ArrayList<String> id_List) {

		// Toggles the person. If already chosen, the person is unchecked and removed from both
		// lists; otherwise checked and added to both. The two lists stay in step.
		if (id_List.indexOf(bean.getUserId()) != -1) {
			bean.setIs_check(false);
			id_List.remove(bean.getUserId());
			for (int i = 0; i < delete_List.size(); i++) {
				if (bean.getUserId().equals(delete_List.get(i).getUserId())) {
					delete_List.remove(delete_List.get(i));
					break;

				}
			}
		} else {
			bean.setIs_check(true);
			delete_List.add(bean);
			id_List.add(bean.getUserId());
		}

	}

	/***
	 * 
	 * @param user_Id
	 *            person id
	 * @param deptList
	 * @param delet_List
	 * @param id_List
	 */
	public void delete_TopList(String user_Id, ArrayList<DeptDbBean> deptList,
			ArrayList<UserDbBean> delet_List, ArrayList<String> id_List) {
		// Unchecks the person and that person's department in every department listing them; the
		// break leaves only the inner loop.
		id_List.remove(user_Id);
		for (int i = 0; i < deptList.size(); i++) {
			for (int j = 0; j < deptList.get(i).getUserList().size(); j++) {
				UserDbBean userBean = deptList.get(i).getUserList().get(j);
				if (userBean.getUserId().equals(user_Id)) {
					userBean.setIs_check(false);
					deptList.get(i).setIs_check(false);
					break;
				}
			}
		}

	}

	/***
	 * 
	 * 
	 * @param deptList
	 * @param search_Edit
	 * @param id_List
	 */
	public void searchDeptList(ArrayList<DeptDbBean> deptList, String search_Edit,
			ArrayList<String> id_List, String loginId) {
		DeptDb deptDb = new DeptDb(activity);
		// Refills deptList from the search, then restores the check marks of ids already chosen.
		deptDb.searchDeptList(deptList, search_Edit, loginId);
		for (int i = 0; i < id_List.size(); i++) {
			for (int j = 0; j < deptList.size(); j++) {
				int flag = 0;
				for (int z = 0; z < deptList.get(j).getUserList().size(); z++) {
					UserDbBean user = deptList.get(j).getUserList().get(z);
					if (id_List.get(i).equals(user.getUserId())) {
						user.setIs_check(true);
					}
					if (user.getIs_check()) {
						flag++;
					}
				}
				// A department is checked only when flag reaches its user count; the matched user
				// is counted too. Example: three users all checked gives flag 3, so the department
				// is checked; one unchecked user leaves flag under 3.
				if (flag == deptList.get(j).getUserList().size()) {
					deptList.get(j).setIs_check(true);
				}
			}
		}
	}
}
