/*
 * Feeds an expandable list with departments as group rows and each department's users as child
 * rows, reading both straight from the list passed to the constructor. Each row inflates its
 * layout once and keeps its views in a tagged ViewHolder for reuse. Child rows show name, title,
 * formatted phone, a photo loaded through Volley and the user's check state. Tapping a
 * department's check flips that bean's flag and sends the constructor's handler a message carrying
 * the group position, leaving any redraw to the receiver.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.Func;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class UserListAdapter extends BaseExpandableListAdapter {

	private Context ctx;
	private LayoutInflater inflater;
	private ArrayList<DeptDbBean> deptList;
	/**
	 * Shared by all instances; each new adapter stops the old queue and replaces it with a fresh one.
	 */
	public static RequestQueue queue;
	private final Globals g ;
	private Handler h;
	private Handler choice_Handler;
	
	public UserListAdapter(Context ctx,ArrayList<DeptDbBean> deptList,Handler h){
		
		this.ctx = ctx;
		if (queue != null) queue.stop();
		queue = Volley.newRequestQueue(ctx);
		this.inflater = LayoutInflater.from(ctx);
		this.deptList = deptList;
		this.h = h;
		g = Globals.getInstance();
	}
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		return this.deptList.get(groupPosition).getUserList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		
		// Child ids combine both positions, e.g. group 2, child 5 gives 205.
		return groupPosition*100+childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		ViewHolder hold = null;
		// The row reflects the bean at these positions, whatever the reused view showed before.
		final UserDbBean bean = deptList.get(groupPosition).getUserList().get(childPosition);

		// A null convertView means a fresh row; otherwise its tag already holds the ViewHolder
		// built when it was first inflated.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_user, null);
			hold = getChildViewHolder(convertView);
			convertView.setTag(hold);
		}else{
			hold = (ViewHolder) convertView.getTag();
		}
		hold.txt_Name.setText(bean.getName());
		hold.txt_title.setText(bean.getOccpgrdDesc());
		hold.txt_phone.setText(Func.phoneNoSize(bean.getPhoneNo()));
		// Keeping the check image unfocusable leaves clicks on the row to the list itself.
		hold.chk_char.setFocusable(false);


		// Photo request carries the user key as a query parameter
		String photo_url = bean.getPhotoUrl();
		// An empty URL is turned into null, so it is treated like a missing photo.
		if( photo_url == null || photo_url.equals("")){
			photo_url = null;
		}else{
			photo_url +="?userKey="+g.userKey;
		}
		// Default and error images are set before the URL, so the placeholder applies from the
		// moment loading starts.
		hold.img_photo.setDefaultImageResId(R.drawable.no_photo);
		hold.img_photo.setErrorImageResId(R.drawable.no_photo);
		hold.img_photo.setImageUrl(photo_url, VolleyTool.getInstance(ctx).getImageLoader());
	 

		// The check image is chosen from the bean's flag on every bind, since a reused view may
		// show another user's state.
		if(bean.getIs_check()){
			hold.chk_char.setBackgroundResource(R.drawable.chk_selected);
		}else{
			hold.chk_char.setBackgroundResource(R.drawable.chk_chart);
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this.deptList.get(groupPosition).getUserList().size();
		
	}

	@Override
	public Object getGroup(int groupPosition) {
		
		return this.deptList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.deptList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder hold = null;
		final DeptDbBean bean = this.deptList.get(groupPosition);
		final int post = groupPosition;

		if(convertView == null){
			// Group rows use their own layout, so their ViewHolder fills only the department
			// fields.
			convertView = inflater.inflate(R.layout.item_dept, null);
			hold = getGroupViewHolder(convertView);
			convertView.setTag(hold);
		}else{
			hold = (ViewHolder) convertView.getTag();

		}

		if(bean.getIs_check()){
			hold.chk_dept.setBackgroundResource(R.drawable.chk_selected);
		}else{
			hold.chk_dept.setBackgroundResource(R.drawable.chk_chart);
		}

		// Toggle the department check and notify the handler with the group position
		hold.chk_dept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(bean.getIs_check()) bean.setIs_check(false);
				else bean.setIs_check(true);
				
				Message msg = new Message();
				// What 1 marks a department toggle, and arg1 tells the receiver which group
				// changed.
				msg.what = 1;
				msg.arg1 = post;
				h.sendMessage(msg);
			}
		});
		hold.txt_dept.setText(bean.getDeptNm());

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		
		return true;
	}

	/**
	 * One holder type serves both row kinds; the fields a given layout lacks stay null.
	 */
	public class ViewHolder{
		TextView txt_Name;
		TextView txt_title;
		TextView txt_phone;
		TextView txt_dept;
		NetworkImageView img_photo;
		ImageView chk_char;
		ImageView chk_dept;
	}
	private ViewHolder getGroupViewHolder(View layout ){
		
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.txt_dept = (TextView) layout.findViewById(R.id.txt_dept);
		// The group layout's check image uses the same id as the child layout's.
		viewHolder.chk_dept = (ImageView) layout.findViewById(R.id.chk_char);

		
		return viewHolder;
	}
	private ViewHolder getChildViewHolder(View layout ){
		
		ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.img_photo = (NetworkImageView) layout.findViewById(R.id.img_photo);
		viewHolder.txt_Name = (TextView) layout.findViewById(R.id.txt_Name);
		viewHolder.txt_title = (TextView) layout.findViewById(R.id.txt_title);
		viewHolder.txt_phone = (TextView) layout.findViewById(R.id.txt_phone);
		viewHolder.chk_char = (ImageView) layout.findViewById(R.id.chk_char);

		
		return viewHolder;
	}
	
	
	public Handler getChoice_Handler() {
		return choice_Handler;
	}
	public void setChoice_Handler(Handler choice_Handler) {
		this.choice_Handler = choice_Handler;
	}
}
