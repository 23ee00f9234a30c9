package aspn.mobile.android.property;

/**
 * Shared constants; the keyboard delay is read by KeyboardUtil.showKeyboard.
 */
public class Const {

	/**
	 * Delay in milliseconds before the soft keyboard is shown.
	 */
	public static final long DELAY_TIME_FOR_SOFT_KEYBOARD = 500L;

}
