/*
 * Shows a toast built from the app's own layout instead of the platform's default look. Every
 * showToast overload ends in the String-and-duration version, which inflates the layout and fills
 * its message view. Overloads that take a resource id resolve the text through the stored context
 * first, and overloads without a duration use Toast.LENGTH_SHORT.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;

public class AspnToast extends Toast {
	private final String TAG = "AspnToast";
	private Context mContext;

	public AspnToast(Context context) {
		super(context);
		mContext = context;
	}

	public void showToast(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	public void showToast(int msg) {
		showToast(mContext.getString(msg), Toast.LENGTH_SHORT);
	}
	
	public void showToast(int msg, int duration) {
		showToast(mContext.getString(msg), duration);
	}

	public void showToast(String msg, int duration) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.toast_layout, null);

		TextView text = (TextView) v.findViewById(R.id.toastMsg);
		text.setText(msg);

		// Passes this toast itself, so each call reconfigures and re-shows the same instance
		// rather than creating a new one.
		show(this, v, duration);
	}

	private void show(Toast toast, View v, int duration) {

		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(duration);
		toast.setView(v);
		toast.show();

	}
}
