/*
 * Backs a user list where each row shows photo, name, title and phone, a bookmark toggle, a
 * file-transfer checkbox, and a hidden strip of message, mobile call, office call and email
 * buttons. Checkbox taps keep the caller-owned selectIdList and selectCompanyIdList in step and
 * notify handler h. Bookmark taps call the server on a worker thread, then update the local UserDb
 * and the bean, then notify h. A horizontal swipe on the row or the strip is measured in
 * myOnTouch, slides the strip in or out, and records the position in menuViewShowPositionList so
 * that getView can restore the strip on redraw. The static check_Chart switches every row between
 * bookmark mode and checkbox mode.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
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
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.DialogUtils;
import aspn.mobile.dpmshellcom.utils.Func;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/***
 * 메인화면 어뎁터 
 */
public class GanadaAdapter extends BaseAdapter{
	/** [1] 필드 */
	/** [1-1] 공통 */
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<UserDbBean> user_List;//조직도 리스트
	/**
	 * selectIdList and selectCompanyIdList are parallel lists, so entry i of one belongs with
	 * entry i of the other; both come from the caller, so changes made here are visible there.
	 */
	private ArrayList<String> selectIdList;//선택된 id list
	private ArrayList<String> selectCompanyIdList;
	/** [1-2] 기타 */
	private AspnToast toast;
	private UserDb db;
	/**
	 * Gets empty messages: 4 after a checkbox change, 3 after a bookmark change succeeded, and 2
	 * after one failed.
	 */
	private Handler h;
	private Handler checkHandler;
	private final Globals g;
	/** [1-3] 현재 상태 */
	public static int check_Chart;//현재상태 값
	/**
	 * touch_flag and x are shared by all rows: x holds the down coordinate of the latest gesture,
	 * and touch_flag records whether the last up event was a swipe; every touch listener returns
	 * touch_flag.
	 */
	private boolean touch_flag;
	private float x;
	/**
	 * Positions whose action strip is open; without this list a recycled view would carry another
	 * row's strip state.
	 */
	private ArrayList<Integer> menuViewShowPositionList;
	
	/**
	 * 멤버필드 초기화
	 * @param context
	 * @param selectIdList
	 * @param selectCompanyIdList
	 * @param user_list
	 * @param db
	 * @param h 
	 */
	public GanadaAdapter(Activity context, ArrayList<String> selectIdList,ArrayList<String> selectCompanyIdList , ArrayList<UserDbBean> user_list,  UserDb db, Handler h) {
		super();
		this.activity = context;
		inflater = LayoutInflater.from(context);
		this.user_List = user_list;
		this.selectIdList = selectIdList;
		this.selectCompanyIdList = selectCompanyIdList;
		toast = new AspnToast(activity);
		this.db = db;
		this.h = h;
		menuViewShowPositionList = new ArrayList<Integer>();
		g = Globals.getInstance();
	}

