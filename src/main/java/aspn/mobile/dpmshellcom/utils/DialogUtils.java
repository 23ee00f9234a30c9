/*
 * Shows confirm/cancel AlertDialogs whose positive button answers the caller, either by sending a
 * Message to the Handler it passed or by starting the Intent it passed. Cancel has a null listener
 * and only closes the dialog. The delete confirmations go through confirm(), which packs the
 * caller's what and two ints into one Message. One Handler can therefore tell the dialogs apart by
 * what and read the positions from arg1 and arg2.
 */
package aspn.mobile.dpmshellcom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;

import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.view.adapter.DialogListAdapter;

import java.util.ArrayList;

/**
 * 그룹 선택, 그룹명 입력, 삭제 확인, 전화/메일 확인 다이얼로그.
 * 확인을 누르면 넘겨받은 Handler로 메시지를 보낸다.
 */
public class DialogUtils {

	/**
	 * 그룹 선택 목록. 선택은 addGrp(추가)와 deleGrpNo(삭제할 그룹번호)에 바로 반영되고, 확인 시 what=1.
	 */
	@SuppressWarnings("unchecked")
	public void listDialog(Activity activity, int title, final Handler h, ArrayList<GroupDbBean> grpList,
			ArrayList<GroupDbBean> addGrp, ArrayList<?> deleGrpNo) {
		ListView list = new ListView(activity);
		list.setAdapter(new DialogListAdapter(activity, grpList, addGrp, (ArrayList<String>) deleGrpNo));
		new AlertDialog.Builder(activity).setTitle(title).setView(list)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends what=1 with no arguments, so the Handler has to look at the lists
						// it passed in to learn what was chosen.
						h.sendEmptyMessage(1);
					}
				}).setNegativeButton("취소", null).show();
	}

	/**
	 * 그룹명 입력. 입력한 이름을 group에 넣고 what(arg1=pos)을 보낸다.
	 */
	public void grpUpdate(Activity activity, final GroupDbBean group, final Handler h, int title, final int what, final int pos) {
		final EditText edt = new EditText(activity);
		edt.setSingleLine();
		edt.setText(group.getUserGrpNm());
		new AlertDialog.Builder(activity).setTitle(title).setView(edt)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bean is changed in place before the message goes out, so the Handler
						// sees the new name through the same GroupDbBean; an empty entry is stored
						// as an empty string.
						group.setUserGrpNm(edt.getText().toString());
						h.obtainMessage(what, pos, 0).sendToTarget();
					}
				}).setNegativeButton("취소", null).show();
	}

	/**
	 * 그룹 삭제 확인. what(arg1=pos)
	 */
	public void grpDele(Activity activity, int title, Handler h, int what, int pos) {
		confirm(activity, title, h, what, pos, 0);
	}

	/**
	 * 그룹에서 사용자 삭제 확인. what(arg1=group, arg2=child)
	 */
	public void userGrpDele(Activity activity, int title, Handler h, int what, int child, int group) {
		// The group position goes in arg1 and the child position in arg2, the reverse of this
		// method's parameter order.
		confirm(activity, title, h, what, group, child);
	}

	/**
	 * 번호(메일)를 보여주고 확인하면 intent를 실행한다.
	 */
	public void pointDialog(final Activity activity, String value, int title, final Intent intent) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(value)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(intent);
					}
				}).setNegativeButton("취소", null).show();
	}

	private void confirm(Activity activity, int title, final Handler h, final int what, final int arg1, final int arg2) {
		new AlertDialog.Builder(activity).setTitle(title)
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						h.obtainMessage(what, arg1, arg2).sendToTarget();
					}
				}).setNegativeButton("취소", null).show();
	}
}
