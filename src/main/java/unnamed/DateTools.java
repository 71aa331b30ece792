package unnamed;

import FenlaLor.DaysTo.Midlet_DaysTo;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Static helpers for dates, strings, hex, screen drawing and beeps, plus a few instance methods.
 * All date fields are read and set through Calendar.getInstance(), so results follow the device's
 * local time zone. The instance holds the MIDP version string, the time of the last
 * isRepeatedCall(), and the remainder left by takeToken().
 */
public final class DateTools {

    // ####################################################################################
    //  public constants and instance variables
    // ####################################################################################
    
    /** One day in milliseconds.   */
    public static long DAY_MILLIS = 24 * 60 * 60 * 1000;  // 24h 60min 60sec 1000msec

    /** One week in milliseconds.   */
    public static long WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000;  // 7d 24h 60min 60sec 1000msec

    /** One minute in milliseconds.   */
    public static long MINUTE_MILLIS = 60 * 1000; 
    
    // ####################################################################################
    //  private class constants and instance variables
    // ####################################################################################
    private String version;
    /**
     * Remainder of the string after the last takeToken() call. Every call overwrites it, so read
     * it before tokenising again.
     */
    public String rest;


    // ====================================================================================
    //  constructor
    // ====================================================================================

    /** Create new instance, supplying the device's supported J2ME version.
     * @param version J2ME version to carry with
     */
    public DateTools(final String version) {
       // isMidp1() reads the first six characters of this string, so it must hold at least six
       // characters.
       this.version = version;
    }
   
    
    // ====================================================================================
    //  instance methods
    // ====================================================================================

    /** Flag whether we are suspecting to run within the constraints of MIDP-1 J2ME
     * @return whether we presume a MIDP-1 device
     */
    private boolean isMidp1() {
        // "MIDP-1.0" matches and "MIDP-2.0" does not. A string shorter than six characters throws
        // StringIndexOutOfBoundsException.
        return (    version.substring(0,6)
                                      .equals("MIDP-1")   );
    }
    
    
    /**
     * Starts at 0, so the first call on an instance never counts as a repeat.
     */
    private long lastCallTime;

    /** Flag repeated calls, e.g. from a user tapping Enter repeatedly. 
     * @return whether this call came within 350 msec of the previous one
     */
    public final boolean isRepeatedCall() {
        boolean now_isRepeat = false;
        final long now_millis = new Date().getTime();
        
        // The test is strictly below 350 ms. A clock that steps backwards gives a negative
        // difference, which also counts as a repeat.
        if (now_millis - lastCallTime < 350) {  // 350 msec = quick double-tap?
            now_isRepeat = true;
        }
        // Updated on every call, repeats included. A steady run of taps each under 350 ms apart
        // therefore keeps reporting repeats however long the run lasts.
        lastCallTime = now_millis;
        return now_isRepeat;
    }

    
    // ====================================================================================
    //  class methods - DateTools WITHOUT instantiation -- currently public
    // ====================================================================================

    /** Return a Calendar instance with current date and time. 
     * @param suppressSecMillis false to zero the seconds and milliseconds, true to keep them
     * @return the current date
     */
    public static Calendar getCalendar(final boolean suppressSecMillis) {
       final Calendar now_cal = Calendar.getInstance();
       if (!suppressSecMillis) {
           now_cal.set(Calendar.MILLISECOND, 0);
           now_cal.set(Calendar.SECOND, 0);
       }
       return now_cal;
    }
    
    /** Return a Date instance with current date and time. 
     * @param suppressSecMillis false to zero the seconds and milliseconds, true to keep them
     * @return the current date
     */
    public static Date getNow(final boolean suppressSecMillis) {
       final Calendar now_cal = Calendar.getInstance();
       if (!suppressSecMillis) {
           now_cal.set(Calendar.MILLISECOND, 0);
           now_cal.set(Calendar.SECOND, 0);
       }
       return now_cal.getTime();
    }


    /** Return whether the current time is within the first minute after midnight   */
    public static boolean isMidnight() {
       boolean ret = false;
       final Calendar cal = Calendar.getInstance();
       // True for the whole local minute 00:00:00.000 to 00:00:59.999, so a check must run at
       // least once a minute to catch it.
       if (   cal.get(   Calendar.HOUR_OF_DAY) == 0 
           && cal.get(Calendar.MINUTE) == 0         ) {
            ret =  true;
        }
        return ret;
    }  // method isMidnight()

    /** Find out having received a simple date/time value. 
     * @param sXDate date time string to check
     * @return whether presumably a valid date value
     */
    public final boolean isIsoDateString(final String sXDate) {
        // Only these two lengths can pass, and parseIsoDate() would throw on some others.
        if (sXDate.length() != 8 && sXDate.length() != 15) {
            return false;
        }
        
        // Round trip: parse, then reformat in the same shape, and accept only an identical result.
        // The shapes that can pass are "yyyyMMdd" (8 chars) and "yyyyMMddTHHmmss" (15 chars).
        // "yyyyMMddTHHmm" comes back with "00" appended and fails, and so does a trailing "Z" or a
        // time with no "T".
        final String sResult = formatIsoDateTime (parseIsoDate( sXDate ),
                                                 (sXDate.indexOf("T") == 8)
                                               ,(sXDate.length() == 15)
                                                 ,false   );
        return (sResult.equals( sXDate )  ); 
    }

    /**
     * Returns the first date in epoch (January 1, 1970, 00:00:00.000 UTC).
     * @return the beginning of the epoch time
     */
    public static Date epoch() {
        return new Date(0);
    }
    
    /** Return whether a given date is in fact one in epoch, i.e.: January 1, 1970 
     * @param dueDateTime date to query its epoch
     * @return whether the date is exactly the start of the epoch
     */
    public static boolean isEpoch(final Date dueDateTime) {
        boolean epochDate = false;
        // Only the exact millisecond 0 qualifies. Any other moment on January 1, 1970 gives false.
        if (dueDateTime.getTime() == 0) {
            epochDate = true;
        }
        return epochDate;
    }
    
    /**
     * Null and "" count as empty. A string of blanks does not.
     */
    public static boolean isEmpty(final String s) {
        boolean empty = true;
        if (s != null) {
            if (!s.equals("")) {
               empty = false;
            }
        }
        return empty;
    }
    
    // -------------------------------------------------------------
    //  Date formatting
    // -------------------------------------------------------------
    
