package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;

import java.util.ArrayList;

/**
 * Checkbox list of all groups in grpList. Clicks change the caller's addGrp and deleGrpNo lists in
 * place.
 */
public class DialogListAdapter extends BaseAdapter {

	private ArrayList<GroupDbBean> grpList;
	private ArrayList<GroupDbBean> addGrp;
	private ArrayList<String> addNo;
	private ArrayList<String> deleGrpNo;
	private LayoutInflater inflater;

	public DialogListAdapter(Activity a, ArrayList<GroupDbBean> grpList, ArrayList<GroupDbBean> addGrp, ArrayList<String> deleGrpNo) {
		this.grpList = grpList;
		this.addGrp = addGrp;
		this.deleGrpNo = deleGrpNo;
		// addNo holds the group numbers selected when the adapter was built and is not changed
		// afterwards; it decides which unchecked groups are queued for deletion.
		this.addNo = new ArrayList<String>();
		this.inflater = LayoutInflater.from(a);
		
		for (int i = 0; i < addGrp.size(); i++) {
			addNo.add(addGrp.get(i).getUserGrpNo());
		}
	}

	public int getCount() {
		return grpList.size();
	}

	public Object getItem(int position) {
		return grpList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		ViewHolder holder;
		final GroupDbBean bean = grpList.get(position);
		final int posi = position;
		if (v == null) {
			v = inflater.inflate(R.layout.item_dialog_list, null);
			holder = new ViewHolder();
			holder.txt_Name = (TextView) v.findViewById(R.id.tv_dialog_grpNm);
			holder.chk = (CheckBox) v.findViewById(R.id.cb_dialog_grp);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		
		// The checked state comes from addGrp as it is now, so a rebound row shows the last tap.
		boolean checked = false;
		for (int i = 0; i < addGrp.size(); i++) {
			if (addGrp.get(i).getUserGrpNo().equals(bean.getUserGrpNo())) {
				checked = true;
			}
		}
		holder.chk.setChecked(checked);
		holder.txt_Name.setText(bean.getUserGrpNm());
		final ViewHolder holder1 = holder;
		// The checkbox has already toggled when onClick runs, so isChecked gives the new state.
		holder.chk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (holder1.chk.isChecked()) {
					// Checking adds the group and takes its number off the delete list if it is
					// there.
					addGrp.add(grpList.get(posi));
					deleGrpNo.remove(grpList.get(posi).getUserGrpNo());
				} else {
					
					for (int i = 0; i < addGrp.size(); i++) {
						if (addGrp.get(i).getUserGrpNo().equals(grpList.get(posi).getUserGrpNo())) {
							addGrp.remove(i--);
						}
					}

					// Only groups selected when the adapter was built are queued for deletion; a
					// group checked and then unchecked here is only removed from addGrp.
					if (-1 < addNo.indexOf(grpList.get(posi).getUserGrpNo())) {
						deleGrpNo.add(grpList.get(posi).getUserGrpNo());
					}

				}
			}
		});
		return v;
	}

	public class ViewHolder {
		TextView txt_Name;
		CheckBox chk;
	}
}
