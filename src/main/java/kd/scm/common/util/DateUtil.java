/*
 * Shifts a date by whole months with a calendar in the default time zone; Calendar clamps the day,
 * so 31 January plus one month gives the last day of February.
 */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * The date moved by that many months; a negative number goes back.
	 */
	public static Date addMonth(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}
}
