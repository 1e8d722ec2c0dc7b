package taldevo.commons;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting and parsing
 */
public class DateUtil
{
  /**
   * Format a date.
   * @param date The date
   * @param format 1 or 3: yyyy-MM-dd; 4: HH:mm
   */
  public static String formatDate(Date date, int format) throws Throwable
  {
    String pattern=null;
    if((format==1)||(format==3))
      pattern="yyyy-MM-dd";
    else if(format==4)
      pattern="HH:mm";
    else
      throw new Exception("Unknown date format "+format);
    return new SimpleDateFormat(pattern).format(date);
  }

  /**
   * Parse a date
   * @param date The date string
   * @param pattern The SimpleDateFormat pattern of the string
   */
  public static Date convertToDateFromPattern(String date, String pattern)
      throws Throwable
  {
    return new SimpleDateFormat(pattern).parse(date);
  }
}
