/*
 * Volley error listener that logs each failed request's message at error level under its tag; the
 * stored context is not read by this code.
 */
package aspn.mobile.dpmshellcom.api.response;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CommonErrorListener implements Response.ErrorListener {

    private static final String TAG = "CommonErrorListener";
    private Context mContext;

    public CommonErrorListener(Context context) {
        mContext = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error Message: " + error.getMessage());
    }
}
