/*
 * Registers itself for location updates from each provider enabled at construction time, and sends
 * every new fix to the server with a PUT request. The static current field keeps only the newest
 * instance registered: building a new one, or calling requestDisconnect, first removes the
 * previous listener.
 */
package aspn.mobile.dpmshellcom.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import aspn.mobile.dpmshellcom.api.bean.LocationApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.api.response.CommonErrorListener;
import aspn.mobile.dpmshellcom.property.Const;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

/**
 * 내 위치 서비스. 켜져 있는 위치 제공자(GPS, 네트워크)의 위치를 받을 때마다 서버에 전송한다.
 */
public class LocationService implements LocationListener {
	private static final String TAG = "LocationService";
	/**
	 * Passed as the minimum time, 60 seconds, and the minimum distance, 10 metres, between updates
	 * for each provider.
	 */
	private static final long MIN_TIME = 60 * 1000;
	private static final float MIN_DISTANCE = 10;

	// requestDisconnect 로 끊을 현재 서비스
	private static LocationService current;

	private String upDate;
	private String userKey;
	private String userId;
	private LocationManager locationMgr;
	private Context ctx;
	private RequestQueue mQueue;

	public LocationService(String upDate, String userKey, String userId, LocationManager locationMgr, Context ctx) {
		this.upDate = upDate;
		this.userKey = userKey;
		this.userId = userId;
		this.locationMgr = locationMgr;
		this.ctx = ctx;
		// Each instance builds its own request queue from the application context.
		this.mQueue = Volley.newRequestQueue(ctx.getApplicationContext());

		requestDisconnect();
		current = this;
		// With both providers on, fixes from each arrive separately, and each one causes its own
		// request.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			// A provider that is off now is never registered later, since onProviderEnabled does
			// nothing.
			if (locationMgr.isProviderEnabled(provider)) {
				locationMgr.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
			}
		}
	}

	/**
	 * 위치 서비스 연결 해제
	 */
	public static void requestDisconnect() {
		if (current != null) {
			// Uses the manager stored in the registered instance, so the static call needs no
			// arguments.
			current.locationMgr.removeUpdates(current);
			current = null;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Latitude and longitude use Java's default double text, so 37.5 gives "latitude=37.5";
		// userKey and upDate are appended as given.
		String url = Const.Url.baseUrl() + "user/" + userId + "/location?userKey=" + userKey
				+ "&latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude()
				+ "&updDt=" + upDate;
		// Null headers make GsonRequest use Volley's default headers.
		mQueue.add(new GsonRequest<LocationApiBean>(Request.Method.PUT, url, LocationApiBean.class, null,
				new Response.Listener<LocationApiBean>() {
					@Override
					public void onResponse(LocationApiBean bean) {
						// The reply is only logged.
						Log.d(TAG, "" + bean);
					}
				}, new CommonErrorListener(ctx)));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
