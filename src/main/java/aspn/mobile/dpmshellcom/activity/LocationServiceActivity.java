/*
 * Starts the user's location tracking when asked. It checks whether the network or GPS provider is
 * enabled. If at least one is on, it builds a LocationService from the config update value, the
 * Globals user key and id, and the LocationManager. Otherwise it only shows a toast and logs. The
 * class is built with a Context and uses that context, not itself, for system services.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.location.LocationService;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

public class LocationServiceActivity extends AspnActionBarActivity
{	
    private static final String TAG = "LocationServiceActivity";
    /**
     * Static, so other classes can reach the last created service. It is replaced on every call
     * that finds a provider enabled.
     */
    public static LocationService locationService;
    private Context ctx;
    
    public LocationServiceActivity(Context ctx) 
    {		
    	this.ctx = ctx;
    	
    }

    /**
     * 내 위치 서비스 시작
     */
    public void startLocationService()
    {
    	ConfigUtils cu = new ConfigUtils(ctx);
    	Globals g = Globals.getInstance();
    	
		// LOCATION_SERVICE is the inherited Context constant; the lookup goes through the passed
		// ctx.
		LocationManager locationMgr = (LocationManager) ctx.getSystemService(LOCATION_SERVICE);

		boolean checkLocationServiceNetwork = locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean checkLocationServiceGps = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// The service is created when at least one provider is on. With both providers off it just
		// warns.
		if (!checkLocationServiceGps && !checkLocationServiceNetwork) {
			Toast.makeText(ctx, R.string.toast_location_service_off, Toast.LENGTH_LONG).show();
			
			Log.i(TAG, "내위치 사용이 비활성 상태입니다");
			
		} else {
			
			locationService = new LocationService(cu.getUpDate(), g.userKey, g.userId, locationMgr, ctx);
		}
    }
}
