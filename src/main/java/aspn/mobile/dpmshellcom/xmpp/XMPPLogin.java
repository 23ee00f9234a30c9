/*
 * Runs XMPPApi.login on a background thread and reports on the UI thread through
 * OnLoginCompleteListener. doInBackground skips login when already logged in and returns a caught
 * exception instead of throwing it; onPostExecute then calls onLoginFail(e), onLoginFail(null)
 * when no error occurred but the session is not authenticated, or onLoginSuccess.
 */
package aspn.mobile.dpmshellcom.xmpp;

import android.os.AsyncTask;
import android.util.Log;

import org.jivesoftware.smack.XMPPException;

public class XMPPLogin extends AsyncTask<Void, Void, XMPPException> {

	private static final String TAG = "XMPPLogin";
	
	private OnLoginCompleteListener onLoginCompleteListener;
	private String id;
	private String pw;
	private XMPPApi xmpp;
	
	public XMPPLogin(String id, String pw, XMPPApi xmpp) {
		this.id = id;
		this.pw = pw;
		this.xmpp = xmpp;
	}
	
	@Override
	protected XMPPException doInBackground(Void... params) {
		Log.d(TAG, "isLogin: " + xmpp.isLogin());
		if(!xmpp.isLogin()) {
			try {
				xmpp.login(id, pw);
			} catch (XMPPException e) {
				Log.w(TAG, "", e);
				return e;
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(XMPPException result) {
		super.onPostExecute(result);
		
		if(result != null) {
			onLoginCompleteListener.onLoginFail(result);
		} else if(!xmpp.isLogin()){
			onLoginCompleteListener.onLoginFail(null);
		} else {
			onLoginCompleteListener.onLoginSuccess();
		}
	}
	
	/**
	 * Must be set before execute, since onPostExecute calls the listener without a null check.
	 */
	public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
		this.onLoginCompleteListener = listener;
	}
	
	public interface OnLoginCompleteListener {
		public void onLoginSuccess();
		public void onLoginFail(XMPPException e);
	}
}
