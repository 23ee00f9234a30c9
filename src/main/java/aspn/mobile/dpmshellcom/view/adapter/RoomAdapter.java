/*
 * Binds a list of RoomAdapterBean chat rooms to rows showing a rounded profile thumbnail, a name,
 * the last message and time, an unread marker and a member count. Thumbnails come from a two-level
 * image cache named THUMB_CACHE, which the constructor sets up. On a cache miss, getView queues a
 * Volley ImageRequest tagged with the row's ViewHolder. The response listener stores the bitmap in
 * the cache and draws it. When a row is reused, requests tagged with its holder are cancelled
 * before new ones are queued, so a late download does not land on a row now showing another room.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import aspn.mobile.dpmshellcom.view.adapter.bean.RoomAdapterBean;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

public class RoomAdapter extends BaseAdapter {

    private static final String TAG = RoomAdapter.class.getSimpleName();
    private ArrayList<RoomAdapterBean> mDataList;

    private LayoutInflater inflater;

    private RequestQueue mQueue;
    private Context mContext;
    /**
     * Set in the constructor from ImageCacheFactory and shared by getView and
     * ImageDownloadListener.
     */
    ImageCache imageCache = null;

    public RoomAdapter(Context context, RequestQueue queue, ArrayList<RoomAdapterBean> dataList) {
        inflater = LayoutInflater.from(context);
        mContext = context;
        mQueue = queue;
        mDataList = dataList;

        // If a cache of that name already exists, the error is logged and ignored, so a second
        // adapter reuses the caches made by the first. The values 10240 and 100 are the sizes
        // passed to the two caches.
        try {
            FileCacheFactory.initialize(context);
            FileCacheFactory.getInstance().create("THUMB_CACHE", 10240);
            ImageCacheFactory.getInstance().createTwoLevelCache("THUMB_CACHE", 100);      // 캐시갯수

        } catch(ImageCacheAlreadyExistException e) {
            Log.w(TAG, "이전에 이미 생성한 캐시이므로 이전에 생성된 캐시를 그대로 사용한다. 이경우 이전 캐시내용이 clear하지 않았을 경우 캐싱된 내용이 표시 될 수 있다.", e);
        } catch (FileCacheNotFoundException e) {
            Log.w(TAG, "파일캐시가 초기화 돼지 않음.", e);
        } catch (FileCacheAlreadyExistException e) {
            Log.w(TAG, "파일캐시가 이미 생성됨.", e);
        }

        // Runs in its own try so the lookup still happens when the creation step above threw.
        try {
            imageCache = ImageCacheFactory.getInstance().getCache("THUMB_CACHE");
        } catch(ImageCacheNotFoundException e) {
            Log.w(TAG, "이미지 캐시 초기화 하지 않음 onCreate에 createChache 할것.", e);
        }
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RoomAdapterBean data = mDataList.get(position);

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_chat_room, null);

            viewHolder.userImage = (ImageView) convertView.findViewById(R.id.roomProfileThumbnail); // 사용자 썸네일
            viewHolder.userName = (TextView) convertView.findViewById(R.id.roomUserName); // 사용자 명
            viewHolder.userCount = (TextView) convertView.findViewById(R.id.roomUserCount); // 사용자 수
            viewHolder.lastMsg = (TextView) convertView.findViewById(R.id.roomLastMsg); // 마지막 메시지
            viewHolder.lastTime = (TextView) convertView.findViewById(R.id.roomLastTime); // 마지막 시간
            viewHolder.unReadCount = (TextView) convertView.findViewById(R.id.roomUnreadCount); // 안 읽은 메시지 수

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The reused holder is the tag of any request still pending for this row, so
            // cancelling by it stops an old room's image from arriving after the row is rebound.
            mQueue.cancelAll(viewHolder);
        }

        RoundedAvatarDrawable drawableProfile = null;
        // The cache is keyed by the bare photo URL.
        if (data.getPhotoUrl() != null && data.getPhotoUrl().length() != 0) {
            Bitmap bitmap = imageCache.getBitmap(data.getPhotoUrl());
            if (bitmap != null) {
                drawableProfile = new RoundedAvatarDrawable(bitmap);
            } else {
                if(data.getPhotoUrl() != null && data.getPhotoUrl().length() > 0) {
                    // 프로필 이미지가 url로 되어있을 경우
                    Globals g = Globals.getInstance();
                    // Only the request URL carries the userKey, so a cached image is found
                    // whatever the key is.
                    String imageUrl = data.getPhotoUrl() + "?userKey=" + g.userKey;

                    // A max width and height of 0 tell Volley to decode the bitmap at its full
                    // size.
                    ImageRequest imageRequest = new ImageRequest(
                            imageUrl, // 이미지 요청 URL
                            new ImageDownloadListener(data.getPhotoUrl(), viewHolder.userImage),	// 이미지 리스너, ARGB_8888 Config 지정
                            0,
                            0,
                            Bitmap.Config.ARGB_8888,
                            new ImageDownloadFailListener(viewHolder.userImage));

                    imageRequest.setTag(viewHolder);
                    mQueue.add(imageRequest);
                } else {
                    // 이미지가 없는 경우 디폴트 이미지 셋팅
                    Bitmap profileDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_profile_none);
                    drawableProfile = new RoundedAvatarDrawable(profileDefault);
                }
            }

        } else {
            // 프로필 URL이 없을 경우 디폴트 이미지 셋팅
            Bitmap profileDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_profile_group_none);
            drawableProfile = new RoundedAvatarDrawable(profileDefault);
        }
        // When a download was just queued, drawableProfile is still null, which clears the
        // previous room's image until the response arrives.
        viewHolder.userImage.setImageDrawable(drawableProfile);
        viewHolder.userImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // 프로필명
        if (data.getUserName().length() > 0) {
            viewHolder.userName.setText(data.getUserName());
        } else {
            viewHolder.userName.setText(R.string.user_empty);
        }

        // 안 읽은 메시지 수
        if (data.getUnReadCount() > 0) {
            viewHolder.unReadCount.setText("N");
            viewHolder.unReadCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.unReadCount.setVisibility(View.GONE);
        }

        viewHolder.lastMsg.setText(data.getLastMsg()); // 마지막 메시지
        viewHolder.lastTime.setText(data.getLastTime()); // 마지막 시간

        // 대화상대 수 (대화상대 3명 이하일 경우 표시하지 않음)
        if (data.getUserCount() > 3) {
            viewHolder.userCount.setText(data.getUserCount() + "명");
            viewHolder.userCount.setVisibility(View.VISIBLE);
        } else {
            viewHolder.userCount.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Also serves as the Volley request tag for its row, which is what cancelAll matches on.
     */
    public class ViewHolder {

        public ImageView userImage;   // 사용자 썸네일
        public TextView userName;   // 사용자 명
        public TextView userCount;  // 사용자 수
        public TextView lastMsg;    // 마지막 메시지
        public TextView lastTime;   // 마지막 시간
        public TextView unReadCount;    // 안 읽은 메시지 수
    }

    /*
     * 비트맵 다운로드 결과 리스너
     */
    private class ImageDownloadListener implements Response.Listener<Bitmap> {
        /**
         * The bare photo URL, without the userKey, so it matches the key getView uses to look up
         * the cache.
         */
        private String cacheKey;
        private ImageView imageView;

        public ImageDownloadListener(String cacheKey, ImageView imageView) {
            this.cacheKey = cacheKey;				// 캐싱 key
            this.imageView = imageView;		// 이미지 뷰
        }

        /**
         * Caches the bitmap first, then draws it onto the ImageView captured when the request was
         * made.
         */
        @Override
        public void onResponse(Bitmap response) {
            // 이미지 등록
            imageCache.addBitmap(cacheKey, response);
            RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(response);
            imageView.setImageDrawable(avatarDrawable);
        }
    }
    /*
     * 비트맵 다운로드 실패 리스너
     */
    private class ImageDownloadFailListener implements Response.ErrorListener {

        private ImageView imageView;

        public ImageDownloadFailListener(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Logs the Volley message and falls back to the img_profile_none default, so the row does
         * not stay blank after a failed download.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "Image download faile![" + error.getMessage() + "]");
            Bitmap profileDefault = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_profile_none);
            RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);
            imageView.setImageDrawable(drawableProfile);
        }
    }
}
