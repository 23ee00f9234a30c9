/*
 * Binds a list of departments to an expandable list: each group row is a department and its
 * children are that department's users. Child rows show photo, name, phone and title, and a
 * bookmark toggle or a selection checkbox, chosen by the static check_Chart. A horizontal swipe
 * reveals a panel of contact buttons. Checking rows or whole groups edits two parallel id lists
 * owned by the caller and the group's is_check flag, then sends message 4 to the caller's Handler.
 * Bookmark changes run on a worker thread and report 3 on success or 2 on failure through the same
 * Handler.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.DetailActivity;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.controller.ActivityController;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class TeamAdapter extends BaseExpandableListAdapter {
	public String pushY ="pushY";
	
	private String TAG = "TeamAdapter";
	/**
	 * Static, so one value drives every adapter instance: 0 shows the bookmark icon and hides all
	 * checkboxes, and any other value shows the checkboxes instead.
	 */
	public static int check_Chart;
	private ArrayList<DeptDbBean> deptList;
	private LayoutInflater inflater;
	private Activity activity;
	private Handler h;
	private ArrayList<String> selectIdList; //键checkbox选中的控件
	/**
	 * Kept parallel to selectIdList: index i holds the company id of the user at index i there, so
	 * every add and remove touches both lists at the same index.
	 */
	private ArrayList<String> selectCompanyIdList;
	/**
	 * Shared by all rows: set by myOnTouch and returned from every row's onTouch. A true value
	 * consumes the event, so a swipe does not also fire the click on the same view.
	 */
	private boolean touch_flag;
	/**
	 * X coordinate of the last ACTION_DOWN on any child row, compared against the ACTION_UP
	 * position to detect a swipe.
	 */
	private float x;
	private UserDb db;
	private AspnToast toast;
	private Globals g;
	
	public TeamAdapter(Activity activity, ArrayList<DeptDbBean> teamList,
			ArrayList<String> selectIdList, ArrayList<String> selectCompanyIdList,UserDb db,Handler h) {
		this.activity = activity;
		this.deptList = teamList;
		inflater = LayoutInflater.from(activity);
		this.selectIdList = selectIdList;
		this.selectCompanyIdList = selectCompanyIdList;
		this.toast = new AspnToast(activity);
		this.db = db;
		this.h=h;
		g=Globals.getInstance();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return deptList.get(groupPosition).getUserList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Example: group 2, child 5 gives 2005. Ids stay distinct while each group holds at most
		// 1000 children, which hasStableIds relies on.
		return groupPosition * 1000 + childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, final ViewGroup parent) {
		View v = convertView;
		final int groupPosi = groupPosition;
		final int childPosi = childPosition;
		final UserDbBean bean = deptList.get(groupPosition).getUserList()
				.get(childPosition);
		// Rows are recycled, so the holder is cached in the view's tag and every listener below is
		// set again on each bind to capture the current bean and positions.
		final ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.item_child_user, null);
			holder = getChildHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// 判断是否显示选择框
		if (check_Chart == 0) {
			holder.chk_char.setVisibility(View.GONE);
			holder.img_frav.setVisibility(View.VISIBLE);
		} else {
			holder.chk_char.setVisibility(View.VISIBLE);
			holder.img_frav.setVisibility(View.GONE);
		}

		// Only an exact "Y" shows the liked icon; any other value, null included, shows the
		// unliked one.
		if ("Y".equals(bean.getBookmarkYn())) {
			holder.img_frav.setBackgroundResource(R.drawable.ic_btnlike);
		} else {
			holder.img_frav.setBackgroundResource(R.drawable.ic_btn_unlike);
		}

		// The checkbox state is rebuilt from selectIdList on every bind, because a recycled view
		// may still carry the state of another user.
		if (selectIdList.indexOf(bean.getUserId()) == -1) {
			holder.chk_char.setChecked(false);
		} else {
			holder.chk_char.setChecked(true);
		}

		// back_flag is stored on the bean, so a panel opened by a swipe stays open when the row
		// scrolls away and is rebound.
		if (bean.getBack_flag() == 0) {
			holder.rl_back.setVisibility(View.GONE);
		} else {
			holder.rl_back.setVisibility(View.VISIBLE);
		}

		holder.txt_Name.setText(bean.getName());
		holder.txt_phone.setText(Func.phoneNoSize(bean.getPhoneNo()));
		holder.txt_title.setText(bean.getOccpgrdDesc());

		String url=null;
		// The empty check runs first and works even on null; url stays null when the photo URL is
		// missing or empty, and otherwise gets the global userKey appended as a query parameter.
		if (!"".equals(bean.getPhotoUrl())&&bean.getPhotoUrl()!=null)
			url=bean.getPhotoUrl()+"?userKey="+g.userKey;
		holder.img_photo.setImageUrl(url, VolleyTool.getInstance(activity).getImageLoader());
		final ViewHolder childHolder = holder;
		holder.chk_char.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (childHolder.chk_char.isChecked()) {
					TeamAdapter.this.selectIdList.add(bean.getUserId());
					TeamAdapter.this.selectCompanyIdList.add(bean.getCompanyId());
					// Counts how many of this group's users are now selected; for a group of 3
					// with 2 already chosen, checking the third gives 3 == 3 and marks the whole
					// group checked.
					int flag = 0;
					ArrayList<UserDbBean> userList = deptList.get(groupPosi)
							.getUserList();
					for (int i = 0; i < userList.size(); i++) {
						if (TeamAdapter.this.selectIdList
								.indexOf(userList.get(i).getUserId()) > -1) {
							flag++;
						}
					}
					if (flag == userList.size()) {
						deptList.get(groupPosi).setIs_check(true);
					}
				} else {
					// The same index is removed from both lists to keep them parallel; unchecking
					// any one user always clears the group's checked flag.
					int idx = selectIdList.indexOf(bean.getUserId());
					TeamAdapter.this.selectIdList.remove(idx);
					TeamAdapter.this.selectCompanyIdList.remove(idx);
					deptList.get(groupPosi).setIs_check(false);
				}
				TeamAdapter.this.h.sendEmptyMessage(4);
			}
		});

		holder.img_frav.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bookmark request runs off the UI thread. The Handler receives 3 after the
				// database and in-memory bean are updated, or 2 when the server result is not 1;
				// an exception sends no message at all.
				new Thread() {
					public void run() {
						try {
							ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
							// Only an exact "N" adds a bookmark; any other value, "Y" included,
							// takes the delete branch.
							if ("N".equals(bean.getBookmarkYn())) {
								int i=ac.postBookmark(bean.getUserId(), bean.getCompanyId());
								if (1==i) {
									db.updateUser(bean.getUserId(), UserDb.FIELD_BOOKMARK_YN, "Y");
									deptList.get(groupPosi).getUserList().get(childPosi).setBookmarkYn("Y");
									TeamAdapter.this.h.sendEmptyMessage(3);
								}else {
									TeamAdapter.this.h.sendEmptyMessage(2);
								}
							} else {
								int i = ac.deleteBookmark(bean.getUserId(), bean.getCompanyId());
								if (1 == i) {
									db.updateUser(bean.getUserId(), UserDb.FIELD_BOOKMARK_YN, "N");
									deptList.get(groupPosi).getUserList().get(childPosi).setBookmarkYn("N");
									TeamAdapter.this.h.sendEmptyMessage(3);
								}else {
									TeamAdapter.this.h.sendEmptyMessage(2);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		});

		// 打开详细资料
		holder.rl_child.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras are read from deptList at click time, so a bookmark toggled since the
				// bind is passed on with its current value.
				Intent intent = new Intent();
				intent.putExtra("userId", deptList.get(groupPosi).getUserList()
						.get(childPosi).getUserId());
				intent.putExtra("companyId", deptList.get(groupPosi)
						.getUserList().get(childPosi).getCompanyId());
				intent.putExtra("bookmarkYn", deptList.get(groupPosi).getUserList()
						.get(childPosi).getBookmarkYn());
				Log.i(TAG, "ConvertDetailsPosi");
				intent.setClass(activity, DetailActivity.class);
				activity.startActivity(intent);
			}
		});

		// The same swipe handler is attached to the panel, the row and every contact button, so a
		// swipe that starts on any of them toggles the panel.
		holder.rl_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.rl_child.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.ib_message.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.ib_sellphone.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.ib_phone.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.ib_email.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				myOnTouch(event, childHolder, groupPosi, childPosi);
				return touch_flag;
			}
		});

		holder.ib_message.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty mobile number shows a toast instead of the dialog.
				if ("".equals(bean.getMobileNo())) {
					toast.showToast(R.string.no_phone);
				} else {
					DialogUtils du = new DialogUtils();
					Intent in = new Intent(Intent.ACTION_SENDTO, Uri
							.parse("smsto:" + bean.getMobileNo()));
					du.pointDialog(activity, bean.getMobileNo(),
							R.string.Message, in);
				}
			}
		});

		holder.ib_sellphone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only an exactly empty number shows the toast; otherwise a confirmation dialog is
				// shown with a call intent for the mobile number.
				if ("".equals(bean.getMobileNo())) {
					toast.showToast(R.string.no_phone);
				} else {
					DialogUtils du = new DialogUtils();
					Intent in = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + bean.getMobileNo()));
					du.pointDialog(activity, bean.getMobileNo(), R.string.call,
							in);
				}
			}
		});

		// Uses the office phone number, unlike the button above, which uses the mobile number.
		holder.ib_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("".equals(bean.getPhoneNo())) {
					toast.showToast(R.string.no_phone);
				} else {
					DialogUtils du = new DialogUtils();
					Intent in = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + bean.getPhoneNo()));
					du.pointDialog(activity, bean.getPhoneNo(), R.string.call,
							in);
				}
			}
		});

		holder.ib_email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses a mailto intent for the user's email address; an empty address shows the
				// no_email toast instead.
				if ("".equals(bean.getEmail())) {
					toast.showToast(R.string.no_email);
				} else {
					DialogUtils du = new DialogUtils();
					Intent in = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("mailto:" + bean.getEmail()));
					du.pointDialog(activity, bean.getEmail(), R.string.email,
							in);
				}
			}
		});
		return v;
	}

	/**
	 * ACTION_DOWN records the start X and resets touch_flag. ACTION_UP compares the end X with it:
	 * a move of more than 50 in either direction counts as a swipe. Example: down at 200 and up at
	 * 140 gives 60, which toggles the back panel. Up at 170 gives 30, which is treated as a tap
	 * and left to the click listener.
	 */
	private void myOnTouch(MotionEvent event, ViewHolder holder, int groupPosi,
			int childPosi) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touch_flag = false;
			x = event.getX();
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			float curX = event.getX();
			if (x - curX > 50 || x - curX < -50) {
				touch_flag = true;
			} else {
				touch_flag = false;
			}

			if (touch_flag) {
				// The visibility change comes before the animation and is mirrored into back_flag,
				// so the state survives recycling of the row.
				if (holder.rl_back.getVisibility() == View.VISIBLE) {
					Animation out = AnimationUtils.loadAnimation(activity,
							R.anim.list_item_out);
					holder.rl_back.setVisibility(View.GONE);
					holder.rl_back.startAnimation(out);
					deptList.get(groupPosi).getUserList().get(childPosi)
							.setBack_flag(0);
				} else {
					Animation in = AnimationUtils.loadAnimation(activity,
							R.anim.list_item_in);
					holder.rl_back.setVisibility(View.VISIBLE);
					holder.rl_back.startAnimation(in);
					deptList.get(groupPosi).getUserList().get(childPosi)
							.setBack_flag(1);
				}
			}
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return deptList.get(groupPosition).getUserList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return deptList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return deptList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		// The group holder fills only txt_team, img_lower and img_char of the shared ViewHolder
		// class.
		final DeptDbBean bean = deptList.get(groupPosition);
		final int posi = groupPosition;
		ViewHolder holder;
		if (v == null) {
			holder = new ViewHolder();
			v = inflater.inflate(R.layout.item_group_team, parent, false);
			holder.txt_team = (TextView) v.findViewById(R.id.txt_team);
			holder.img_lower = (ImageView) v.findViewById(R.id.img_lower);
			holder.img_char = (ImageView) v.findViewById(R.id.chk_group_char);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// 区分隐藏的向上和向下的箭头
		if (isExpanded) {
			holder.img_lower.setVisibility(View.VISIBLE);
		} else {
			holder.img_lower.setVisibility(View.GONE);
		}

		// 判断是否显示选择框
		if (check_Chart == 0) {
			holder.img_char.setVisibility(View.GONE);
		} else {
			holder.img_char.setVisibility(View.VISIBLE);
		}

		// The group's checkbox is an ImageView, so its checked look comes only from the background
		// drawable chosen from is_check.
		if (bean.getIs_check()) {
			holder.img_char.setBackgroundResource(R.drawable.chk_selected);
		} else {
			holder.img_char.setBackgroundResource(R.drawable.chk_chart);
		}

		holder.img_char.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<UserDbBean> userList = bean.getUserList();
				// If the group was checked, every one of its users is removed from both lists;
				// otherwise each user not yet selected is added. Users already present are
				// skipped, which keeps both lists free of duplicates.
				if (deptList.get(posi).getIs_check()) {
					deptList.get(posi).setIs_check(false);
					for (int i = 0; i < userList.size(); i++) {
						// Removes the user's id and the company id at the same index; a user not
						// selected is skipped.
						int idx = TeamAdapter.this.selectIdList.indexOf(userList.get(i).getUserId());
						if (idx > -1) {
							TeamAdapter.this.selectIdList.remove(idx);
							TeamAdapter.this.selectCompanyIdList.remove(idx);
						}
					}
				} else {
					deptList.get(posi).setIs_check(true);
					for (int i = 0; i < userList.size(); i++) {
						if (TeamAdapter.this.selectIdList.indexOf(userList.get(i).getUserId()) == -1) {
							TeamAdapter.this.selectIdList.add(userList.get(i).getUserId());
							TeamAdapter.this.selectCompanyIdList.add(userList.get(i).getCompanyId());
						}
					}
				}
				TeamAdapter.this.h.sendEmptyMessage(4);
			}
		});

		holder.txt_team.setText(deptList.get(groupPosition).getDeptNm());
		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Declared stable because the ids come from positions: the group position here and the
		// formula in getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Looks up every child-row view once, when the row is first inflated; getChildView then
	 * reaches them through the view's tag.
	 */
	private ViewHolder getChildHolder(View layout) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.img_photo = (NetworkImageView) layout
				.findViewById(R.id.img_photo);
		viewHolder.txt_Name = (TextView) layout.findViewById(R.id.txt_Name);
		viewHolder.txt_title = (TextView) layout.findViewById(R.id.txt_title);
		viewHolder.txt_phone = (TextView) layout.findViewById(R.id.txt_phone);
		viewHolder.img_frav = (ImageView) layout.findViewById(R.id.img_frav);
		viewHolder.chk_char = (CheckBox) layout.findViewById(R.id.chk_char);
		viewHolder.rl_child = (RelativeLayout) layout
				.findViewById(R.id.rl_child);
		viewHolder.rl_back = (LinearLayout) layout
				.findViewById(R.id.rl_child_back);
		viewHolder.ib_message = (ImageButton) layout
				.findViewById(R.id.ib_child_message);
		viewHolder.ib_sellphone = (ImageButton) layout
				.findViewById(R.id.ib_child_sellphone);
		viewHolder.ib_phone = (ImageButton) layout
				.findViewById(R.id.ib_child_phone);
		viewHolder.ib_email = (ImageButton) layout
				.findViewById(R.id.ib_child_email);
		return viewHolder;
	}

	/**
	 * One holder type serves both row kinds: child rows fill the fields from img_photo to
	 * ib_email, and group rows fill the last three.
	 */
	public class ViewHolder {
		private NetworkImageView img_photo;
		private TextView txt_Name;
		private TextView txt_title;
		private TextView txt_phone;
		private ImageView img_frav;
		private CheckBox chk_char;
		private RelativeLayout rl_child;
		/**
		 * Declared as a LinearLayout to match the view found under rl_child_back; this is the
		 * panel that a swipe shows or hides.
		 */
		private LinearLayout rl_back;

		private ImageButton ib_message;
		private ImageButton ib_sellphone;
		private ImageButton ib_phone;
		private ImageButton ib_email;

		private TextView txt_team;
		private ImageView img_lower;
		private ImageView img_char;

	}
}
