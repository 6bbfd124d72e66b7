package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/** Contains helper methods for dealing with dates/time. */
final class DateTimeUtil {
	private static String amMarker = "AM";
	private static String pmMarker = "PM";

	public static long toLocalEpochMillis(int year, int month, int day, int hour, int min, int sec) {
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		Date dt = cal.getTime();
		return dt.getTime();
	}

	public static long toUtcEpochMillis(int year, int month, int day, int hour, int min, int sec) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		Date dt = cal.getTime();
		return dt.getTime();
	}

	/**
	 * @param millis Message time in millis (epoch time).
	 * @return Calendar object using epoch time in default time zone.
	 */
	public static Calendar toLocalCalendar(long millis) {
		Calendar cal = new GregorianCalendar();
		Date dt = new Date(millis);
		cal.setTime(dt);
		return cal;
	}

	/**
	 * @param millis Message time in millis (epoch time).
	 * @return Calendar object using epoch time in UTC time zone.
	 */
	public static Calendar toUtcCalendar(long millis) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date dt = new Date(millis);
		cal.setTime(dt);
		return cal;
	}

	public static String formatLocalIso(long millis) {
		Calendar cal = toLocalCalendar(millis);
		return formatCalendarIso(cal);
	}

	public static String formatUtcIso(long millis) {
		Calendar cal = toUtcCalendar(millis);
		return formatCalendarIso(cal);
	}

	public static String formatCalendarIso(Calendar cal) {
		return formatIsoDateTimeMillis(
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH) + 1,
			cal.get(Calendar.DAY_OF_MONTH),
			cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE),
			cal.get(Calendar.SECOND),
			cal.get(Calendar.MILLISECOND)
		);
	}

	/**
	 * Formats fields into a string in the following format: YYYYMMDDhhmmss
	 * using the fields passed in. No time-zone conversion is performed.
	 * @param year  Year to use in the format, must be between 0001 - 9999.
	 * @param month  Month to use in the format, must be between 1 - 12.
	 * @param day  Day to use in the format, must be between 1 - 31.
	 * @param hour  Hour to use in the format, must be between 0 - 23.
	 * @param minute  Minute to use in the format, must be between 0 - 59.
	 * @param second  Second to use in the format, must be between 0 - 59 or -1.
	 * @return YYYYMMDDhhmmss
	 */
	public static String formatCompactDateTime(int year, int month, int day, int hour, int minute, int second) {
		validateDateFields(year, month, day, hour, minute, second);
		StringBuffer sb = new StringBuffer();
		
		sb.append(StringUtil.zeroPad(year, 4));
		sb.append(StringUtil.zeroPad(month, 2));
		sb.append(StringUtil.zeroPad(day, 2));

		sb.append(StringUtil.zeroPad(hour, 2));
		sb.append(StringUtil.zeroPad(minute, 2));
		sb.append(StringUtil.zeroPad(second, 2));

		return sb.toString();
	}

	/**
	 * Formats fields into a string in the following format: YYYY-MM-DDThh:mm:ss.mss
	 * using the fields passed in. No time-zone conversion is performed.
	 * @param year  Year to use in the format, must be between 0001 - 9999.
	 * @param month  Month to use in the format, must be between 1 - 12.
	 * @param day  Day to use in the format, must be between 1 - 31.
	 * @param hour  Hour to use in the format, must be between 0 - 23.
	 * @param minute  Minute to use in the format, must be between 0 - 59.
	 * @param second  Second to use in the format, must be between 0 - 59.
	 * @param millisecond  Millisecond to use in the format, must be between 0
	 *   - 999.
	 * @return YYYY-MM-DDThh:mm:ss.mss
	 */
	public static String formatIsoDateTimeMillis(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		validateDateFields(year, month, day, hour, minute, second);
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(StringUtil.zeroPad(year, 4));
		sb.append('-');
		sb.append(StringUtil.zeroPad(month, 2));
		sb.append('-');
		sb.append(StringUtil.zeroPad(day, 2));

		sb.append('T');
		sb.append(StringUtil.zeroPad(hour, 2));
		sb.append(':');
		sb.append(StringUtil.zeroPad(minute, 2));
		sb.append(':');
		sb.append(StringUtil.zeroPad(second, 2));
		sb.append('.');
		sb.append(StringUtil.zeroPad(millisecond, 3));

		return sb.toString();
	}
	
	/**
	 * Validates that each date field is in range. An exception is thrown if
	 * there's an out-of-range detected.
	 * @param year  Year to use in the format, must be between 0001 - 9999.
	 * @param month  Month to use in the format, must be between 1 - 12.
	 * @param day  Day to use in the format, must be between 1 - 31.
	 * @param hour  Hour to use in the format, must be between 0 - 23.
	 * @param minute  Minute to use in the format, must be between 0 - 59.
	 * @param second  Second to use in the format, must be between 0 - 59 or -1.
	 */
	private static void validateDateFields(int year, int month, int day, int hour, int minute, int second) {
		if (year < 1 || year > 9999) {
			throw new IllegalArgumentException("year is out of bounds");
		}
		
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month is out of bounds");
		}

		if (day < 1 || day > 31) {
			throw new IllegalArgumentException("day is out of bounds");
		}

		if (hour < 0 || hour > 23) {
			throw new IllegalArgumentException("hour is out of bounds");
		}

		if (minute < 0 || minute > 59) {
			throw new IllegalArgumentException("minute is out of bounds");
		}
		
		if (second != -1 && (second < 0 || second > 59)) {
			throw new IllegalArgumentException("second is out of bounds");
		}
	}
	
	public static String formatUtcMillis(Long time) {
		return formatMillis(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
	}
	
	public static String formatMillis(Long time, String format, TimeZone timeZone) {
		String returnString = null;
		
		if (time != null) {
			Date date = new Date(time);

			returnString = formatDate(date, format, timeZone);
		}
		
		return returnString;
	}
	
	public static String formatDate(Date date, String format, TimeZone timeZone) {
		String returnDateString = null;

		if (date != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.US);
			dateFormatter.setTimeZone(timeZone);
			dateFormatter.setCalendar(new GregorianCalendar(timeZone, Locale.US));

			returnDateString = dateFormatter.format(date);
		}

		return returnDateString;
	}
	
	public static Date parseUtcIso(String dateString) {
		return parseDate(dateString, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Truncates the fractional seconds of a date string ending in 'Z' to three
	 * digits, so that it can be parsed with a milliseconds pattern.
	 * @param dateString string to sanitize.
	 * @return the sanitized version of the input date string.
	 */
	public static String sanitizeServerDate(String dateString){
		String sanitizedServerDateString = dateString;
		try {
			int indexOfFirstDot = dateString.indexOf(".");
			if (indexOfFirstDot !=-1) {
				String datePart = dateString.substring(0, indexOfFirstDot);
				String millisAndZonePart = dateString.substring(indexOfFirstDot + 1);
				if (millisAndZonePart.endsWith("Z") && millisAndZonePart.length() >= 4) {
					sanitizedServerDateString = datePart + "." + millisAndZonePart.substring(0, 3) + "Z";
				} else if (millisAndZonePart.endsWith("Z")) {
					// ".5Z" is 500 ms: a shorter fraction is padded to three digits.
					sanitizedServerDateString = datePart + "." + (millisAndZonePart.substring(0, millisAndZonePart.length() - 1) + "00").substring(0, 3) + "Z";
				}
			} else if (dateString.endsWith("Z")) {
				sanitizedServerDateString = dateString.substring(0, dateString.length() - 1) + ".000Z";
			}
		} catch (Exception e) {
			Logger.log(DateTimeUtil.class,"sanitizeServerDateString", e);
		}
		return sanitizedServerDateString;
	}
	
	private static Date parseDate(String dateString, String format, TimeZone timeZone) {
		Date returnDate = null;
		
		try {
			if (dateString != null && format != null) {
				SimpleDateFormat dateFormatter = new SimpleDateFormat(format, Locale.US);
				dateFormatter.setTimeZone(timeZone);
				dateFormatter.setCalendar(new GregorianCalendar(timeZone, Locale.US));

				returnDate = dateFormatter.parse(dateString);
			}
		}
		catch (Exception e) {
		}
		
		return returnDate;
	}
}
