package aspn.mobile.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting and parsing use the default locale and the default time zone.
 */
public class DateUtil {
	
    /**
     * The pattern has 14 digits with no separators, for example "20240105093007".
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmmss";
	
	/**
	 * Current time as yyyyMMddHHmmss
	 * @return
	 */
	public static String getNowStr() {
		return getNowStr(DEFAULT_DATE_FORMAT);
	}
	
	/**
	 * Current time in the given format
	 * @param formatStr
	 * @return
	 */
	public static String getNowStr(String formatStr) {
		return getDateStr(System.currentTimeMillis(), formatStr);
	}
	
	/**
	 * Formats the time as yyyyMMddHHmmss
	 * @param time
	 * @return
	 */
	public static String getDateStr(long time) {
		return getDateStr(new Date(time), DEFAULT_DATE_FORMAT);
	}

    /**
	 * Formats the time in the given format
	 * @param time
     * @param formatStr
	 * @return
	 */
	public static String getDateStr(long time, String formatStr) {
		return getDateStr(new Date(time), formatStr);
	}	
    /**
	 * Formats the date in the given format
	 * @param date
     * @param formatStr
	 * @return
	 */
	public static String getDateStr(Date date, String formatStr) {
	    // A new SimpleDateFormat is made on each call because one instance must not be shared
	    // across threads.
	    SimpleDateFormat format = new SimpleDateFormat(formatStr,Locale.getDefault());
	    return format.format(date);
	}
	
	
	public static int getYear(Date date) {
		return getYear(date2Calendar(date));
	}	
	
	public static int getYear(Calendar cal) {
	      return cal.get(Calendar.YEAR); 
	}

	
	public static int getMonth(Date date) {
		return getMonth(date2Calendar(date));
	}
	public static int getMonth(Calendar cal) {
	      // Calendar.MONTH is zero-based, so January returns 0, not 1.
	      return cal.get(Calendar.MONTH); 
	}	
	
	public static int getDayOfMonth(Date date) {
		return getDayOfMonth(date2Calendar(date));
	}
	public static int getDayOfMonth(Calendar cal) {
	      return cal.get(Calendar.DAY_OF_MONTH); 
	}
	public static int getHour12(Date date) {
		return getHour12(date2Calendar(date));
	}
	
	public static int getHour12(Calendar cal) {
	      // Calendar.HOUR is 0 to 11, so both midnight and noon return 0.
	      return cal.get(Calendar.HOUR); 
	}
	
	public static int getHour24(Date date) {
		return getHour24(date2Calendar(date));
		
	}
	
	public static int getHour24(Calendar cal) {
	      return cal.get(Calendar.HOUR_OF_DAY); 
	}
	public static int getMinute(Date date) {
		return getMinute(date2Calendar(date));
	}
	
	public static int getMinute(Calendar cal) {
		
	      return cal.get(Calendar.MINUTE); 
	}

    /**
     * Parses a yyyyMMddHHmmss string
     * @param dateStr
     * @return
     * @throws ParseException
     */
    public static Date parseDate(String dateStr) throws ParseException {

		SimpleDateFormat df = new SimpleDateFormat(DEFAULT_DATE_FORMAT,Locale.getDefault());
        // parse reads from the start of the string and may ignore trailing text. It throws
        // ParseException when no date can be read.
        return df.parse(dateStr);

    }
	
    /**
     * Parses a string in the given format
     * @param dateStr
     * @param dateFormat
     * @return
     * @throws ParseException
     */
    public static Date parseDate(String dateStr, String dateFormat)
    	throws ParseException {

		SimpleDateFormat df = new SimpleDateFormat(dateFormat,Locale.getDefault());
        return df.parse(dateStr);

    }	
	
    /**
     * Date to Calendar
     * @param date
     * @return
     */
    public static Calendar date2Calendar(Date date) {
    	
		// The new Calendar uses the default time zone, so the field getters above return local
		// values.
		Calendar cal = Calendar.getInstance();
	    cal.setTime(date);
		
	    return cal;
    }
    
	
    /**
     * Adds days to a date
     * @param oriDate original date
     * @param day number of days to add
     * @return
     */
	public static Date add(Date oriDate, int day) {
		
	      Calendar cal = Calendar.getInstance();
	      cal.setTime(oriDate);
	      // A negative day goes backwards. Calendar handles the month and year rollover, so adding
	      // 1 to the 31st of a 31-day month gives the 1st of the next month.
	      cal.add(Calendar.DAY_OF_MONTH, day);
	      
	      // A new Date is returned, and oriDate is left unchanged.
	      return new Date(cal.getTimeInMillis());  
	}
	
	
}
