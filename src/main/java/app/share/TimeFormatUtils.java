package app.share;

import android.content.Context;
import android.text.format.DateUtils;

import com.lanlera.shareapps.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class TimeFormatUtils {
	
	/**
	 * An earlier year shows the date with the year, the same day of year shows "today", and
	 * otherwise the month and day are shown without the year.
	 */
	public static String formatRelativeTime(Context context, long time) {
		Calendar today = Calendar.getInstance();
		Calendar given = Calendar.getInstance();
		given.setTimeInMillis(time);
		int todayYear = today.get(Calendar.YEAR);
		int givenYear = given.get(Calendar.YEAR);
		int todayDayOfYear = today.get(Calendar.DAY_OF_YEAR);
		int givenDayOfYear = given.get(Calendar.DAY_OF_YEAR);
		if (todayYear > givenYear) {
			int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR;
			return DateUtils.formatDateTime(context, time, flags);
		}
		if (todayDayOfYear == givenDayOfYear) {
			return context.getString(R.string.today);
		}
	    int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR;
		return DateUtils.formatDateTime(context, time, flags);
		}
	    
     /**
      * Uses the default locale and time zone.
      */
     public static String formatDate(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(new Date(time));
	}

}