    public final String formatDate(final Date date, 
                             final boolean    include_time  )  {
       final Calendar cal = Calendar.getInstance();
       cal.setTime(date);
       // Same output as formatCalendarDate() for the date in the local time zone.
       return formatCalendarDate (cal, include_time);
    }
    
    /**
     * Hours and minutes are always appended. include_time only adds the "T". Example: March 5,
     * 2013 14:07 gives "201303051407", or "20130305T1407" with include_time.
     */
    public final String formatCalendarDate(final Calendar date, 
                                     final boolean    include_time ) {
       final int year  = date.get(Calendar.YEAR);
       final int month = date.get(Calendar.MONTH);
       final int day   = date.get(Calendar.DAY_OF_MONTH);
       final int hour  = date.get(Calendar.HOUR_OF_DAY);
       final int min   = date.get(Calendar.MINUTE);
       
       String dueAsString = padNumber(year, 4);
       
       dueAsString = (dueAsString.concat( 
                             padNumber(month + 1, 2))  // January=0
                                .concat( 
                             padNumber(day, 2)   )    );

       if  (include_time) {
           dueAsString = dueAsString.concat("T");
       }
       
       dueAsString = (dueAsString.concat( padNumber(hour, 2) )
                                 .concat( padNumber(min, 2) )  );
       return dueAsString;
    }  // method formatCalendarDate


    /**
     * Example: March 5 gives "5-Mar". The day is not zero padded.
     */
    public final  String formatDayMonth(final Date dueDateTime) {
       final Calendar dueCal = Calendar.getInstance();
       dueCal.setTime(dueDateTime);
       return formatDayMonth(dueCal);
    }
    
    public final String formatDayMonth(final Calendar dueCal) {
       String dueAsString = "";
       final int month   = dueCal.get(Calendar.MONTH);  // Calendar.Month:   January=0
       final int day     = dueCal.get(Calendar.DAY_OF_MONTH);
          
       final Integer iDay = new Integer(day);
       dueAsString = iDay.toString().concat("-");
          
       dueAsString = dueAsString.concat(monthName(month) );
       
       return dueAsString;
    }  // method formatDayMonth
    
    /** Compare two dates.
     * @param date1 one date value to check
     * @param date2 the other date to check
     * @param include_time whether to also compare seconds and milliseconds; without it the dates
     * are compared to the minute
     * @return 0 if equal
     */
    public final int compareDates( final Date date1, 
                             final Date date2, 
                             final boolean include_time ) {
        // Both sides are built as fixed-width, zero-padded digit strings, so string order equals
        // time order for years 0 to 9999. Only the sign of the result is meaningful:
        // String.compareTo returns a character difference, not -1/0/1.
        String sym1 = "";
        final Calendar date1cal = Calendar.getInstance();
        date1cal.setTime(date1);
        sym1 = formatCalendarDate (date1cal, false);
        if (include_time) {
            sym1 = sym1.concat(formatSeconds (date1cal, true));            
        }
        
        String sym2 = "";
        // The same Calendar is reused; setTime replaces every field, so nothing from date1 is left
        // over.
        date1cal.setTime(date2);
        sym2 = formatCalendarDate (date1cal, false);
        if (include_time) {
            sym2 = sym2.concat(formatSeconds (date1cal, true));            
        }

        return sym1.compareTo(sym2);
    }  // method compareDates
    
    // -------------------------------------------------------------
    //  Date formatting for display, not necessarily date-entry
    // -------------------------------------------------------------
    public final String formatDisplayDate(      java.util.Date dueDateTime,
                                          final boolean    include_time    ,
                                          final boolean    includeYear     ,
                                          final boolean    includeWeekday  ) {
       // Example for March 5, 2013 14:07, with all flags true: "5 Mar 2013 Tue 14:07". With
       // includeYear false the year becomes "13".
       final Calendar dueCal = Calendar.getInstance();
       dueCal.setTime(dueDateTime);          
       final int year    = dueCal.get(Calendar.YEAR);
       final int month   = dueCal.get(Calendar.MONTH);  // Calendar.Month: January=0
       final int day     = dueCal.get(Calendar.DAY_OF_MONTH);          
       final int hour    = dueCal.get(Calendar.HOUR_OF_DAY);
       final int min     = dueCal.get(Calendar.MINUTE);
       String dueAsString = "";

       final Integer iDay = new Integer(day);
       dueAsString = iDay.toString().concat(" ");
       dueAsString = dueAsString.concat(monthName(month) ).concat(" ");
       final String sYear = padNumber(year, 4);
       if (includeYear) {
           dueAsString = dueAsString.concat( sYear );
       } else {
           // The padded year always has at least four characters, so this keeps its last two
           // digits.
           dueAsString = dueAsString.concat( sYear.substring(2) );  
       }
       if (includeWeekday) {
           final String wday = weekdayName(dueDateTime);
           dueAsString = (dueAsString.concat(" ")).concat(  wday  ); 
       }
       if (include_time) {
           dueAsString = (((dueAsString.concat( " "  )
                                      .concat( padNumber(hour, 2) ))
                                      .concat(  ":"                 ))
                                      .concat(  padNumber(min, 2) ) );
       }
       return dueAsString;
    }  // method formatDisplayDate    

    /** Construct Date string according to ISO format   */
    public final String formatIsoDateTime(final Date Date      , 
                                final boolean  include_time ,   // date only               
                                final boolean  include_sec  ,   // include seconds 
                                final boolean  utc         ) {  // Greenwich TimeZone

        // Output is "yyyyMMdd", or "yyyyMMddTHHmmss" with an optional "Z". Example:
        // "20130305T140700".
        String dateString;
        final Calendar cal = utc ? Calendar.getInstance(TimeZone.getTimeZone("GMT")) : Calendar.getInstance();
        cal.setTime(Date);
          
        dateString = padNumber(cal.get(Calendar.YEAR), 4) ;
        dateString = dateString.concat( padNumber(cal.get(Calendar.MONTH) + 1 , 2) ); // January = 0
        dateString = dateString.concat( padNumber(cal.get(Calendar.DAY_OF_MONTH) , 2) );
        if (include_time) {
           dateString = dateString.concat("T");   // has to be capital T as separator
           dateString = dateString.concat( padNumber(cal.get(Calendar.HOUR_OF_DAY) , 2) );
           dateString = dateString.concat( padNumber(cal.get(Calendar.MINUTE)      , 2) );
           if (include_sec) {
               dateString = dateString.concat( padNumber(cal.get(Calendar.SECOND)      , 2) );
           } else {
               // Seconds are written as "00" rather than dropped, so a string with time is always
               // 15 characters before any "Z". isIsoDateString() relies on that length.
               dateString = dateString.concat("00");
           }
           // With utc the digits come from a GMT calendar, so the "Z" is true.
           if (utc) {
              dateString = dateString.concat("Z"); // Zulu time: GMT
           }  //  else relative to local timezone
        }
        
        return dateString;
    }  // method formatIsoDateTime
    
