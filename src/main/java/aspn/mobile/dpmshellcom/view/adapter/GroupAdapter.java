/*
 * Feeds an expandable list whose groups are GroupDbBean entries and whose children are the
 * UserDbBean users inside each group, reusing row views through one ViewHolder class. Row
 * listeners change the shared groupList and selectIdList in place. They report events to the
 * owning screen by sending messages to handler h, or by opening a DialogUtils dialog that is given
 * h and a message code. The static check_Chart switches every row between a delete mode and a
 * selection mode. In selection mode, group and child check states are kept in step with each other
 * and with selectIdList. Swiping a group row sideways toggles a panel with update and delete
 * buttons, and its open state is stored on the GroupDbBean.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.DetailActivity;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class GroupAdapter extends BaseExpandableListAdapter{

	/**
	 * Bundle key under which ChartClickListener stores the tapped user's id.
	 */
	private final String USER_ID = "ID";
	private final Globals g; 
	/**
	 * Static, so one value drives every instance. It is read only while rows are bound, so a
	 * change shows only after the list rebinds its rows. Zero hides the checkboxes and shows the
	 * delete button, and any other value does the reverse.
	 */
	public static int check_Chart; //선택 안하면 0 선택하면 1값 설정
	private LayoutInflater inflater;
	private Activity activity;
	/**
	 * touch_flag and x are one pair shared by the touch listeners of all group rows; x holds the
	 * ACTION_DOWN position of the latest gesture.
	 */
	private boolean touch_flag;
	private float x;
	private ArrayList<GroupDbBean> groupList;
	/**
	 * Ids of the checked users. The list is owned by the caller and changed in place, so the
	 * caller sees each selection change without being handed a copy.
	 */
	private ArrayList<String> selectIdList;
	/**
	 * Receives every event message from the rows and dialogs: code 9 after any selection change, 3
	 * for group row clicks, and 4, 6 and 7 through the DialogUtils calls.
	 */
	private Handler h;
	/**
	 * Used only by ChartClickListener; it must be set through setCheckHandler before that listener
	 * fires.
	 */
	private Handler checkHandler;
	
	public GroupAdapter(Activity activity,ArrayList<GroupDbBean> groupList,ArrayList<String> selectIdList,Handler h) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.groupList = groupList;
		this.selectIdList = selectIdList; 
		this.h = h;
		this.g = Globals.getInstance();
	}
	
	
	public Handler getCheckHandler() {
		return checkHandler;
	}


	public void setCheckHandler(Handler checkHandler) {
		this.checkHandler = checkHandler;
	}


	/**
	 * Shared by both row types: child rows fill img_photo through chk_char in getChildHolder, and
	 * group rows fill the remaining fields in getGroupView, so the fields a row type never sets
	 * stay null.
	 */
	public class ViewHolder{
		NetworkImageView img_photo;
		TextView txt_Name,txt_title,txt_phone,txt_team;
		ImageButton ib_child_dele;
		RelativeLayout rl_child;
		ImageView img_lower,img_char;
		LinearLayout ll_item,ll_back;
		Button btn_update,btn_delete;
		CheckBox chk_char;

	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	/**
	 * 자식항목 뷰 생성
	 */
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View view, final ViewGroup parent) {
		View v = view;
		final int groupPosi = groupPosition;
		final int childPosi = childPosition;
		// The child is looked up by both positions, so the child position must be within that
		// group's user list, as getChildrenCount reports.
		final UserDbBean bean = groupList.get(groupPosition).getUserList().get(childPosition);
		
		ViewHolder holder;
		if ( v == null){
			v = inflater.inflate(R.layout.item_tag_child, null);
            holder = getChildHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
		
		String url = null;
		// A null or empty photo URL leaves url null, so NetworkImageView shows the no_photo
		// default. Otherwise the userKey from Globals is appended as a query parameter.
		if(!"".equals(bean.getPhotoUrl()) && bean.getPhotoUrl() != null) {
			url = bean.getPhotoUrl() + "?userKey=" + g.userKey;
		} 
		
		holder.img_photo.setDefaultImageResId(R.drawable.no_photo);
		holder.img_photo.setErrorImageResId(R.drawable.no_photo);
		holder.img_photo.setImageUrl(url, VolleyTool.getInstance(activity).getImageLoader());
		
		if(check_Chart == 0){
			holder.chk_char.setVisibility(View.GONE);
			holder.ib_child_dele.setVisibility(View.VISIBLE);
		}
		else {
			holder.chk_char.setVisibility(View.VISIBLE);
			holder.ib_child_dele.setVisibility(View.GONE);
			
			holder.chk_char.setTag(bean);
			// 체크박스 클릭 리스너 설정
			holder.chk_char.setOnClickListener(new ChartClickListener());
		}
		// The check state is set on every bind because a reused view still carries the state of
		// the row it showed before.
		if(bean.getIs_check()){
			holder.chk_char.setChecked(true);
		}
		else{
			holder.chk_char.setChecked(false);
		}
		final ViewHolder vHolder = holder;
		// A check marks the child, adds its id, and marks the group once every child is checked.
		// For example, with 3 users of whom 2 are already checked, checking the third makes flag 3
		// equal to the size. An uncheck always clears the group flag.
		holder.chk_char.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(vHolder.chk_char.isChecked()){
					groupList.get(groupPosi).getUserList().get(childPosi).setIs_check(true);
					selectIdList.add(bean.getUserId());
					ArrayList<UserDbBean> userList = groupList.get(groupPosi).getUserList();
					int flag=0;
					for(int i=0; i<userList.size(); i++){
						if(userList.get(i).getIs_check()) {
							flag++;
						}
					}
					if(flag==userList.size()){
						groupList.get(groupPosi).setIs_check(true);
					}
				}
				else{
					groupList.get(groupPosi).getUserList().get(childPosi).setIs_check(false);
					// indexOf and remove act on the first matching id only.
					if(selectIdList.indexOf(bean.getUserId())>-1)
						selectIdList.remove(selectIdList.indexOf(bean.getUserId()));
					groupList.get(groupPosi).setIs_check(false);
				}
				h.sendEmptyMessage(9);
			}
		});
		
		// The extras are read from groupList when the click happens, not from the bean captured at
		// bind time.
		holder.rl_child.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("userId", groupList.get(groupPosi).getUserList().get(childPosi).getUserId());
				intent.putExtra("companyId", groupList.get(groupPosi).getUserList().get(childPosi).getCompanyId());
				intent.putExtra("bookmarkYn", groupList.get(groupPosi).getUserList().get(childPosi).getBookmarkYn());
				intent.setClass(activity, DetailActivity.class);
				activity.startActivity(intent);
			}
		});
		holder.ib_child_dele.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils du = new DialogUtils();
				// The dialog gets h, code 7 and both positions, so whatever removes the user is
				// done through h, not in this adapter.
				du.userGrpDele(activity, R.string.delete_title, h, 7, childPosition, groupPosition);
			}
		});
		holder.txt_Name.setText(bean.getName());
		holder.txt_phone.setText(Func.phoneNoSize(bean.getPhoneNo()));
		holder.txt_title.setText(bean.getOccpgrdDesc());
		
		return v;
	}
	/**
	 * Finds only the child-row views from item_tag_child.
	 */
	private ViewHolder getChildHolder(View layout) {

        ViewHolder viewHolder = new ViewHolder();

        viewHolder.img_photo = (NetworkImageView)layout.findViewById(R.id.img_photo);
        viewHolder.txt_Name = (TextView)layout.findViewById(R.id.txt_Name);
        viewHolder.txt_title = (TextView)layout.findViewById(R.id.txt_title);
        viewHolder.txt_phone = (TextView)layout.findViewById(R.id.txt_phone);
        viewHolder.ib_child_dele = (ImageButton)layout.findViewById(R.id.ib_tag_child_dele);
        viewHolder.rl_child = (RelativeLayout)layout.findViewById(R.id.rl_tag_child);
        viewHolder.chk_char = (CheckBox)layout.findViewById(R.id.chk_tag_child);
        
        return viewHolder;
    }
	private class ChartClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			UserDbBean bean = (UserDbBean)v.getTag();
			
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString(USER_ID, bean.getUserId());
			msg.setData(b);
			
			checkHandler.sendMessage(msg);
		}
	}
	/**
	 * 그룹항목 뷰 생성
	 */
	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		View v = convertView;
		final int posi = groupPosition;
		final GroupDbBean bean = groupList.get(groupPosition);
		ViewHolder holder;
		
		if(v==null){
			holder = new ViewHolder();
	    	// Inflating with the parent and false applies the parent's layout params without
	    	// attaching the view, which the list does itself.
	    	v = inflater.inflate(R.layout.item_group_team, parent,false);
	    	holder.txt_team = (TextView)v.findViewById(R.id.txt_team);
	    	holder.img_lower = (ImageView)v.findViewById(R.id.img_lower);
	    	holder.ll_item = (LinearLayout)v.findViewById(R.id.ll_group_item);
	    	holder.ll_back = (LinearLayout)v.findViewById(R.id.ll_group_back);
	    	holder.btn_update = (Button)v.findViewById(R.id.btn_group_update);
	    	holder.btn_delete = (Button)v.findViewById(R.id.btn_group_delete);
	    	holder.img_char = (ImageView)v.findViewById(R.id.chk_group_char);
	    	v.setTag(holder);
	    	}
	    	else{       
	    	holder = (ViewHolder)v.getTag();
	    	}
		
		if(isExpanded==true){
			holder.img_lower.setVisibility(ImageView.VISIBLE);
		}
		else{
			holder.img_lower.setVisibility(ImageView.GONE);
		}
		
		// The back panel's visibility comes back from the bean's flag, so a reused row shows the
		// state of its own group and not that of the group it held before.
		if(bean.getBack_flag()){
			holder.ll_back.setVisibility(ImageView.VISIBLE);
		}
		else{
			holder.ll_back.setVisibility(ImageView.GONE);
		}
		
		if(check_Chart == 0){
			holder.img_char.setVisibility(ImageView.GONE);
		}
		else{
			holder.img_char.setVisibility(ImageView.VISIBLE);
		}
		
		 
		
		if(bean.getIs_check()){
			holder.img_char.setBackgroundResource(R.drawable.chk_selected);
		}
		else{
			holder.img_char.setBackgroundResource(R.drawable.chk_chart);
		}
		
		// Toggles the whole group. Unchecking clears every user and removes their ids. Checking
		// adds ids only for users not already checked, since earlier child taps added the rest.
		// For example, with 4 users and 1 checked, 3 ids are added.
		holder.img_char.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ArrayList<UserDbBean> userList = bean.getUserList();
				if(groupList.get(posi).getIs_check()){
					groupList.get(posi).setIs_check(false);
					for(int i=0; i<userList.size(); i++){
						if(selectIdList.indexOf(userList.get(i).getUserId())>-1)
							selectIdList.remove(selectIdList.indexOf(userList.get(i).getUserId()));
						groupList.get(posi).getUserList().get(i).setIs_check(false);
					}
				}
				else{
					groupList.get(posi).setIs_check(true);
					for(int i=0; i<userList.size(); i++){
						if(!userList.get(i).getIs_check())
							selectIdList.add(userList.get(i).getUserId());
						groupList.get(posi).getUserList().get(i).setIs_check(true);
					}
				}
				h.sendEmptyMessage(9);
			}
		});
		
		// Sends code 3 with the group position in arg1 and arg2 set to 1 if expanded, otherwise 0.
		// This adapter never expands or collapses the group itself.
		holder.ll_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = groupPosition;
				if(isExpanded){
					msg.arg2 = 1;
				}
				else{
					msg.arg2 = 0;
				}
				h.sendMessage(msg);
			}
		});
		final ViewHolder rowHolder = holder;
		// Detects a sideways swipe on the group row to toggle the update/delete panel, storing the
		// new state through setBack_flag.
		holder.ll_item.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
					touch_flag = false;
		            x = arg1.getX();
		        }
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
		            float curX = arg1.getX();
		            // The swipe threshold is 50 pixels either way. For example, a down at x=200
		            // and an up at x=120 give a difference of 80, which counts as a swipe; an up
		            // at x=170 gives 30, which does not.
		            if ((x - curX) > 50 || (x - curX) < -50){
		            	touch_flag = true;
		            }
		            else{
		            	touch_flag = false;
		            }
		            if(touch_flag){
		            	if(rowHolder.ll_back.getVisibility()==View.VISIBLE){
		            		Animation animZoomOut = AnimationUtils.loadAnimation(activity, R.anim.list_item_out);
		            		rowHolder.ll_back.setVisibility(View.GONE);
		            		rowHolder.ll_back.startAnimation(animZoomOut);
		            		groupList.get(groupPosition).setBack_flag(false);
		            	}
		            	else {
		            		Animation animZoomIn = AnimationUtils.loadAnimation(activity, R.anim.list_item_in);
		            		rowHolder.ll_back.setVisibility(View.VISIBLE);
		            		rowHolder.ll_back.startAnimation(animZoomIn);
		            		groupList.get(groupPosition).setBack_flag(true);
		            	}
		            }
		        }
				if (arg1.getAction() == MotionEvent.ACTION_MOVE) {
					touch_flag = true;
	            }
				// Returning true consumes the event, so after a swipe the row's own touch
				// handling, which would fire the click listener above, does not see the ACTION_UP.
				return touch_flag;
			}
		});
		
		holder.btn_update.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils du = new DialogUtils();
				// Hands the group bean, h, code 4 and the position to the update dialog.
				du.grpUpdate(activity, groupList.get(groupPosition), h, R.string.tag_title_update, 4, groupPosition);
			}
		});
		holder.btn_delete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DialogUtils du = new DialogUtils();
				// Passes code 6 and the group position to the delete dialog; the removal happens
				// through h.
				du.grpDele(activity, R.string.delete_title, h, 6, groupPosition);
			}
		});
		holder.txt_team.setText(bean.getUserGrpNm());
    	return v;
	}
	/**
	 * 그룹항목 내 선언된 유저 수를 반환 -->
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return groupList.get(groupPosition).getUserList().size();
	}
	/**
	 * 전체 그룹 아이템 갯수를 가져옴 -->
	 */
	@Override
	public int getGroupCount() {
		return groupList.size();
	}
	/**
	 * 자식항목(유저)을 가져옴
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getUserList().get(childPosition);
	}
	/**
	 * 그룹 아이템을 가져옴
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}
	/**
	 * 아이템 id값을 구함
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * 아이템 id값을 구함
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids stay distinct only while a group has fewer than 1000 children. For example, group 2,
		// child 5 gives 2005.
		return groupPosition*1000 + childPosition;
	}
	/**
	 * 자식항목 선택 가능 여부
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
