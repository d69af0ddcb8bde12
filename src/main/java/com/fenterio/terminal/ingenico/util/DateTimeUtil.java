package com.fenterio.terminal.ingenico.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {
  /**
   * This is 86,400,000, which fits in an int, so the product does not overflow before it is
   * widened.
   */
  private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

  /**
   * Get the difference in milliseconds between the date/time passed in the argument and the current date/time.
   *
   * @param time                date/time to be compared with the current one
   * @param timeStringPattern   pattern of the date/time string
   * @return difference in milliseconds
   * @throws ParseException     if string cannot be parsed using SimpleDateFormat
   */
  public static long diffFromNow(String time, String timeStringPattern) throws ParseException {

    // Now is formatted and reparsed with the same pattern, so both sides lose the same fields.
    // With "HH:mm:ss" the date part cancels out. A new formatter is made on each call because
    // SimpleDateFormat is not thread-safe.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStringPattern);
    String currentTime = simpleDateFormat.format(Calendar.getInstance().getTime());

    return diffMillisParsed(time, currentTime, simpleDateFormat);
  }

  /**
   * Get the difference in milliseconds between the two date/time strings.
   *
   * @param time1               first time string to be compared
   * @param time2               second time string compared
   * @param timeStringPattern   pattern of the date/time string
   * @return                    difference in milliseconds
   * @throws ParseException     if string cannot be parsed using SimpleDateFormat
   */
  public static long diffMillis(String time1, String time2, String timeStringPattern) throws ParseException {

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeStringPattern);

    return diffMillisParsed(time1, time2, simpleDateFormat);
  }

  /**
   * Get the difference in milliseconds between the two date/time strings. Makes sure that the value is positive.
   * Should be used if only difference in '*HH:mm:ss*' string a part of the time string.
   *
   * @param time1               first time string to be compared
   * @param time2               second time string compared
   * @param timeStringPattern   pattern of the date/time string
   * @return difference in milliseconds
   * @throws ParseException     if string cannot be parsed using SimpleDateFormat
   */
  public static long diffWithinDay(String time1, String time2, String timeStringPattern) throws ParseException {

    // Adds a day when the result is negative. For example, with "HH:mm:ss",
    // diffWithinDay("00:01:00", "23:59:00") gives -86,280,000 + 86,400,000 = 120,000 ms.
    long timeDiffMillis = diffMillis(time1, time2, timeStringPattern);

    if (timeDiffMillis < 0) {
      timeDiffMillis = timeDiffMillis + MILLIS_PER_DAY;
    }

    return timeDiffMillis;
  }

  public static Date roundUpToMinute(Date date) {
    Calendar calendar = Calendar.getInstance();

    calendar.setTime(date);
    // Adding 30 seconds and then truncating rounds to the nearest minute. For example, 10:15:29
    // becomes 10:15, and 10:15:30 becomes 10:16.
    calendar.add(Calendar.SECOND, 30); //round the seconds to the nearest minute

    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTime();
  }

  private static long diffMillisParsed(String time1, String time2, SimpleDateFormat simpleDateFormat) throws ParseException {

    Date dateTime1 = simpleDateFormat.parse(time1);
    Date dateTime2 = simpleDateFormat.parse(time2);

    // The result is positive when time1 is later than time2.
    return dateTime1.getTime() - dateTime2.getTime();
  }
}
