/*
 * Static helpers that turn millisecond times into display strings: relative today and yesterday
 * labels, weekday labels within a week, full dates beyond that, a locale date-time, the current
 * clock time at a GMT offset, and a UTC ISO-8601 stamp. Each call builds its own formatter, using
 * the device's default locale and time zone unless a zone is set explicitly.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.R;

public class DateTimeFormatter
{
  /**
   * Takes the first case that matches: same calendar day as now, the previous calendar day, under
   * 7 whole days apart, or else a full date. The today and yesterday strings are format templates
   * that receive a time such as "3:05PM".
   */
  public static String getFormattedTimeStamp(Context context, long millis)
  {
    String timeStamp = null;
    try
    {
      Date dateTime;
      Calendar stamp = Calendar.getInstance();
      stamp.setTimeInMillis(millis);
      dateTime = new Date(millis);

      Calendar today = Calendar.getInstance();
      Calendar yesterday = Calendar.getInstance();
      yesterday.add(Calendar.DATE, -1);

      DateFormat timeFormatter = new SimpleDateFormat("h:mma");

      if (stamp.get(Calendar.YEAR) == today.get(Calendar.YEAR)
          && (stamp.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)))
      {
        timeStamp = String.format(context.getResources().getString(R.string.today),
            timeFormatter.format(dateTime));
      }
      else if (stamp.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
               && stamp.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR))
      {
        timeStamp = String.format(context.getResources().getString(R.string.yesterday),
            timeFormatter.format(dateTime));
      }
      else if (TimeUnit.MILLISECONDS.toDays(Math.abs(today.getTimeInMillis() - stamp.getTimeInMillis())) < 7)
      {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE',' h:mm a");
        timeStamp = simpleDateFormat.format(dateTime);
      }
      else
      {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE',' MMM d y',' h:mm a");
        timeStamp = simpleDateFormat.format(dateTime);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return timeStamp;
  }

  /**
   * @param timeStamp time in milliseconds
   * @return notificationTime String in Locale format
   */
  public static String getNotificationTime(long timeStamp)
  {
    String notificationTime = null;
    DateFormat dateFormat = DateFormat.getDateTimeInstance();
    notificationTime = dateFormat.format(new Date(timeStamp));
    return notificationTime;
  }

  /**
   * Appends the offset to "GMT", so "+05:30" gives GMT+05:30 and a result like "09:07 pm". An ID
   * that TimeZone does not recognise falls back to GMT, and a null or empty offset returns null.
   */
  public static String getTimeZone(String timeZoneOffset)
  {
    String dateWithTimeZone = null;
    if (!TextUtils.isEmpty(timeZoneOffset))
    {
      String timeZoneId = "GMT" + timeZoneOffset;
      TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
      Calendar calendar = Calendar.getInstance(timeZone);

      StringBuilder timeBuilder = new StringBuilder();
      int hour = calendar.get(Calendar.HOUR);
      // Calendar.HOUR reports twelve o'clock as 0
      if (hour == 0)
      {
        hour = 12;
      }
      timeBuilder.append(String.format("%02d", hour));
      timeBuilder.append(":");

      int minutes = calendar.get(Calendar.MINUTE);
      timeBuilder.append(String.format("%02d", minutes));
      timeBuilder.append(" ");
      int amPm = calendar.get(Calendar.AM_PM);
      if (amPm == Calendar.AM)
      {
        timeBuilder.append("am");
      }
      else
      {
        timeBuilder.append("pm");
      }
      dateWithTimeZone = timeBuilder.toString();
    }
    return dateWithTimeZone;
  }

  public static String getISOTimeStamp()
  {
    // The trailing Z is a literal, which matches the output only because the zone is fixed to GMT
    // on the next line.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    return simpleDateFormat.format(new Date());
  }
}