	/**
	 * list 수
	 */
	public int getCount() {
		return user_List.size();
	}
	/**
	 * 사용자 클래스
	 */
	public Object getItem(int position) {
		return user_List.get(position);
	}
	/**
	 * postion
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder=null;
    	final UserDbBean bean = user_List.get(position);
    	// Captured for the listeners, which read user_List at this index when they fire rather
    	// than when the row is bound.
    	final int posi = position;
		if(v == null){
			v = inflater.inflate(R.layout.item_child_user, null);
			holder = getViewHolder(v);
			v.setTag(holder);
		}else{
			holder = (ViewHolder)v.getTag();
		}
		if("Y".equals(bean.getBookmarkYn())){
			holder.img_frav.setBackgroundResource(R.drawable.ic_btnlike);
		}else{
			holder.img_frav.setBackgroundResource(R.drawable.ic_btn_unlike);
		}
		
		//파일전송
		if(-1 == selectIdList.indexOf(bean.getUserId())){
            holder.chk_char.setChecked(false);
        }else{
            holder.chk_char.setChecked(true);
        }
		
		//터치시 메뉴 보여주기 (position을 검사해서 현재포지션의 구조가 true일 경우에 보여준다.)
		if(menuViewShowPositionList.indexOf(position) == -1)
		{
			// position is autoboxed to Integer for indexOf, so the lookup matches by value.
			holder.rl_back.setVisibility(View.GONE);
		}else
		{
			holder.rl_back.setVisibility(View.VISIBLE);
		}
		
		
		// 0 means chart mode is off: the bookmark icon shows and the checkbox hides.
		if(check_Chart== 0) {//파일차트가 꺼져있을시
            holder.chk_char.setVisibility(View.GONE);
            holder.img_frav.setVisibility(View.VISIBLE);
        } else		
        {//파일차트가 켜져있을시
        	holder.chk_char.setVisibility(View.VISIBLE);
        	holder.img_frav.setVisibility(View.GONE);
        	holder.chk_char.setTag(bean);
			holder.chk_char.setOnClickListener(new ChartClickListener());
        }
		final ViewHolder currentHolder = holder;
		// By the time onClick runs, the checkbox has already toggled, so isChecked gives the new
		// state. Checked appends both ids; unchecked removes both at the index found in
		// selectIdList, which keeps the two lists aligned.
		holder.chk_char.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( currentHolder.chk_char.isChecked()) {
                    selectIdList.add(bean.getUserId());//처음클릭시 아이디리스트에 아이디를 추가시켜준다.
                    selectCompanyIdList.add(bean.getCompanyId());
                } else {
                    int idx = selectIdList.indexOf(bean.getUserId());
                    // remove(int) drops by index, so the same idx removes the matching company id.
                    selectIdList.remove(idx);//체크를 해제할 시에 아이디를 삭제.
                    selectCompanyIdList.remove(idx);
                }
                h.sendEmptyMessage(4);
            }
        });
		
        holder.txt_Name.setText(bean.getName());
		holder.txt_phone.setText(Func.phoneNoSize(bean.getPhoneNo()));
        holder.txt_title.setText(bean.getOccpgrdDesc());
		 //네트워크 이미지
 		String photoUrl = null;
 		// Same null/empty rule as elsewhere: "p.jpg" with userKey k becomes "p.jpg?userKey=k",
 		// otherwise the URL stays null.
 		if(!"".equals(bean.getPhotoUrl()) && bean.getPhotoUrl() != null){
 			photoUrl = bean.getPhotoUrl()+"?userKey="+g.userKey;
 		}
 		// The default and error images are set before setImageUrl, so a null URL or a failed load
 		// shows no_photo.
 		holder.img_photo.setDefaultImageResId(R.drawable.no_photo);
        holder.img_photo.setErrorImageResId(R.drawable.no_photo);
		holder.img_photo.setImageUrl(photoUrl, VolleyTool.getInstance(activity).getImageLoader());

			//북마크
		holder.img_frav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server call runs on a new thread. A result of 1 from postBookmark or
				// deleteBookmark counts as success; any other value sends 2 and leaves the db and
				// the bean unchanged. An exception is only printed, and no message is sent.
				new Thread(){
					public void run() {
						try {
							ActivityController ac = new ActivityController(g.userId, g.userKey, activity);
							// The current bookmarkYn picks the direction: "N" adds a bookmark, and
							// any other value deletes it.
							if("N".equals(bean.getBookmarkYn())){
								 int i = ac.postBookmark(bean.getUserId(), bean.getCompanyId());
								 if(1 == i){
									 // The local db is updated first, then the list bean, and only
									 // then is message 3 sent, so the handler sees both changes.
									 db.updateUser(bean.getUserId(),  UserDb.FIELD_BOOKMARK_YN, "Y");
									 user_List.get(posi).setBookmarkYn("Y");
									 h.sendEmptyMessage(3);
								 }else{
									 h.sendEmptyMessage(2);
								 }
							}else{
								int i = ac.deleteBookmark(bean.getUserId(), bean.getCompanyId());
								if(1 == i){
									db.updateUser(bean.getUserId(),  UserDb.FIELD_BOOKMARK_YN, "N");
									user_List.get(posi).setBookmarkYn("N");
									h.sendEmptyMessage(3);
								}else{
									h.sendEmptyMessage(2);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				
				
			}
		});
		
		//문자구현
		holder.ib_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only an empty string counts as no number.
				if("".equals(bean.getMobileNo())){
					toast.showToast(R.string.no_phone);
				}else{
					final DialogUtils du = new DialogUtils();
					Intent in  = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+bean.getMobileNo()));
					// The intent is handed to DialogUtils.pointDialog along with the number and a
					// label, instead of being started here.
					du.pointDialog(activity,bean.getMobileNo(), R.string.Message, in);
				}
			}
		});
		//전화걸기
		holder.ib_sellphone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if("".equals(bean.getMobileNo())){
					toast.showToast(R.string.no_phone);
				}else{
					DialogUtils du = new DialogUtils();
					// ACTION_CALL asks to place the call directly rather than only opening the
					// dialer.
					Intent in  = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+bean.getMobileNo()));
					du.pointDialog(activity,bean.getMobileNo(), R.string.call, in);
				}
			}

		});
		//유선 전화걸기
		holder.ib_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The office line uses getPhoneNo, the same value shown in txt_phone.
				if("".equals(bean.getPhoneNo())){
					toast.showToast(R.string.no_phone);
				}else{
					DialogUtils du = new DialogUtils();
					Intent in  = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+bean.getPhoneNo()));
					du.pointDialog(activity,bean.getPhoneNo(), R.string.call, in);
				}
				
			}
		});
		
		
		//이메일
		holder.ib_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if("".equals(bean.getEmail())){
						toast.showToast(R.string.no_email);
				 }else{
					 DialogUtils du = new DialogUtils();
					 Intent in  = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+bean.getEmail()));
					 du.pointDialog(activity,bean.getEmail(), R.string.email, in);
				 }
				
			}
		});
		
		holder.rl_child.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//디테일 화면으로
				Intent intent = new Intent(activity, DetailActivity.class);
				// The ids are read from user_List at posi when the click happens, so the
				// bookmarkYn sent reflects any change already made by the bookmark thread.
				intent.putExtra("userId", user_List.get(posi).getUserId());
				intent.putExtra("companyId", user_List.get(posi).getCompanyId());
				intent.putExtra("bookmarkYn", user_List.get(posi).getBookmarkYn());
				activity.startActivity(intent);
				
			}
		});
		//좌우로 밀어서 메뉴 열고 닫기
		holder.rl_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		holder.rl_child.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		
		holder.ib_message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		holder.ib_sellphone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		holder.ib_phone.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		holder.ib_email.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent arg1) {
				myOnTouch(arg1, currentHolder, posi);
				return touch_flag;
			}
		});
		

		return v;
	}

	
	private void myOnTouch(MotionEvent arg1, ViewHolder holder, int posi){
		//Down: 터치 시작 x 좌표 저장
		if(arg1.getAction() == MotionEvent.ACTION_DOWN){
			// On down, touch_flag is reset to false so the down event is never consumed and the
			// view keeps receiving the gesture.
			touch_flag = false;
			x = arg1.getX(); //터치
		}
		//Up
		if(arg1.getAction() == MotionEvent.ACTION_UP){
			Animation ani;
			float curX = arg1.getX();
			
			//x값이 50 넘게 차이가 날시 밀기로 처리
			if((x - curX) > 50 || (x - curX) < -50){
				touch_flag = true;
			}else{
				touch_flag = false;
			}
			
			if(touch_flag){
				System.out.println("touch_flag----"+touch_flag);
				// Each swipe toggles the strip: the current visibility picks the out or in
				// animation, and the list is updated to match.
				if(holder.rl_back.getVisibility() == View.VISIBLE){//메뉴가 보이는 상태면 숨김 애니적용
					ani = AnimationUtils.loadAnimation(activity, R.anim.list_item_out);
					holder.rl_back.setVisibility(View.GONE);
					holder.rl_back.startAnimation(ani);
					
					if(menuViewShowPositionList.indexOf(posi) >-1){
						// The index from indexOf is passed, so remove(int) deletes that entry;
						// passing posi itself would remove whatever sits at index posi.
						menuViewShowPositionList.remove(menuViewShowPositionList.indexOf(posi));
					}
				}else{
					ani = AnimationUtils.loadAnimation(activity, R.anim.list_item_in);
					holder.rl_back.setVisibility(View.VISIBLE);
					holder.rl_back.startAnimation(ani);
					
					//터치가 일어난 position을 arraylist에 담는다
					if(menuViewShowPositionList.indexOf(posi)==-1){
						menuViewShowPositionList.add(posi);
					}
				}
			}
		}
	}
    //핸들러를 달기위해 게터/세터 구현
    public Handler getCheckHandler() {
        return checkHandler;
    }
    public void setCheckHandler(Handler checkHandler) {
        this.checkHandler = checkHandler;
    }
    /**
     * 홀더 반환
     * @param layout 레이아웃 인스턴스
     * @return 홀더
     */
    private ViewHolder getViewHolder(View layout) {
    	ViewHolder viewHolder = new ViewHolder();
    	viewHolder.img_photo = (NetworkImageView) layout.findViewById(R.id.img_photo);
		viewHolder.txt_Name = (TextView)layout.findViewById(R.id.txt_Name);
		viewHolder.txt_title = (TextView)layout.findViewById(R.id.txt_title);
		viewHolder.txt_phone = (TextView)layout.findViewById(R.id.txt_phone);
		viewHolder.img_frav = (ImageView)layout.findViewById(R.id.img_frav);
		viewHolder.chk_char = (CheckBox)layout.findViewById(R.id.chk_char);
		viewHolder.rl_child = (RelativeLayout)layout.findViewById(R.id.rl_child);
		viewHolder.rl_back = (LinearLayout)layout.findViewById(R.id.rl_child_back);
		viewHolder.ib_message = (ImageButton)layout.findViewById(R.id.ib_child_message);
		viewHolder.ib_sellphone = (ImageButton)layout.findViewById(R.id.ib_child_sellphone);
		viewHolder.ib_phone = (ImageButton)layout.findViewById(R.id.ib_child_phone);
		viewHolder.ib_email = (ImageButton)layout.findViewById(R.id.ib_child_email);
		return viewHolder;
	}
    //파일전송 기능에서 클릭시 아이디 체크
    private class ChartClickListener implements View.OnClickListener{
    	@Override
    	public void onClick(View v) {
    		UserDbBean bean = (UserDbBean) v.getTag();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("ID", bean.getUserId());//아이디를 가져온다.
			b.putString("companyId", bean.getCompanyId());
			msg.setData(b);
			checkHandler.sendMessage(msg);
    	}
    }
    //memberViewHolder
    public class ViewHolder {
    	NetworkImageView img_photo;
    	TextView txt_Name;
    	TextView txt_title;
    	TextView txt_phone;
    	ImageView img_frav;
    	CheckBox chk_char;
    	RelativeLayout rl_child;
    	LinearLayout rl_back;
    	ImageButton ib_message;
    	ImageButton ib_sellphone;
    	ImageButton ib_phone;
    	ImageButton ib_email;
	}
}
