/*
 * Reacts to system and app broadcasts that affect the messaging service and the chat screen. A
 * restart action starts MsgService directly, while boot completion starts it under a wake lock.
 * Wi-Fi and mobile connectivity changes are checked separately. When a network drops and
 * Func.isOnline reports offline, a warning toast is shown once, and ChatActivity is finished if
 * Func.isActivityTop is true. Two static flags remember that the warning was given, so repeated
 * disconnect broadcasts stay silent until a CONNECTED state for that same network clears the flag.
 */
package aspn.mobile.dpmshellcom.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.utils.Func;

public class MsgReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "MsgReceiver";
	private static final String RESTART_ACTION = "ACTION.DestroyService.MsgService";
	
	/**
	 * The flags are static so they outlive each receiver instance within the process. The Wi-Fi
	 * and mobile flags are independent, so each network can raise its own toast once.
	 */
	private static boolean WifiXMPPDisconnectCondition = false;
	private static boolean ConnXMPPDisconnectCondition = false;
	
	private WifiManager m_WifiManager = null;
	private ConnectivityManager m_ConnManager = null;
	private NetworkInfo networkInfoWIFI;
	
	public static final int WIFI_STATE_DISABLED = 1000;
	public static final int WIFI_STATE_DISABLING = 1001;
	public static final int WIFI_STATE_ENABLED = 1002;
	public static final int WIFI_STATE_ENABLING = 1003;
	public static final int WIFI_STATE_UNKNOWN = 1004;
	
	public static final int NETWORK_STATE_CONNECTED = 1005;
	public static final int NETWORK_STATE_CONNECTING = 1006;
	public static final int NETWORK_STATE_DISCONNECTED = 1007;
	public static final int NETWORK_STATE_DISCONNECTING = 1008;
	public static final int NETWORK_STATE_SUSPENDED = 1009;
	public static final int NETWORK_STATE_UNKNOWN = 1010;
	
	public MsgReceiver(){
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is compared case-insensitively here and for the network actions, but boot
		// completion uses an exact match.
		if (intent.getAction().equalsIgnoreCase(RESTART_ACTION)) {			
			Log.d("RestartService", "ACTION_RESTART_MSG_SERVICE");
			Intent i = new Intent(context, MsgService.class);
			context.startService(i);
		}else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Log.i(TAG, "부팅 감지! 서비스를 시작 합니다.");
			ComponentName comp = new ComponentName(context.getPackageName(),
					MsgService.class.getName());
			// The incoming boot intent itself is retargeted to MsgService and started through
			// WakefulBroadcastReceiver, which holds a wake lock until the service calls
			// completeWakefulIntent with that intent.
			startWakefulService(context, (intent.setComponent(comp)));
		}else if(intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			Log.i(TAG, "와이파이 네트워크 연결상태 변화 감지");
			//Wifi Network 상태를 체크 합니다.
			m_ConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			networkInfoWIFI = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(networkInfoWIFI != null){
				if (networkInfoWIFI.isAvailable() || !(networkInfoWIFI.isAvailable())){
					// Reaching CONNECTED re-arms the warning: after a disconnect has set the flag,
					// this is the only place that clears it for Wi-Fi.
					if(networkInfoWIFI.getState() == NetworkInfo.State.CONNECTED){
						if(WifiXMPPDisconnectCondition){
							Log.i(TAG, "WIFI NETWORK_STATE_CONNECTED");
							WifiXMPPDisconnectCondition = false;
						}
					} else if (networkInfoWIFI.getState() == NetworkInfo.State.DISCONNECTED) {
						//TODO 비행기 모드 체크.
						// 비행기 모드나 와이파이 연결상태가 맺어지면 메세지창 종료하고 GNB메뉴 까지 돌아간다.
						if(Func.isOnline(context) == false){
							if(Func.isActivityTop(context)){
								if(!WifiXMPPDisconnectCondition){
									Log.i(TAG, "WIFI NETWORK_STATE_DISCONNECTED");
									Toast.makeText(context, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_LONG).show();
									WifiXMPPDisconnectCondition = true;
									
									// This goes through a static reference to the chat screen and
									// runs only when Func.isActivityTop is true; otherwise only
									// the toast is shown.
									ChatActivity.chatActivity.finish();
								}
							}else{
								if(!WifiXMPPDisconnectCondition){
									Log.i(TAG, "WIFI NETWORK_STATE_DISCONNECTED");
									Toast.makeText(context, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_LONG).show();
									WifiXMPPDisconnectCondition = true;
								}
							}
						}
					} else if (networkInfoWIFI.getState() == NetworkInfo.State.DISCONNECTING) {
						Log.i(TAG, "WIFI NETWORK_STATE_DISCONNECTING");
					} else if (networkInfoWIFI.getState() == NetworkInfo.State.SUSPENDED) {
						Log.i(TAG, "WIFI NETWORK_STATE_SUSPENDED");
					} else if (networkInfoWIFI.getState() == NetworkInfo.State.UNKNOWN) {
						Log.i(TAG, "WIFI NETWORK_STATE_UNKNOWN");
					}
				}
			}
		}else if(intent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
			Log.i(TAG, "모바일 네트워크 연결상태 변화 감지");
			//Mobile 3g Network 상태를 체크 합니다.
			m_ConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfoMOBILE = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);	

			if(networkInfoMOBILE != null){
				// Unlike the Wi-Fi branch, an unavailable mobile network is ignored entirely, so
				// its flag is neither set nor cleared.
				if (networkInfoMOBILE.isAvailable()){
					if(networkInfoMOBILE.getState() == NetworkInfo.State.CONNECTED){
						if(ConnXMPPDisconnectCondition){
							Log.i(TAG, "Mobile NETWORK_STATE_CONNECTED");
							ConnXMPPDisconnectCondition = false;
						}
					}else if (networkInfoMOBILE.getState() == NetworkInfo.State.CONNECTING) {
						Log.i(TAG, "Mobile NETWORK_STATE_CONNECTING");
					} else if (networkInfoMOBILE.getState() == NetworkInfo.State.DISCONNECTED) {
						//Wifi Network정보를 가져옵니다.
						networkInfoWIFI = m_ConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

						// If Wi-Fi is also DISCONNECTED, the warning is left to the Wi-Fi branch.
						// For example, with mobile DISCONNECTED and Wi-Fi CONNECTED, control goes
						// to the else below, where isOnline usually returns true and nothing is
						// shown.
						if(networkInfoWIFI != null && networkInfoWIFI.getState() == NetworkInfo.State.DISCONNECTED){
							Log.i(TAG, "WifiNetwork상태가 Disconnected상태이므로 실행하지않음");
						}
						//Wifi Network가 Disconnected 상태가 아니거나 없을 경우 실행
						else{
							Log.i(TAG, "WifiNetwork상태가 Disconnected상태가 아니므로 실행");
							// 비행기 모드나 와이파이 연결상태가 맺어지면 메세지창 종료하고 GNB메뉴 까지 돌아간다.
							if(Func.isOnline(context) == false){
								if(Func.isActivityTop(context)){
									if(!ConnXMPPDisconnectCondition){
										Log.i(TAG, "Mobile NETWORK_STATE_DISCONNECTED");
										Toast.makeText(context, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_LONG).show();
										ConnXMPPDisconnectCondition = true;

										// This works the same as the Wi-Fi case but uses
										// ConnXMPPDisconnectCondition, so a mobile drop can finish
										// the chat screen even if a Wi-Fi warning was already
										// given.
										ChatActivity.chatActivity.finish();
									}
								}else{
									if(!ConnXMPPDisconnectCondition){
										Log.i(TAG, "WIFI NETWORK_STATE_DISCONNECTED");
										Toast.makeText(context, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_LONG).show();
										ConnXMPPDisconnectCondition = true;
									}
								}
							}
						}	
					} else if (networkInfoMOBILE.getState() == NetworkInfo.State.DISCONNECTING) {
						Log.i(TAG, "Mobile NETWORK_STATE_DISCONNECTING");
					} else if (networkInfoMOBILE.getState() == NetworkInfo.State.SUSPENDED) {
						Log.i(TAG, "Mobile NETWORK_STATE_SUSPENDED");
					} else if (networkInfoMOBILE.getState() == NetworkInfo.State.UNKNOWN) {
						Log.i(TAG, "Mobile NETWORK_STATE_UNKNOWN");
					}
				}
			}
		}
	}
}
