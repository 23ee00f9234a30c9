/*
 * Shows each group in addGrp as a row with its name and a delete button. A tap on the button
 * passes the activity, a title string, the handler, LIST_DELE_GROUP, 0 and the row position to
 * DialogUtils.userGrpDele. The adapter itself never removes anything from addGrp.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.utils.DialogUtils;

import java.util.ArrayList;

public class DetailGrpAdapter extends BaseAdapter {

	/**
	 * Passed with the handler to userGrpDele on every delete tap.
	 */
	private final int LIST_DELE_GROUP = 2;

	private Handler h;
	private Activity activity;
	private ArrayList<GroupDbBean> addGrp;
	private LayoutInflater inflater;

	public DetailGrpAdapter(Activity activity, ArrayList<GroupDbBean> addGrp, Handler h) {
		this.activity = activity;
		this.addGrp = addGrp;
		this.inflater = LayoutInflater.from(activity);
		this.h = h;
	}

	public int getCount() {
		return addGrp.size();
	}

	public Object getItem(int position) {
		return addGrp.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		ViewHolder holder;
		GroupDbBean bean = addGrp.get(position);
		// Copied into a final local so the click listener can capture it; the listener is replaced
		// on every bind, so a recycled row reports its current position.
		final int posi = position;
		if (v == null) {
			v = inflater.inflate(R.layout.item_detail_grp, null);
			holder = new ViewHolder();
			holder.txt_Name = (TextView) v.findViewById(R.id.tv_detail_grp);
			holder.img = (ImageButton) v.findViewById(R.id.btn_detail_grp);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		holder.txt_Name.setText(bean.getUserGrpNm());
		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils du = new DialogUtils();
				du.userGrpDele(activity, R.string.delete_title, h, LIST_DELE_GROUP, 0, posi);
			}
		});
		return v;
	}


	public class ViewHolder {
		TextView txt_Name;
		ImageButton img;
	}
}
