package aspn.mobile.dpmshellcom.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import aspn.mobile.dpmshellcom.utils.AspnToast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Base activity
 * 
 */
public abstract class AspnActivity extends Activity {

    protected RequestQueue mQueue;
    protected AspnToast toast;
    protected ActionBar actionBar;
    protected AspnApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The queue holds the application context rather than the activity.
        this.mQueue = Volley.newRequestQueue(this.getApplicationContext());
        this.toast = new AspnToast(this.getApplicationContext());
        this.app = (AspnApplication) this.getApplication();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending requests tagged with the application context before the activity is
        // destroyed, then stops the queue's threads, which serve only this activity.
        mQueue.cancelAll(this.getApplicationContext());
        mQueue.stop();
        super.onDestroy();
    }
}
