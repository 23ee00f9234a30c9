/*
 * Abstract base for action-bar screens. Its onCreate gives each subclass its own Volley request
 * queue, a toast helper and the Globals instance, then sets up the action bar with up navigation,
 * title, logo and background. Subclasses send a message carrying a serialized notice list to
 * existNewNoticeHandler to open the notice screen. onPause records the class name of the static
 * ctx in the static preActivity, and the home button reads it to choose between finishing and
 * sending the reference web view back to its list page.
 */
package aspn.mobile.dpmshellcom.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.NoticeActivity;
import aspn.mobile.dpmshellcom.activity.ReferenceActivity;
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.AspnToast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

/**
 * common specification for baseActionBarActivity classes
 * 
 * 
 */
public abstract class AspnActionBarActivity extends ActionBarActivity {
    private static final String TAG = "AspnActionBarActivity";
    protected RequestQueue mQueue;
    protected AspnToast toast;
    protected ActionBar actionBar;
    protected Globals g;
    /**
     * Static, so every instance shares it; the handler uses it as the intent's context and onPause
     * reads its class name.
     */
    protected static Context ctx;
    /**
     * Static and public, so it outlives each activity and holds the simple class name recorded at
     * the last onPause of any subclass, such as "ReferenceActivity".
     */
    public static String preActivity;

    /**
     * 收到通知列表时打开通知画面
     */
    protected Handler existNewNoticeHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                // The sender must put an ArrayList of NoticeDbBean under the key "getList"; a
                // message without it opens nothing.
                ArrayList<NoticeDbBean> noticeBean = (ArrayList<NoticeDbBean>) msg.getData()
                        .getSerializable("getList");
                if (noticeBean != null) {
                    Intent intent = new Intent(ctx, NoticeActivity.class);
                    // NoticeActivity receives the same list under a different key, "returnList".
                    intent.putExtra("returnList", noticeBean);
                    AspnActionBarActivity.this.startActivity(intent);

                }

            }
            // Returning false lets the Handler pass the message on to its own handleMessage, which
            // is not overridden here.
            return false;
        };
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mQueue = Volley.newRequestQueue(this.getApplicationContext());
        this.toast = new AspnToast(this.getApplicationContext());
        this.g = Globals.getInstance();
        this.setActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels only requests tagged with the application context, and does so before the
        // activity is torn down; then stops the queue's threads, which serve only this activity.
        this.mQueue.cancelAll(this.getApplicationContext());
        this.mQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        preActivity = ctx.getClass().getSimpleName();
        super.onPause();
    }

    private void setActionBar() {
        this.actionBar = this.getSupportActionBar();
        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setHomeButtonEnabled(true);
        this.actionBar.setDisplayShowTitleEnabled(true);
        this.actionBar.setIcon(R.drawable.logo_hello);
        this.actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_actionbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case android.R.id.home:
            // The name check ignores case. The web view's URL matters only when the last paused
            // screen was ReferenceActivity: an original URL containing "boardDetail" reloads the
            // reference list URL and keeps this activity open, and any other URL finishes it.
            if (preActivity != null
                    && preActivity.equalsIgnoreCase("ReferenceActivity")) {
                if (ReferenceActivity.referenceWebView
                        .getOriginalUrl().indexOf("boardDetail") > -1) {
                    ReferenceActivity.referenceWebView
                    .loadUrl(Const.Url.referenceUrl());
                } else {
                    this.finish();
                }
            } else {
                this.finish();
            }
            // The home item is always reported as handled, whether the activity finished or the
            // web view was reloaded.
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
