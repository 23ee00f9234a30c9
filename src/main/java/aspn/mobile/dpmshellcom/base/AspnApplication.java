/*
 * Application subclass whose onCreate, after the platform's own setup, starts a BugSense
 * crash-reporting session for the app.
 */
package aspn.mobile.dpmshellcom.base;

import android.app.Application;

import com.bugsense.trace.BugSenseHandler;

/**
 * 设置bugsense
 * 
 * 
 */
public class AspnApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY"); // bugsense　初始化
    }
}
