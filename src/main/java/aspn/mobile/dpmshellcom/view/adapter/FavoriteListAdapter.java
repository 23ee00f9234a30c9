/*
 * Binds a list of UserDbBean favorites to item_favorite rows, showing each user's photo, name and
 * department. The static check_Chart is read on every redraw and decides whether each row shows a
 * selection button. While that button shows, tapping it reports the row's user id and company id
 * to checkHandler and flips the bean's selected flag. notifyDataSetChanged then redraws the row
 * with the checked or unchecked icon. Rows reuse their views through a ViewHolder kept in the view
 * tag.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

/**
 * 즐겨찾기 개별 항목
 */
public class FavoriteListAdapter extends BaseAdapter {
	/** [1] 필드 */
	/** [1-1] 공통 */
	private Activity activity;
	private LayoutInflater inflater;
	private ArrayList<UserDbBean> dataList;
	/**
	 * Receives one Message per chart-button click; it must be set through setCheckHandler before
	 * such a click, because onClick sends to it without checking for null.
	 */
	private Handler checkHandler;
	private final Globals g;
	/** [1-2] 현재 상태의 상수 정의 */
	private static final int CHART_OFF = 0;
	/** [1-3] 현재 상태 */
	public static int check_Chart;
	
	/**
	 * 생성자
	 * @param activity -액티비티 구현체 
	 * @param dataList - 목록 아이템
	 * @param mRequestQueue - 사용하지 않음
	 */
	public FavoriteListAdapter(Activity activity, ArrayList<UserDbBean> dataList, RequestQueue mRequestQueue) {
		this.activity = activity;
		inflater = LayoutInflater.from(activity);
		this.dataList = dataList;
		g = Globals.getInstance();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		final UserDbBean bean = dataList.get(position);
		ViewHolder holder = null;
		if (v == null) {
			v = inflater.inflate(R.layout.item_favorite, null);
			// The findViewById lookups run once per newly inflated view; a recycled view gets its
			// holder back from the tag instead.
			holder = getViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		if(check_Chart== CHART_OFF) {//파일차트가 꺼져있을시
            holder.img_chartbtn.setVisibility(View.GONE);
        } else
        {//파일차트가 켜져있을시
        	holder.img_chartbtn.setVisibility(View.VISIBLE);
        	// The bean tag lets one shared listener class find which row was tapped without
        	// capturing the position.
        	holder.img_chartbtn.setTag(bean);
			holder.img_chartbtn.setOnClickListener(new ChartClickListener());
        	if(bean.isSelected())
        	{
        		holder.img_chartbtn.setImageResource(R.drawable.transparent_checkon_f2); 
        	}else
        	{
        		holder.img_chartbtn.setImageResource(R.drawable.bg_transparent_like_f2);
        	}
        }
		String photoUrl = null;
		// A null URL fails the second test and an empty one fails the first, so photoUrl stays
		// null in both cases; for example "p.jpg" with userKey k becomes "p.jpg?userKey=k".
		if(!"".equals(bean.getPhotoUrl()) && bean.getPhotoUrl() != null){
			photoUrl = bean.getPhotoUrl()+"?userKey="+g.userKey;
		}
		holder.img_photo.setImageUrl(photoUrl, VolleyTool.getInstance(activity).getImageLoader());
		holder.txt_ItemNamme.setText(bean.getName());
		holder.txt_deptNm.setText(bean.getDeptNm());
		return v;
	}

	//핸들러를 달기위해 게터/세터 구현
    public Handler getCheckHandler() {
        return checkHandler;
    }
    public void setCheckHandler(Handler checkHandler) {
        this.checkHandler = checkHandler;
    }
    private ViewHolder getViewHolder(View layout) {
    	ViewHolder viewHolder = new ViewHolder();
    	viewHolder.img_chartbtn = (ImageView) layout.findViewById(R.id.img_chartbtn);
		viewHolder.img_photo = (NetworkImageView) layout.findViewById(R.id.img_photo);
		viewHolder.txt_ItemNamme = (TextView) layout.findViewById(R.id.txt_ItemNamme);
		viewHolder.txt_deptNm = (TextView) layout.findViewById(R.id.txt_deptNm);
		return viewHolder;
	}
    
    //파일전송 기능에서 클릭시 아이디 체크
    private class ChartClickListener implements View.OnClickListener{
    	@Override
    	public void onClick(View v) {

    		// The ids are sent before the flag is flipped, and the Bundle carries only ids, not
    		// the new state; notifyDataSetChanged makes getView swap the icon to match the flipped
    		// flag.
    		UserDbBean bean = (UserDbBean) v.getTag();
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("ID", bean.getUserId());
			b.putString("companyId", bean.getCompanyId());
			msg.setData(b);
			checkHandler.sendMessage(msg);
			
			if(bean.isSelected())
	        {
				bean.setIsSelected(false);
	        }else
	        {
	        	bean.setIsSelected(true);
	        }
	        
    		notifyDataSetChanged();
    	}
    }
    /**
	 * 멤버 View Holder.
	 */
    
    public class ViewHolder {
    	ImageView img_chartbtn;
    	NetworkImageView img_photo;
    	TextView txt_ItemNamme;
    	TextView txt_deptNm;
	}
}