    /** Format time in a string 
     * @param dueDateTime date to process
     * @param insertColon whether to insert a colon
     * @return formatted date string
     */
    public final String formatHourMinute(final Date dueDateTime, final boolean insertColon) {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(dueDateTime);
        return formatHourMinute(cal, insertColon);
    }
    
    /** Format hours and minutes of a calendar in a string
     * @param dueCal calendar to process
     * @param insertColon whether hours and minutes separate by a colon
     * @return the formatted date
     */
    public final String formatHourMinute(final Calendar dueCal, 
                                   final boolean  insertColon ) {
       
       // Example for 14:07: "1407", or "14:07" with insertColon.
       String dueAsString;
       final int hour    = dueCal.get(Calendar.HOUR_OF_DAY);
       final int min     = dueCal.get(Calendar.MINUTE);

       dueAsString = padNumber(hour, 2) ;
       if (insertColon) {
          dueAsString = dueAsString.concat(":");
       }
       dueAsString = dueAsString.concat( padNumber(min, 2) );
       return dueAsString;
    }  // method formatHourMinute
    
    // -------------------------------------------------------------
    /** Format seconds and decimal point of a date-time string.
     * @param dueDateTime date to process
     * @param include_dotm whether to append a decimal dot and milliseconds
     * @return the formatted string
     */
    public final String formatSeconds( final Date dueDateTime,
                                 final boolean include_dotm )  {
      final Calendar dueCal = Calendar.getInstance();
      dueCal.setTime(dueDateTime);

      return formatSeconds(dueCal, include_dotm);
     }
      
    public final String formatSeconds(final Calendar dueCal,    
                                final boolean  include_dotm ) { 
       // Example: 7 s 45 ms gives "07", or "07.045" with include_dotm.
       String dueAsString;
       final int sec  = dueCal.get(Calendar.SECOND);
       dueAsString = padNumber(sec, 2) ;
       
       if (include_dotm) {  // Milliseconds, too
          final int msec = dueCal.get(Calendar.MILLISECOND);
          dueAsString = dueAsString.concat(".");
          dueAsString = dueAsString.concat( padNumber(msec,3) );
       }
       return dueAsString;
    }  // method formatSeconds
    
   
    // -------------------------------------------------------------
    //  DateParsers, also DateTime (=RFC3339)
    // -------------------------------------------------------------
    /** Parse an ISO date   */
    public final Date parseIsoDate (final String isoDate) {
          // Input must have at least 8 characters. Accepted layouts are yyyyMMdd, yyyyMMddHHmm and
          // yyyyMMddTHHmm, each optionally followed by ss. A field that is not numeric falls back
          // to year 0, month 1, day 1 or time 0. Anything after the seconds, such as a "Z", is
          // ignored, and the result is read as local time.
          final java.util.Date dueDateTime;
          int year  = parseIntOrDefault(isoDate.substring(0,4)  , 0) ;
          int month = parseIntOrDefault(isoDate.substring(4,6)  , 1) ;
          final int day   = parseIntOrDefault(isoDate.substring(6,8)  , 1) ;
          int hour = 0;
          int min  = 0;
          int sec  = 0;
          month = month - 1; // Calendar.Month: January=0
          // The calendar starts at the current time. Fields not set below keep the current values
          // until a startOf… call clears them.
          Calendar dueCal = Calendar.getInstance();
          dueCal.set(Calendar.YEAR    , year );
          dueCal.set(Calendar.MONTH   , month);
          dueCal.set(Calendar.DATE    , day  );
          if (  isoDate.length() > 8  )  {  // we have time
              int dPost = 0;  // skip an optional "T" separator
              // With a "T" present, every time offset moves right by one: hours sit at 9..11
              // instead of 8..10. A string 9 to 11 characters long (12 with "T") throws
              // StringIndexOutOfBoundsException.
              if (isoDate.substring(8,9).equals("T")) {
                  dPost = 1;
              }
              hour = parseIntOrDefault(
                                isoDate.substring(8+dPost,10+dPost)  , 0) ;
              min  = parseIntOrDefault(
                                isoDate.substring(10+dPost,12+dPost)  , 0) ;
              dueCal.set(Calendar.HOUR_OF_DAY , hour);
              dueCal.set(Calendar.MINUTE      , min );
              // Any character after the minutes means seconds are expected, and two more
              // characters must be present.
              if (  isoDate.length() > 12+dPost   )  {
                 sec  = parseIntOrDefault(
                                   isoDate.substring(12+dPost,14+dPost)  , 0) ;
                 dueCal.set(Calendar.SECOND, sec);
                 // Clears the milliseconds inherited from the current time. Without it, two parses
                 // of the same string would differ.
                 dueDateTime = startOfSecond(dueCal.getTime());
              } else {
                 // Clears the seconds and milliseconds inherited from the current time.
                 dueDateTime = startOfMinute(dueCal.getTime());                 
              }
          } else {  // date only, no time
             // Clears the whole time of day inherited from the current time.
             dueDateTime = startOfDay(dueCal.getTime());
          }
       return dueDateTime;
    }  // method parseIsoDate
        
    // -------------------------------------------------------------
    /** Parse hours and minutes 
     * @param dueAsTime time as a string
     * @return a date on January 1, 1970 carrying that time
     */
    public final Date parseHourMinute(final String dueAsTime) {
          final java.util.Date dueDateTime;
          // Needs at least four characters, in the form "HHmm". Non-numeric parts become 0.
          final int hour  = parseIntOrDefault(dueAsTime.substring(0,2), 0) ;
          final int min   = parseIntOrDefault(dueAsTime.substring(2,4), 0) ;
  
          // fixed reference day: January 1, 1970
          final int year  = 1970;  
          final int month = 0;
          final int day   = 1;
          final Calendar dueCal = Calendar.getInstance();
          dueCal.set(Calendar.YEAR        , year );
          dueCal.set(Calendar.MONTH       , month);
          dueCal.set(Calendar.DATE        , day  );
          dueCal.set(Calendar.HOUR_OF_DAY , hour);
          dueCal.set(Calendar.MINUTE      , min );
          // Only the time of day is meaningful. The date is January 1, 1970, local time.
          // copyTime() can move the time onto another date. The seconds and milliseconds inherited
          // from the current time are cleared, as parseIsoDate does.
          dueDateTime = startOfMinute(dueCal.getTime());
       return dueDateTime;
    }  // method parseHourMinute
    
    
    // -------------------------------------------------------------
    //  month handling
    // -------------------------------------------------------------
    
