/*
 * Static helpers for the soft keyboard and for checking strings: showing the keyboard after a
 * delay, hiding it for a given field, testing whether text holds both letters and digits or an
 * e-mail-like part, and parsing dates without throwing. The show and hide methods cast the Context
 * to Activity, so callers must pass an Activity. The private constructor keeps the class from
 * being instantiated.
 */
package aspn.mobile.android.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import aspn.mobile.android.property.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyboardUtil {

    private static final String TAG = KeyboardUtil.class.getSimpleName();

    private KeyboardUtil() {
    }

    public static void showKeyboard(final Context ctx) {

        Log.d(TAG, "showKeyboard: " + ctx.getClass().getName());

        // Runs once the delay has passed, on the Timer's own thread, and targets whatever view has
        // focus at that moment rather than at call time.
        TimerTask showKeyboardTask = new TimerTask() {

            @Override
            public void run() {

                InputMethodManager inputMgr = (InputMethodManager) ((Activity) ctx).getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMgr.showSoftInput(((Activity) ctx).getCurrentFocus(), InputMethodManager.SHOW_FORCED);

            }
        };

        Timer timer = new Timer();
        // Const.DELAY_TIME_FOR_SOFT_KEYBOARD is 500 ms; each call makes a new Timer for a single
        // task.
        timer.schedule(showKeyboardTask, Const.DELAY_TIME_FOR_SOFT_KEYBOARD);

    }

    public static void hideKeyboard(final Context ctx, final EditText editText) {

        InputMethodManager inputMgr = (InputMethodManager) ((Activity) ctx).getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token picks the window whose keyboard is hidden; flag 0 asks for no
        // special hide behavior.
        inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

    }

    /**
     * Checks whether the string contains both letters and digits
     * @param str
     * @return
     */
    public static boolean checkEngNum(String str) {

        // Ends true only when the string has at least one ASCII letter and at least one digit
        // anywhere, for example "abc1" gives true while "abc" and "123" give false.
        boolean flg = false;

        Pattern p1 = Pattern.compile("[a-zA-Z]+");
        Matcher m = p1.matcher(str);
        if (m.find() == true) {
            flg = true;

            Pattern p2 = Pattern.compile("[0-9]+");
            m = p2.matcher(str);
            if (m.find() == true)
                flg = true;
            else
                flg = false;

        } else
            flg = false;


        return flg;
    }

    /**
     * Checks whether the string contains an e-mail address
     * @param str
     * @return
     */
    public static boolean checkEmail(String str) {

        boolean flg = false;

        Pattern p1 = Pattern.compile("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+");
        Matcher m = p1.matcher(str);
        if (m.find() == true) {
            flg = true;
        } else {
            flg = false;
        }


        return flg;
    }

    /**
     * Parses the string with the given pattern, null on failure
     * @param dateStr
     * @param datePattern
     * @return
     */
    public static Date parseDate(String dateStr, String datePattern) {

        Date date = null;

        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());

        try {

            date = dateFormat.parse(dateStr);

        } catch (ParseException ex) {
            // A parse failure is logged and null is returned, so callers must check for null
            // instead of catching an exception.
            Log.e(TAG, "", ex);
        }

        return date;
    }

}
