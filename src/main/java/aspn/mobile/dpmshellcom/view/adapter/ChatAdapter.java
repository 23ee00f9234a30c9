/*
 * Binds a list of chat entries to rows of one layout. Each row shows the other party's bubble, the
 * local user's bubble, or a centred notice line, depending on the entry's chat type. Profile
 * pictures and chat photos come from a shared two-level image cache, with a Volley download on a
 * miss. Each download is tagged with the row's ViewHolder, so a recycled row cancels its old
 * downloads before queueing new ones. The success listener fills the cache under the bare URI, so
 * later binds of that URI skip the network. Tapping a photo posts the entry to the supplied
 * Handler.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.file.FileCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.file.FileCacheFactory;
import aspn.mobile.dpmshellcom.file.FileCacheNotFoundException;
import aspn.mobile.dpmshellcom.image.ImageCache;
import aspn.mobile.dpmshellcom.image.ImageCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.image.ImageCacheFactory;
import aspn.mobile.dpmshellcom.image.ImageCacheNotFoundException;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.RoundedAvatarDrawable;
import aspn.mobile.dpmshellcom.view.adapter.bean.ChatAdapterBean;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

public class ChatAdapter extends BaseAdapter {

	private final String TAG = ChatAdapter.class.getSimpleName();

	private LayoutInflater inflater;
	private Context mContext;
	// 대화 데이터
	private ArrayList<ChatAdapterBean> mDataList;
	/**
	 * Receives a Message carrying the tapped entry under the key "values"; when it is null, photo
	 * taps do nothing.
	 */
	private Handler mHandler;
	private RequestQueue mQueue;

	/**
	 * Shared with the download listeners, which write into it; stays null if the lookup in the
	 * constructor fails.
	 */
	ImageCache imageCache = null;

	public ChatAdapter() {
	}

	/**
	 * All cache steps run in one try block, so if the file cache already exists, create throws and
	 * the image cache creation after it is skipped. getCache below then still finds a cache made
	 * by an earlier construction. Each caught exception is only logged.
	 */
	public ChatAdapter(Context context, ArrayList<ChatAdapterBean> _dataList, Handler handler, RequestQueue queue) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		mDataList = _dataList;
		mQueue = queue;

		mHandler = handler;
		
		try {
			FileCacheFactory.initialize(context);
			FileCacheFactory.getInstance().create("THUMB_CACHE", 10240);
			ImageCacheFactory.getInstance().createTwoLevelCache("THUMB_CACHE", 100);
		} catch (ImageCacheAlreadyExistException e) {
			//이미지 캐시가 이미 생성된경우.
			Log.w(TAG, "이전에 이미 생성한 캐시이므로 이전에 생성된 캐시를 그대로 사용한다. 이경우 이전 캐시내용이 clear하지 않았을 경우 캐싱된 내용이 표시 될 수 있다.", e);
		} catch (FileCacheNotFoundException e) {
			//파일 캐시 초기화 되지 않음.
			Log.w(TAG, "파일캐시가 초기화 돼지 않음.", e);
		} catch (FileCacheAlreadyExistException e) {
			//만일 파일캐시를 생성할 때 중복된 캐시가 있는 경우 발생함.
			Log.w(TAG, "파일캐시가 이미 생성됨.", e);
		}
		// Kept in its own try so the lookup still runs when creation above was cut short by an
		// exception.
		try {
			imageCache = ImageCacheFactory.getInstance().getCache("THUMB_CACHE");
		} catch (ImageCacheNotFoundException e) {
			//이미지 캐시를 생성하지 않고 이미지 캐시를 가져오려는 경우 발생함.
			Log.w(TAG, "이미지 캐시 초기화 하지 않음 onCreate에 createChache 할것.", e);
		}
	}

	public int getCount() {
		return mDataList.size();
	}

	public Object getItem(int position) {
		return mDataList.get(position);
	}

	/**
	 * Positions double as ids, so an id is not stable when entries are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		final Globals g = Globals.getInstance();
		
		final ViewHolder viewHolder;
		// 현재 리스트의 아이템
		final ChatAdapterBean data = mDataList.get(position);

		// viewHolder
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_chat, null);
			// 영역
			// 상대 채팅 영역
			viewHolder.areaSpeechUser = (LinearLayout) convertView.findViewById(R.id.areaSpeechYou);
			// 내 채팅 영역
			viewHolder.areaSpeechMe = (LinearLayout) convertView.findViewById(R.id.areaSpeechMe);
			// 내 채팅 이미지
			viewHolder.chatPhotoMe = (ImageView) convertView.findViewById(R.id.chatMePicture);
			// 사용자 채팅 이미지
			viewHolder.chatPhotoUser = (ImageView) convertView.findViewById(R.id.chatUserPicture);
			// 상대 프로필
			viewHolder.userImage = (ImageView) convertView.findViewById(R.id.chatProfileThumbnail);
			// 상대 이름
			viewHolder.userName = (TextView) convertView.findViewById(R.id.chatUserName);
			// 상대 채팅
			viewHolder.userMsg = (TextView) convertView.findViewById(R.id.chatUserMsg);
			// 상대 채팅 날자
			viewHolder.userTime = (TextView) convertView.findViewById(R.id.chatUserTime);
			// 내 채팅
			viewHolder.meMsg = (TextView) convertView.findViewById(R.id.chatMeMsg);
			// 내 채팅시간
			viewHolder.meTime = (TextView) convertView.findViewById(R.id.chatMeTime);
			// 날자 변경
			viewHolder.dayChange = (TextView) convertView.findViewById(R.id.dayChange);

			// The holder stored as the tag lets a recycled row skip the findViewById calls; the
			// same object later tags this row's image requests.
			convertView.setTag(viewHolder);
		} else {

			viewHolder = (ViewHolder) convertView.getTag();
			// 재사용되는 뷰에 걸린 이전 이미지 요청 취소
			mQueue.cancelAll(viewHolder);
		}
		// 초기화
		viewHolder.areaSpeechUser.setVisibility(View.GONE);
		viewHolder.areaSpeechMe.setVisibility(View.GONE);
		viewHolder.dayChange.setVisibility(View.GONE);

		Log.d(TAG, "[ChatAdapter]");
		Log.d(TAG, "bean : " + data.toString());

		// 사용자
		if (data.getChatType().equals(ChatAdapterBean.ChatType.SPEECH_USER)) {
			viewHolder.areaSpeechUser.setVisibility(View.VISIBLE);
			RoundedAvatarDrawable drawableProfile = null;
			// Cache lookups use the bare profile URI as the key, while the request adds the user
			// key. For example, "img/a.png" with userKey "K" is fetched as "img/a.png?userKey=K"
			// but cached as "img/a.png".
			if(data.getProfileUri() != null && data.getProfileUri().length() > 0 ){
				Log.d(TAG, "getProfileUri is null");
				Bitmap bitmap = imageCache.getBitmap(data.getProfileUri());
				if(bitmap != null){
					Log.d(TAG, "bitmap is not null");
					drawableProfile = new RoundedAvatarDrawable(bitmap);
				}else{
					Log.d(TAG, "getProfileUri");
					String url = new StringBuilder().append(data.getProfileUri()).append("?userKey=").append(g.userKey).toString();
					// A width and height of 0 make Volley decode at full size; on failure the
					// default profile image is shown, rounded to match.
					ImageRequest imgReq = new ImageRequest(url, new ImageDownloadListener(data.getProfileUri(), viewHolder.userImage, true), 0, 0, Bitmap.Config.ARGB_8888, new ImageDownloadFailListener(viewHolder.userImage, R.drawable.img_profile_none, true));
					imgReq.setTag(viewHolder);
					mQueue.add(imgReq);
				}
			}else{
				// A null or empty URI shows the bundled default profile image, rounded, with no
				// request.
				Bitmap profileDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_profile_none);
				drawableProfile = new RoundedAvatarDrawable(profileDefault);
			}
			
			viewHolder.userImage.setImageDrawable(drawableProfile);
			viewHolder.userImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			

			String youTimeAndCount = data.getMsgTime();
			// The read count is appended only when positive: time "10:30" with count 2 shows
			// "10:30 (2)", and count 0 shows just "10:30".
			youTimeAndCount = youTimeAndCount + (data.getReadCount() > 0 ? (" (" + data.getReadCount() + ")" ) : "");
			
			viewHolder.userName.setText(data.getUserName());
			viewHolder.userTime.setText(youTimeAndCount);

			//이미지가 있을 경우
			if(data.getThumbnailUri() != null && data.getThumbnailUri().length() > 0 && !data.getThumbnailUri().equals("null")){
				// Reached only when the thumbnail URI is non-empty and not the literal text
				// "null"; any other value falls to the text message.
				Bitmap bitmap = imageCache.getBitmap(data.getThumbnailUri());
				// On a miss the bitmap stays null, so setImageBitmap below blanks the photo until
				// the download arrives.
				if(bitmap == null){
					String url = new StringBuilder().append(data.getThumbnailUri()).append("?userKey=").append(g.userKey).toString();
					ImageRequest imgReq = new ImageRequest(url, new ImageDownloadListener(data.getThumbnailUri(), viewHolder.chatPhotoUser, false), 0, 0, Bitmap.Config.ARGB_8888, new ImageDownloadFailListener(viewHolder.chatPhotoUser, R.drawable.img_profile_none, false));
					imgReq.setTag(viewHolder);
					mQueue.add(imgReq);
				}
				
				// Set again on every bind because the holder is reused; it captures this entry, so
				// a tap reports the row's current data.
				viewHolder.chatPhotoUser.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mHandler != null) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putSerializable("values", data);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}
					}
				});

				viewHolder.chatPhotoUser.setImageBitmap(bitmap);
				viewHolder.chatPhotoUser.setScaleType(ImageView.ScaleType.FIT_CENTER);
				viewHolder.chatPhotoUser.setVisibility(View.VISIBLE);
				viewHolder.userMsg.setVisibility(View.GONE);
			}else{
				//message
				viewHolder.userMsg.setText(data.getMsg());
				viewHolder.userMsg.setVisibility(View.VISIBLE);
				viewHolder.chatPhotoUser.setVisibility(View.GONE);
			}
			
		}

		// 나
		if (data.getChatType().equals(ChatAdapterBean.ChatType.SPEECH_ME)) {
			viewHolder.areaSpeechMe.setVisibility(View.VISIBLE);
			String msgTime = data.getMsgTime();
			
			// Same read-count suffix as the other party's time.
			msgTime = msgTime + (data.getReadCount() > 0 ? (" (" + data.getReadCount() + ")" ) : "");
			
			viewHolder.meTime.setText(msgTime);

			// 나의 picture view
			if (data.getThumbnailUri() != null && data.getThumbnailUri().length() > 0 && !data.getThumbnailUri().equals("null")) {
					
				// Same cache-then-download path as the other party's photo, tagged with the holder
				// so a later rebind can cancel it.
				Bitmap bitmap = imageCache.getBitmap(data.getThumbnailUri());
				if(bitmap == null){
					String url = new StringBuilder().append(data.getThumbnailUri()).append("?userKey=").append(g.userKey).toString();
					ImageRequest imgReq = new ImageRequest(url, new ImageDownloadListener(data.getThumbnailUri(), viewHolder.chatPhotoMe, false), 0, 0, Bitmap.Config.ARGB_8888, new ImageDownloadFailListener(viewHolder.chatPhotoMe, R.drawable.img_profile_none, false));
					imgReq.setTag(viewHolder);
					mQueue.add(imgReq);
				}
					
				viewHolder.chatPhotoMe.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (mHandler != null) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putSerializable("values", data);
							msg.setData(b);
							mHandler.sendMessage(msg);
						}
					}
				});

				viewHolder.chatPhotoMe.setImageBitmap(bitmap);
				viewHolder.chatPhotoMe.setScaleType(ImageView.ScaleType.FIT_CENTER);
				viewHolder.chatPhotoMe.setVisibility(View.VISIBLE);
				viewHolder.meMsg.setVisibility(View.GONE);
			

			} else if (data.getMsg() != null && data.getMsg().length() > 0) {
				viewHolder.chatPhotoMe.setVisibility(View.GONE);
				viewHolder.meMsg.setVisibility(View.VISIBLE);
				viewHolder.meMsg.setText(data.getMsg());
			}

		}

		// 날자 변경
		if (data.getChatType().equals(ChatAdapterBean.ChatType.DAY_CHANGE)) {
			// Date-change entries show only the notice line, with text from getDayChange.
			viewHolder.dayChange.setVisibility(View.VISIBLE);
			viewHolder.dayChange.setText(data.getDayChange());
		}

		// 사용자 유입
		if (data.getChatType().equals(ChatAdapterBean.ChatType.USER_INCOME)) {
			// User-join entries reuse the same notice line but take their text from getMsg.
			viewHolder.dayChange.setVisibility(View.VISIBLE);
			viewHolder.dayChange.setText(data.getMsg());
		}

		// Only the branch matching the chat type has made its area visible; every other area keeps
		// the GONE set by the reset.
		return convertView;
	}
	
	//Volley 이미지 다운로드 성공시.
	private class ImageDownloadListener implements Response.Listener<Bitmap>{
		private String cacheKey;
		private ImageView imageView;
		private boolean isRounded;
		/**
		 * The cache key is kept apart from the request URL so the cache is filled under the bare
		 * URI that getView looks up.
		 */
		public ImageDownloadListener(String cacheKey, ImageView imageView, boolean isRounded){
			this.cacheKey = cacheKey;
			this.imageView = imageView;
			this.isRounded = isRounded;
		}
		@Override
		public void onResponse(Bitmap bitmap) {
			//다운로드된 이미지를 이미지 캐시에 저장한다.
			imageCache.addBitmap(cacheKey, bitmap);
			// Profile pictures are wrapped in RoundedAvatarDrawable; chat photos are set as plain
			// bitmaps.
			if(isRounded){
				RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(bitmap);
				imageView.setImageDrawable(avatarDrawable);
			}else{
				imageView.setImageBitmap(bitmap);	
			}
		
		}
	}
	//Volley 이미지 다운로드 실패시.
	private class ImageDownloadFailListener implements Response.ErrorListener{
		private ImageView imageView;
		private int defaultImageId;
		private boolean isRounded;
		/**
		 * Every request in getView passes img_profile_none as the fallback, for profiles and
		 * photos alike.
		 */
		public ImageDownloadFailListener(ImageView imageView, int defaultImageId, boolean isRounded){
			this.imageView = imageView;
			this.defaultImageId = defaultImageId;
			this.isRounded = isRounded;
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG, "Image download faile!["+error.getMessage()+"]");
			//한번도 로드한 적이 없거나 로딩시 에러날 경우.(Ex.404오류) 디폴트 이미지로 기본이미지를 표시한다.
			Bitmap profileDefault = BitmapFactory.decodeResource(mContext.getResources(), defaultImageId);
			// The fallback is never cached, so the next bind of the same URI tries the download
			// again.
			if(isRounded){
				RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);
				imageView.setImageDrawable(drawableProfile);
			}else{
				imageView.setImageBitmap(profileDefault);
			}
		}
	}
	
	/**
	 * Also serves as the tag on image requests, so cancelAll with a holder stops only that row's
	 * downloads.
	 */
	public class ViewHolder {

		// 영역
		// 상대 채팅 영역
		public LinearLayout areaSpeechUser;
		// 내 채팅 영역
		public LinearLayout areaSpeechMe;
		// 나 채팅이미지
		public ImageView chatPhotoMe;
		// 상대 채팅이미지
		public ImageView chatPhotoUser;
		// 상대 프로필
		public ImageView userImage;
		// 상대 이름
		public TextView userName;
		// 상대 채팅
		public TextView userMsg;
		// 상대 채팅 날자
		public TextView userTime;
		// 내 채팅
		public TextView meMsg;
		// 내 채팅시간
		public TextView meTime;
		// 날자 변경
		public TextView dayChange;
	}
}