    /** Return short name of month of a given calendar instance
     * @param dueCal calendar to read the month from
     * @return the calendar's current month
     */
    public final String monthAbbrev(final Calendar dueCal) {
        return monthName(dueCal.get(Calendar.MONTH));
    }
    
    /** Translate a month index into its name   */
    private static String monthName(final int monthIndex) {
       // monthIndex must be 0..11, as Calendar.MONTH gives. Other values throw
       // ArrayIndexOutOfBoundsException.
       final String months[] = { "Jan", "Feb", "Mar", "Apr", "May", "Jun"
                           , "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
       return months[monthIndex];
    }
    
    /** Return complete year in four-digit format, e.g.: 2013   */
    public static int getYear(final Calendar dueCal) {
        return dueCal.get(Calendar.YEAR);
    }
    
    /** Return month of year, starting with 1
     * @param dueDate date to read the month from
     * @return the month number, e.g. 1 (January)
     */
    public final int getMonth(final Date dueDate) {
        final Calendar dueCal = Calendar.getInstance();
        dueCal.setTime(dueDate);
        return getMonth(dueCal);
    }
    
    /** Return month of year, starting with 1   */
    public static int getMonth(final Calendar dueCal) {
       return dueCal.get(Calendar.MONTH) + 1; // [0..11] => [1..12]
    }
    
    /** Return day of month.    */
    public final int getDayOfMonth(final Date dueDate) {
        final Calendar dueCal = Calendar.getInstance();
        dueCal.setTime(dueDate);
        return getDayOfMonth(dueCal);
    }
    
    /** Return day of month.    */
    public static int getDayOfMonth(final Calendar dueCal) {
       return dueCal.get(Calendar.DAY_OF_MONTH);
    }  // method getDayOfMonth
    
    /** Return number of days in the month, at least 28   
     * @param dateInMonth date in the month to check
     * @return the last day-of-month number, e.g. 28 or 30    
     */
    public final int getDaysInMonth(final Calendar dateInMonth) {
        // A copy is made because lastDayOfMonth() moves the calendar it is given. The caller's
        // calendar stays unchanged.
        final Calendar dueCal = Calendar.getInstance();
        dueCal.setTime( dateInMonth.getTime() );
        return lastDayOfMonth(dueCal);
    }
    
    /** Move the calendar to the last day of its month
     * @param dueCal calendar to adjust
     * @return the last day-of-month number
     */
    private int lastDayOfMonth(final Calendar dueCal ) {
       // The day is set to 1 before the month changes, so the 31st cannot roll past a shorter next
       // month.
       dueCal.set(Calendar.DAY_OF_MONTH, 1);
       
       int month = dueCal.get(Calendar.MONTH) + 1;
       // The year is not advanced for December. January 1 of the same year minus one day is
       // December 31 of the previous year, whose day number, 31, is still the right answer.
       if (month > 11) month = 0; // January = 0
       dueCal.set(Calendar.MONTH, month);
       dueCal.setTime(addDays( dueCal.getTime(), -1 ));
       return dueCal.get(Calendar.DAY_OF_MONTH);
    }  // method lastDayOfMonth

    /** Set an existing Calendar instance to be the first day of this month
     * @param dueCal calendar to adjust
     * @return adjusted Calendar
     */
    public static Calendar setFirstOfMonth(final Calendar dueCal) {
        // Changes the given instance and returns that same instance. The time of day is kept.
        dueCal.set(Calendar.DAY_OF_MONTH, 1);
        return dueCal;
    }
    
    /** Construct date that is first day in the month
     * @param dueDate date in the month
     * @return Date
     */
    public static Date firstOfMonth(final Date dueDate) {
        final Calendar dueCal = Calendar.getInstance();
        dueCal.setTime(dueDate);
        // The time of day of dueDate is kept.
        dueCal.set(Calendar.DAY_OF_MONTH, 1);
        return dueCal.getTime();
    }
    
    /** Construct date that is last day in the month
     * @param dueDate date in the month
     * @return Date
     */
    public static Date endOfMonth(final Date dueDate) {
        final Calendar dueCal = Calendar.getInstance();
        dueCal.setTime(dueDate);
        int month = dueCal.get(Calendar.MONTH);
        // Moving to day 1 first keeps the month change from rolling over, for example from January
        // 31.
        dueCal.set(Calendar.DAY_OF_MONTH, 1);
        month = month+1;
        if (month > 11) {
            int year = dueCal.get(Calendar.YEAR);
            dueCal.set(Calendar.YEAR, year + 1);
            month = month - 12;
        }
        dueCal.set(Calendar.MONTH, month);
        // One day before the 1st of the next month, keeping the time of day. Example: February 14,
        // 2013 10:00 leads to March 1 10:00, which gives February 28, 2013 10:00.
        return new Date( dueCal.getTime().getTime() - DAY_MILLIS );
    }
    
    /** Return number-of-day-in-week index where Sunday equals 1   */
    public static int getDayOfWeek(final Calendar dueCal) {
       // Calendar values run from Sunday = 1 to Saturday = 7.
       return dueCal.get(Calendar.DAY_OF_WEEK);
    }
    
    /** Return the short weekday name of a date  */
    private String weekdayName(final Date dueDate) {
       final Calendar dueCal = Calendar.getInstance();
       dueCal.setTime(dueDate);
       return weekdayName(dueCal);
    }
    
    /** Return the short weekday name of a calendar, Sunday = 1  */
    public final String weekdayName(final Calendar dueCal) {
       // Any value outside 1..7 yields "".
       String wDay = "";
       
       switch ( getDayOfWeek(dueCal) )  {
          case 1: wDay = "Sun";
             break;
          case 2: wDay = "Mon";
             break;
          case 3: wDay = "Tue";
             break;
          case 4: wDay = "Wed";
             break;
          case 5: wDay = "Thu";
             break;
          case 6: wDay = "Fri";
             break;
          case 7: wDay = "Sat";
             break;
       }  // end switch
       return wDay;
    }
    
 // -------------------------------------------------------------
 //  Differences between dates
 // -------------------------------------------------------------
    /** Return days between today (at midnight) and a future date   
     * @param dueDate date to check
     * @return signed number of days resembling time difference to now, positive for time into future.    
     */
    public final long daysSinceToday(final java.util.Date dueDate) {
        // Counted from today's midnight as daysBetween counts, daylight-saving hours included.
        // Tomorrow gives 1, yesterday -1, any time today 0.
        return daysBetween(getNow(false), dueDate);
     }

    /** Return the number of days between the starts of two days      
     * @param date1 difference between this date
     * @param date2 and this date
     * @return signed number of full days between dates, positive when date2 is later
     */
    public final long daysBetween( final Date date1, 
                             final Date date2 ) {
        // Time of day is ignored. 23:59 on one day to 00:01 on the next counts as 1.
        final long day1  = startOfDay(date1).getTime();
        final long day2 = startOfDay(date2).getTime();
        // A daylight-saving change makes the span an hour off whole days, so it is rounded to the
        // nearest day.
        long dayBetween = (day2 - day1 + (day2 < day1 ? -DateTools.DAY_MILLIS : DateTools.DAY_MILLIS) / 2)
                / DateTools.DAY_MILLIS;
        return dayBetween;
     }  // method daysBetween

    /** Return the minutes between two dates, each taken at the start of its minute   
     * @param from time to start from
     * @param to time to which to calculate difference
     * @return signed number of minutes from the first to the second date, positive when the second is later
     */
    public final int minutesBetween(final Date from, 
                              final Date to      ) {
        // number of minutes should fit anytime into an integer !
        return (int)( dayStartDiff(from, to) / DateTools.MINUTE_MILLIS );
     }  // method minutesBetween

    /** Time in milliseconds between start of minute of two dates   
     * @param d_now date to check
     * @param d_due other date to check
     * @return difference in milliseconds
     */
    private long dayStartDiff(final Date d_now, final Date d_due) {
        // Both dates are cut to the start of their minute, so 10:00:59 to 10:01:00 counts as one
        // full minute.
        final long now = startOfMinute(d_now).getTime();
        final long due = startOfMinute(d_due).getTime();
        return due - now;
     }  // method dayStartDiff

    /** Return difference to dueTime today in milliseconds    
     * @param dueTime time to find (milli-)seconds difference to
     * @return signed number of milliseconds of time difference between NOW and dueTime
     */
    public final long millisFromToday(final Date dueTime) {
         // Both times are minute-truncated, so the result is always a multiple of 60000.
         final long now = startOfMinute(getNow(false)).getTime();
         final long due = startOfMinute(dueTime).getTime();
         return due - now;
      }  // method millisFromToday
    
    /** Return currently offset from Greenwich time in milliseconds    
     * @return signed number of milliseconds time offset between System TimeZone and Greenwich Mean Time
     */
    public final long timezoneOffset() {
        // Local midnight of January 3, 1970 minus exactly two days gives the zone's offset with
        // the sign reversed. In UTC+1, midnight falls at 2 days minus 1 h, so the result is
        // -3600000. The offset is the one in force on that January date.
        long offset = 0;

        // any old date with time 00:00 will do as reference time
        final String refTime = "19700103T000000";
  
        // hopefully the underlying parser does not apply timezone offset 
        // and if it does apply timezone we would get offset equal 0
        final java.util.Date posixRef = parseIsoDate( refTime);
  
        // calculate timezone using fixed number of days
        offset = posixRef.getTime()
               - DateTools.DAY_MILLIS * 2;
        return offset;
    }  // method timezoneOffset

    /** Return a date after another date was moved into future by an amount of <b>years</b>   
     * @param d1 date before transformation
     * @param years how many years to move the date
     * @return new date, positive to come later in time than d1
     */
    public static Date addYears(final Date d1, final int years) {
       final Calendar cal = Calendar.getInstance();
       cal.setTime(d1);
       // Month, day and time of day are kept.
       cal.set(Calendar.YEAR, years + cal.get(Calendar.YEAR) );
       return cal.getTime();
    }  // method addYears
    
    /** This Date plus .. months starting at 1st (1..31)   
     * @param d1 date to transform
     * @param months how many months to add
     * @param startDayOfMonth day-of-month to use, -1 to use the d1's day-of-month
     * @return the moved date, its day limited to the length of the target month
     */
    public static Date addMonths( final Date d1, final int months, final int startDayOfMonth) {
       final Calendar cal1 = Calendar.getInstance();
       cal1.setTime(d1);
       // if we really want to start at day 1..31, pass the arg as given, else the day of d1
       int thisDay ;
       // -1 keeps d1's day of month. Any other value is used as the day as given.
       if (startDayOfMonth == -1) {
           thisDay = cal1.get(Calendar.DAY_OF_MONTH);
       } else {
           thisDay = startDayOfMonth;
       }
       // months may be negative. The loops below bring the index back into 0..11 and carry the
       // difference into the year. Example: March (2) + 11 = 13 becomes February (1) of the next
       // year.
       int thisMonth   = months + cal1.get(Calendar.MONTH);  // Calendar.Month:   January=0
       int thisYear    = cal1.get(Calendar.YEAR);
          
       if (thisMonth > 11) { // Calendar.Month: January=0
           while (thisMonth > 11) {
             thisMonth = thisMonth -12 ;
             thisYear++;
           }
       }
       if (thisMonth < 0) {  // Calendar.Month: January=0
           while (thisMonth < 0) {
             thisMonth = thisMonth + 12 ;
             thisYear--;
           }
       }

       // A 31st is clamped to the 30th for April, June, September and November. Other days are not
       // changed here.
       if (thisDay == 31) { // months with only 30 days
           switch (thisMonth) {  // Calendar.Month: January=0
             case 3: thisDay = 30;     // April
                break;
             case 5: thisDay = 30;     // June
                break;
             case 8: thisDay = 30;     // September
                break;
             case 10: thisDay = 30;    // November
                break;
           }
       }
          
       // A February day above 28 becomes the last day of February: 28, or 29 in a leap year.
       if ((thisMonth == 1) & (thisDay > 28)) { // February days too high
           // -- use the last day of February: one day before March 1
           cal1.set( Calendar.DATE, 1);   
           cal1.set( Calendar.MONTH, 1+1);   
           cal1.set( Calendar.YEAR,  thisYear );
           final long millis1stmarch = cal1.getTime().getTime();
           // The time of day of d1 is kept.
           return new Date(millis1stmarch - DAY_MILLIS );
       } 
       // Day 1 first, then month and year, then the real day. Setting the day last avoids rolling
       // over from the old month.
       cal1.set( Calendar.DATE, 1); // Calendar.Month: January=0
       cal1.set( Calendar.MONTH, thisMonth );   
       cal1.set( Calendar.YEAR,  thisYear );
       cal1.set( Calendar.DATE, thisDay);
       return cal1.getTime();
    }  // method addMonths
    
    // --------------------------------------------------------------------
    /** Return the last day of the month that lies a number of months after a date
     * @param start date to start from
     * @param months how many months to move forward
     * @return the last day of that month
     */
    public static Date endOfMonthAfter( final Date start, 
                            final int  months) {
        // Only one year wrap is handled. The start month index + 1 + months must stay within
        // 0..23. Example: November 20, 2013 with months = 2 gives 10+1+2 = 13, so February 1, 2014
        // minus one day, which is January 31, 2014.
        final Calendar cal1 = Calendar.getInstance();
        cal1.setTime(start);
        int thisMonth = cal1.get(Calendar.MONTH);
        cal1.set(Calendar.DATE, 1);
        thisMonth = thisMonth+1 + months;
        if (thisMonth > 11) { // January = 0
            int thisYear = cal1.get(Calendar.YEAR);
            cal1.set(Calendar.YEAR, thisYear + 1);
            thisMonth = thisMonth - 12;
        }
        cal1.set(Calendar.MONTH, thisMonth);
        long millis1stmarch = cal1.getTime().getTime();
        return new Date( millis1stmarch - DAY_MILLIS );
    }  // method endOfMonthAfter
    
    /** Move a date by a number of weeks
     * @param d date to move
     * @param weeks how many weeks to add
     * @return the moved date
     */
    public static Date addWeeks(final Date d, final int weeks) {
        // WEEK_MILLIS is a long, so the product is computed in long. The move is a fixed 7×24 h,
        // not calendar weeks.
        long oneWeekAsMillis = weeks * WEEK_MILLIS;
        return new Date(d.getTime() + oneWeekAsMillis);
    }  // method addWeeks
    
    /** Move a date by a number of days
     * @param d date to move
     * @param days how many days to add
     * @return the moved date
     */
    public static Date addDays(final Date d, final int days) {
        // DAY_MILLIS is a long, so the product is computed in long. Each day counts as exactly 24
        // h of milliseconds.
        final long millis = days * DAY_MILLIS;
        return new Date(d.getTime() + millis);
    }  // method addDays
    
    /** Move a date by a number of minutes
     * @param d date to move
     * @param minutes how many minutes to add
     * @return the moved date
     */
    public static Date addMinutes(final Date d, final int minutes) {
       // minutes * 60 seconds * 1000 milliseconds
       long millis = d.getTime();
       millis = millis + (minutes *1000 *60);
       return new Date(millis);
    }  // method addMinutes
    
    /** Move a date by a number of seconds
     * @param d date to move
     * @param seconds how many seconds to add
     * @return the moved date
     */
    public static Date addSeconds(final Date d, final int seconds) {
       // seconds * 1000 milliseconds
       long millis = d.getTime();
       millis = millis + (seconds *1000);
       return new Date(millis);
    }  // method addSeconds
    

    /** Copy time portion from one date to another.    
     * @param copyDate date to copy the date part of
     * @param copyTime date to copy the time part of
     * @return the constructed date
     */
    public static Date copyTime(Date copyDate, Date copyTime) {
        // Date fields come from copyDate. Hours, minutes, seconds and milliseconds come from
        // copyTime.
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTime(copyDate);
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTime(copyTime);
        targetCal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
        targetCal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
        targetCal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        targetCal.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND));
        return targetCal.getTime();
    }
    
    /** Return the milliseconds elapsed since the start of the date's day.   
     * @param now a date to process
     * @return the elapsed milliseconds skipping days
     */
    public final long millisSinceMidnight(final java.util.Date now) {
      // Measured from local midnight of the same date. The result lies in 0 up to about one day.
      final Date startToday = startOfDay(now);
      final long millis = now.getTime() - startToday.getTime();
      return millis;
    }  // method millisSinceMidnight
    
    // 1700ms -> 1000, so set to the rounded lowest second/minute/midnight etc
    /** Cut a date to the start of its day
     * @param d date to cut
     * @return the date at 00:00:00.000
     */
    public static Date startOfDay(final Date d) {
       // All four fields are cleared, so the result is local 00:00:00.000.
       final Calendar cal = Calendar.getInstance();
       cal.setTime(d);
       cal.set(Calendar.MILLISECOND, 0);
       cal.set(Calendar.SECOND, 0);
       cal.set(Calendar.MINUTE, 0);
       cal.set(Calendar.HOUR_OF_DAY, 0);
       return cal.getTime();
    }  // method startOfDay
    
    // --------------------------------------------------------------------
    /** Cut a date to the start of its minute
     * @param d date to cut
     * @return the date without seconds and milliseconds
     */
    public static Date startOfMinute(final Date d) {
       final Calendar cal = Calendar.getInstance();
       cal.setTime(d);
       cal.set(Calendar.MILLISECOND, 0);
       cal.set(Calendar.SECOND, 0);
       return cal.getTime();
    }  // method startOfMinute
    
    // --------------------------------------------------------------------
    /** Cut a date to the start of its second
     * @param d date to cut
     * @return the date without milliseconds
     */
    private static Date startOfSecond(final Date d) {
       final Calendar cal = Calendar.getInstance();
       cal.setTime(d);
       cal.set(Calendar.MILLISECOND, 0);
       return cal.getTime();
    }  // method startOfSecond
    
 // ------------------------------------------------------------------------
 //  Convert general stuff
 // ------------------------------------------------------------------------
    
    /** Translate a boolean into a capital letter.   
     * @param flag input
     * @return "Y" for boolean true
     */
    public static String booleanToYN(final boolean flag) {
       String ret = "N";
       if (flag ) { 
           ret = "Y"; 
       }
       return ret;
    }

    /** Convert a single "Y" into a boolean   */
    public static boolean ynToBoolean(final String yn) {
       boolean ret = false;
       // Only an exact "Y" gives true: "y" and "YES" give false, and null throws.
       if (yn.equals("Y")) { 
           ret = true ; 
       }
       return ret;
    }
    
 // ====================================================================================
 //  string helper
 // ====================================================================================
    
    /** Try parse into an integer; reverse to default if failing.
     * @param intSubstring string with a number
     * @param intDefault value to return if string does not parse
     * @return the string's number part, or the default
     */
    public final int parseIntOrDefault(final String intSubstring, final int intDefault) {
       // isNumeric() trims but parseInt() does not. " 12", a lone "-" and values too large for int
       // all end in the catch and return the default.
       if (isNumeric(intSubstring)) {
          try {
            return Integer.parseInt(intSubstring);
          } catch (NumberFormatException e)  {
            ;
          }
       }
       return intDefault;
    }
   
    
    /** Copy the token from a string and save the rest in an attribute   
     * @param text string to analyse
     * @param token character to separate two parts
     * @return the first part of the string, the whole trimmed string if no such token
     */
    public final String takeToken(String text, final String token) {
       // The token is treated as one character: the rest resumes at zPos+1. Example: takeToken("a,
       // b", ",") returns "a" and sets rest to "b".
       String sReturn;
       final int zPos = text.indexOf(token);
       // A leading token gives an empty first part. The rest is not trimmed in this case.
       if (zPos == 0) {
           sReturn = "";
           text  = text.substring(1);
       } else if (zPos > 0) {
           sReturn = text.substring(0, zPos).trim();
           text  = text.substring(zPos+1).trim();
       } else {
           // No token means the whole trimmed string is returned and rest becomes "".
           sReturn = text.trim();
           text  = ""; 
       }
       
       rest = text;  // to Class attribute
       return sReturn;
    }
    
    /** Check string contains only a number but no other characters.  
     * @param theValue string with a number
     * @return whether only digits
     */
    public static boolean isNumeric(final String theValue) {
       // Blank input gives false. A '-' is allowed only as the first character, so a lone "-"
       // passes.
       boolean retValue = true;
       String theSource;
       if (theValue.trim().length() < 1) { return false; }
       theSource = theValue.trim();
       
       for (int i=0; i < theSource.length(); i++) {
          char theChar = theSource.charAt(i);
          if (!((theChar == '-') & (i == 0))) {
             if (!Character.isDigit(theChar)) {
                retValue = false;
                break;
             }
          }
       }
       return retValue;
    }
    
    
    /** Convert any string into a string of hex numbers. 
     * @param sPlain input string
     * @return two hex digits per byte
     */
    public final String toHex(final String sPlain) {
       String sReturn              = "";
       byte[] baPlain              = null;
       if (sPlain == null) {
           return sReturn;
       }
       baPlain = sPlain.getBytes();

       
       byte baHexIn[];
       try {
          // UTF-8 is used if available, otherwise the platform default encoding.
          baHexIn = sPlain.getBytes("UTF-8");
       } catch (UnsupportedEncodingException e) {
           baHexIn = sPlain.getBytes();
       }

       // Two lower-case hex digits per byte. Example: "é" in UTF-8 is the bytes C3 A9, which gives
       // "c3a9".
       for (int ii=0; ii< baHexIn.length; ii++) {
           byte nByte = baHexIn[ii]; 
           sReturn = sReturn + 
                       byteToHex ( nByte, 2);  
       }  // end for

       return sReturn;
    }
    
    /** Convert a string of hex numbers back into a UTF-8 string.
     * @param sHex two hex digits per byte
     * @return the decoded string
     */
    public final String fromHex(final String sHex) {
       byte[] baDehexed            = null;
       String sCHex                = null;
       // Only complete pairs are read. A trailing odd character is ignored.
       if (sHex.length() == 0) { return ""; }

       String sReturn              = "";
       logInt("Byte-max", Byte.MAX_VALUE);
       logInt("Byte-min", Byte.MIN_VALUE);
       baDehexed = new byte[sHex.length()/2];    
       for (int ii =0; ii< sHex.length()/2;  ii++) { 
           logInt("i=", ii);
           sCHex = sHex.substring(ii*2, (2*ii)+2);
           logLine("sHex=", sCHex);
           byte nByte;
           try {
              // Each digit is parsed alone because Byte.parseByte rejects two-digit values above
              // 7f. A single hex digit is 0..15 and always fits.
              nByte = Byte.parseByte(sCHex.substring(0, 1), 16);  
           } catch (Exception eENB) {
              nByte = 32;                 // Exceptions: NumberFormat, NullPointer
           }
           logInt("nByte", nByte);

           byte nLower;
           try {
              nLower = Byte.parseByte(sCHex.substring(1, 2), 16);
           } catch (Exception eENB) {
               nLower = 32;
           }
           logInt("nByte", nLower);
           // The cast folds 128..255 into negative bytes. Example: "c3" gives 12*16+3 = 195,
           // stored as -61.
           baDehexed[ii] = (byte) (nLower + (16 * nByte)); 
       }  // end for

       try {
          sReturn = new String(baDehexed, "UTF-8");
       } catch (UnsupportedEncodingException e) {
          sReturn = "unsup";
       } catch (Exception eAny) {
          sReturn = "excep";
       }
       logInt ("sReturn=<" + sReturn + ">", 0);
       return  sReturn;
    }  // method fromHex

    
    /** Format a number as hex, keeping the last digits
     * @param value number to format
     * @param minlen number of hex digits to keep
     * @return the hex string
     */
    public static String toPaddedHex(int value, int minlen){
        // Eight leading zeros keep the substring start from going negative for minlen up to 8.
        // Only the last minlen digits are kept. Examples: (10, 2) gives "0a" and (0x1ff, 2) gives
        // "ff".
        String ret = "00000000".concat(Integer.toHexString(value));
        return ret.substring(ret.length() - minlen); 
    }

    //============================================================================ 
    // Function  byteToHex () - Convert a byte into a hex string
    //============================================================================ 
    /**
     * @param b byte to convert
     * @param minlen number of hex digits to keep
     * @return the hex string
     */
    private String byteToHex(final byte b, final int minlen) {
       // Returns hex String representation of byte b
       final Integer bi = new Integer(b);
       // A negative byte stays negative as an int, so toHexString gives eight digits, such as
       // "ffffffc3". Keeping the last two yields "c3".
       final int  i = bi.intValue();
       return toPaddedHex(i, minlen);
    }
    
 // ====================================================================================
 // padNumber:  leading positive number with zeros
 // --------------------------------------------------------------------------------------------------
 // ====================================================================================
    /**
     * @param value number to pad
     * @param len length of the result
     * @return the zero-padded number, with a leading minus if negative
     */
    public static String padNumber(final int value, final int len) {
       // The result is exactly len characters; longer numbers keep their last digits. A minus sign
       // counts toward len. Examples: (3, 2) gives "03", (12345, 4) gives "2345", (-5, 3) gives
       // "-05".
       final String sSourceArray = "0000000000";
       String result =  null;
       if (value < 0) {
          String s = new String(sSourceArray);
          s  = s + Integer.toString(-value); 
          s =  s.substring(s.length() - len + 1);     
          result =  "-" + s;
       } else {
          String s = new String(sSourceArray);
          s  = s + Integer.toString(value); 
          result = s.substring(s.length() - len);      
       }

       return result;
    }  // method padNumber    
    
    
    /**
     * @return whether the Bluetooth API (JSR-82) is available
     */
    public static boolean hasBluetooth() {
       boolean result = true;
       String cls = null;
       try {
         cls = "javax.bluetooth.LocalDevice";
         // Presence of the class is the test. Catching Throwable also covers Errors such as
         // NoClassDefFoundError.
         Class.forName(cls);
       } catch (ClassNotFoundException e) {
          result = false;
       } catch (NullPointerException e) {
          result = false;
       } catch (Exception e) {
          result = false;
       } catch (Throwable t) {
          result = false;
       }
       
       return result;
    }    
 // ====================================================================================
 // drawings on Canvas and Form
 // --------------------------------------------------------------------------------------------------
 // ====================================================================================
    public final int getContentWidth(final Canvas myCanvas, final Graphics g) {
    	final Font font = g.getFont();
       // On MIDP-1 the size is an estimate from the current font: 20 'X' widths by 7 lines. Set
       // the font before calling.
       return (isMidp1()) ?
             (font.charWidth('X') * 20)
             : myCanvas.getWidth();
    }
    public final int getContentHeight(final Canvas myCanvas, final Graphics g) {
    	final Font font = g.getFont();
       return (isMidp1()) ?
               (font.getHeight() * 7)
               : myCanvas.getHeight();

    }
    public final void clearScreen( final Canvas myCanvas, final Graphics g) {
       final int white = 0x00FFFFFF; 
                                
       g.setColor(white);
       // Filling double the reported size still clears the screen if a MIDP-1 estimate is smaller
       // than the real screen. Pixels outside the clip are dropped.
       g.fillRect(0, 0,
                  getContentWidth (myCanvas, g)*2, 
                  getContentHeight(myCanvas, g)*2 );
    }  // method clearScreen
    
    public final void drawCenteredMessage(final Canvas myCanvas, 
                                    final Graphics g, 
                                    final Midlet_DaysTo midlet, 
                                    final String msg) {

       final Font dueFnd = g.getFont();
       final SettingsStore mySettings = midlet.mySettings;
       final ColorScheme colors = midlet.Colors;

       final Font fnd = Font.getFont(  dueFnd.getFace()
                                     , dueFnd.getStyle()
                                     , mySettings.getFontSize());
       // The font is set before clearScreen() and the size queries, because on MIDP-1 those sizes
       // are measured from g's font.
       g.setFont(fnd);

       clearScreen(myCanvas, g);

       final int h = getContentHeight(myCanvas, g);
       final int w = getContentWidth(myCanvas, g);
       final int fh = fnd.getHeight();
       // The box is three lines tall, with its top one and a half lines above the middle. Example:
       // h = 200, fh = 20 gives a box from 70 to 130 and text at 90, centred.
       final int y = h/2 - 1 * fh - fh/2;  // 1 line above + 1/2 line
       // One "x" width of margin on each side.
       final int x1 = fnd.stringWidth("x");
       final int rh = 3*fh;
       final int rw = w - 2*x1; 

       final int fillColor = colors.fillColor(true);
       g.setColor(fillColor);
       g.drawRect(x1, y, rw, rh);

       final int yText = y + 1 * fh;
       // A message wider than w gets a negative x and is clipped on both sides.
       final int xText = (w- fnd.stringWidth(msg))/2;

       final int textColor = colors.textColor();
       g.setColor(textColor);
       g.drawString( msg
                   , xText
                   , yText      
                   , Graphics.TOP | Graphics.LEFT );

    }  // method drawCenteredMessage

    /**
     * @param g graphics to draw on
     * @param fnd font to use
     * @param w width to center in
     * @param y vertical position of the line
     * @param line text to draw
     * @return the vertical position of the next line
     */
    public static int drawCenteredLine(  final Graphics g
                                       , final Font     fnd
                                       , final int      w
                                       , int            y
                                       , final String   line) {
       g.setFont(fnd);
       // Trimmed so surrounding blanks do not shift the centre.
       final String text = line.trim();
       final int x = (w- fnd.stringWidth(text))/2;
       g.drawString( text, x, y      
                   , Graphics.TOP | Graphics.LEFT );
       // The returned y is the top of the next line, so calls can be chained.
       y = y + fnd.getHeight();
       return y;
    }


    
 // ====================================================================================
 // sounds        
 // --------------------------------------------------------------------------------------------------
 // ====================================================================================
    public static void playBeep(  final int type, 
                                  final int freq ) {
       
       try {
          if (type == 0) {
              // Manager.playTone takes a note number 0..127, duration in ms and volume 0..100.
              // Type 0 plays 180 ms and any other type 80 ms. A note outside 0..127 throws
              // IllegalArgumentException, which is not caught here.
              Manager.playTone( freq,   180, 100);
          } else {
              Manager.playTone( freq,  80, 100);  
          }
       } catch (MediaException eMe) {
       }
    }  // method playBeep
    
    
 // ====================================================================================
 // debugging output
 // ------------------------------------------------------------------------------------
 // ====================================================================================
    /**
     * @param sMessage label to print
     * @param sVar value to print
     */
    private static void logLine( final String sMessage, final String sVar) {
      String sWithEq = sMessage + "=";
      String sFull = sWithEq + sVar ;
      // Flushed at once so output appears even if the MIDlet stops right after.
      System.out.println(sFull);
      System.out.flush();
      
    }  // method logLine

    /**
     * @param sMessage label to print
     * @param nVar value to print
     */
    private static void logInt( final String sMessage, final int nVar) {
      String sWithEq = sMessage + "=";  
      String sFull = sWithEq + new Integer(nVar).toString() ;
      System.out.println(sFull);
      System.out.flush();
    }  // method logInt
    
}
