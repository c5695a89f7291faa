package gr.cyravio.statics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date - Time related functions 
 * @hide
 */
public class nvkDates 
{	
	static final public long msec5mins         = 300000;
	static final public long msec15mins        = 900000;
	static final public long msec30mins        = 1800000;
	static final public long msecOneHour       = 3600000;
	static final public long msecTwoHours      = 7200000;
	static final public long msecThreeHours    = 10800000;
	static final public long msecFourHours     = 14400000;
	static final public long msecFiveHours     = 18000000;
	static final public long msecSixHours      = 21600000;
	static final public long msecTwelveHours   = 43200000;
	static final public long msecOneDay        = 86400000;
	static final public long msecTwoDays       = 172800000;
	/**
	 * Thirty days of 86400000 ms each. Treat it as a fixed length, not a calendar month.
	 */
	static final public long msecOneMonth      = 2592000000L; // The L is needed, the value exceeds the int range
	
	
	/**
	 * Transforms a date from String in a format yyyy-MM-dd HH:mm:ss like "2013-04-25 10:24:05" to UNIX TimeStamp
	 * @param YYYY_MM_DD_HH_MM_SS
	 * @return In UTC (GMT)
	 */
	static public long StringToTimestamp(String YYYY_MM_DD_HH_MM_SS)
	{
    	long l = 0;
		try
		{
			DateFormat formatter ; 
        	formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Also we can pass format like MM/dd/yyyy HH:mm:ss
        	l = formatter.parse(YYYY_MM_DD_HH_MM_SS).getTime();
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return l;
	}


	/**
	 * Takes seconds, not milliseconds. For example, 1 becomes 1000 ms.
	 */
	static public String TimestampToString(long timestamp)
	{
    	String s = "";
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(timestamp * 1000);
			// The formatter applies the default zone, so callers get the local wall-clock time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s = sdf.format(calendar.getTime());
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return s;
	}


	/**
	 * Transforms a date from String in a format yyyy-MM-dd HH:mm:ss like "2013-04-25 10:24:05" to milliseconds
	 * @param YYYY_MM_DD_HH_MM_SS
	 * @return In UTC (GMT)
	 */
	static public long StringToMilliseconds(String YYYY_MM_DD_HH_MM_SS)
	{
		long l = 0;
		try
		{
        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        	l = formatter.parse(YYYY_MM_DD_HH_MM_SS).getTime();
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return l;
	}

	
	/**
	 * Transforms a date from String in a format yyyy-MM-dd like "2014-01-20" to milliseconds
	 * @param YYYY_MM_DD
	 * @return In UTC (GMT)
	 */
	static public long DateToMilliseconds(String YYYY_MM_DD)
	{
		long l = 0;
		try
		{
        	DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
        	l = formatter.parse(YYYY_MM_DD).getTime();
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return l;
	}

	/**
	 * Not what it seems... :)
	 * Converts a date in any of the following formats:
	 * yyyy-MM-dd --  yyyy.MM.dd -- yyyy/MM/dd -- yyyy MM dd (yyyy changed to yy)
	 * dd-MM-yyyy --  dd.MM.yyyy -- dd/MM/yyyy -- dd MM yyyy (yyyy changed to yy)
	 * MM-dd-yyyy --  MM.dd.yyyy -- MM/dd/yyyy -- MM dd yyyy (yyyy changed to yy)
     *
	 * to format dd/MM/yyyy only
	 * @param str_date
	 * @return The date as dd/MM/yyyy, or the given string if it could not be parsed
	 */
	public static String ConvertAnyDateTo_YYYY_MM_DD(String str_date)
	{
		// If date come NULL, just return
		if (nvkStrings.isEmptyOrNull(str_date)) return str_date;

		// Will be used in creating the format string
		String delimiter = "";

		// Find delimiter in use
		if (str_date.contains("/"))
			delimiter = "/";
		else if (str_date.contains("-"))
			delimiter = "-";
		else if (str_date.contains("."))
			delimiter = ".";
		else if (str_date.contains(" "))
			delimiter = " ";
		else
			return str_date;

		// Declare needed variables
		java.util.Date a_date = null;
		DateFormat formatter = null;

		// The most reasonable dates should be tested first.

		// With 4-digit year first
		if (a_date==null)
			formatter = new SimpleDateFormat("yyyy"+delimiter+"MM"+delimiter+"dd");
		// Non-lenient parsing rejects out-of-range fields such as month 13, so the next pattern
		// gets tried.
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}
		if (str_date.indexOf(delimiter) != 4) a_date = null;

		// Testing dd-MM-yy
		if (a_date==null)
			formatter = new SimpleDateFormat("dd"+delimiter+"MM"+delimiter+"yy");
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}

		// Testing dd-MM-yyyy
		if (a_date==null)
			formatter = new SimpleDateFormat("dd"+delimiter+"MM"+delimiter+"yyyy");
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}

		// Testing MM-dd-yyyy
		if (a_date==null)
			formatter = new SimpleDateFormat("MM"+delimiter+"dd"+delimiter+"yyyy");
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}

		// Testing for year without the century.
		// With 2-digit year first
		if (a_date==null)
			formatter = new SimpleDateFormat("yy"+delimiter+"MM"+delimiter+"dd");
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}

		// With 2-digit year first
		if (a_date==null)
			formatter = new SimpleDateFormat("yy"+delimiter+"dd"+delimiter+"MM");
		formatter.setLenient(false);
		try { a_date = formatter.parse(str_date); } catch(Exception e){}

		// If it found a date, otherwise leave the initial date
		if (a_date != null)
		{
		  // On success the output is always dd/MM/yyyy, whatever the input order was.
		  formatter = new SimpleDateFormat("dd/MM/yyyy");
		  formatter.setLenient(false);

		  try { str_date = formatter.format(a_date); } catch(Exception e){}
		}
		
		// Returns the (potential) to DD/MM/YYYY date 
		return str_date;
	}

	
	/**
	 * Converts from any format like:
	 *	dd-MM-yyyy HH:mm
	 *	dd/MM/yyyy HH:mm
	 *	... and with :ss too
	 * 
	 * @param DD_MM_YYYY_HH_MM
	 * @return A String of yyyy/MM/dd HH:mm, or the given string if it can't be parsed
	 */
	public static String Convert_DD_MM_YYYY_HH_MM_to_YYYY_MM_DD_HH_MM(String DD_MM_YYYY_HH_MM)
	{
		// If date come NULL, just return
		if (nvkStrings.isEmptyOrNull(DD_MM_YYYY_HH_MM)) return DD_MM_YYYY_HH_MM;
		
		// Declare needed variables
		DateFormat formatter = null;

        // The most reasonable dates should be tested first. 
        
		// Testing for "dd-MM-yyyy HH:mm"
		Date a_date = null;
		formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm"); 
		formatter.setLenient(false);
		try { a_date = formatter.parse(DD_MM_YYYY_HH_MM); } catch(Exception e){};
		
		// Testing for "dd-MM-yyyy HH:mm:ss"
		if (a_date == null)
			formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");  
		formatter.setLenient(false);
		try { a_date = formatter.parse(DD_MM_YYYY_HH_MM); } catch(Exception e){};
		
		// Testing for "dd/MM/yyyy HH:mm"
		if (a_date == null)
			formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");  
		formatter.setLenient(false);
		try { a_date = formatter.parse(DD_MM_YYYY_HH_MM); } catch(Exception e){};

		// Testing for "dd/MM/yyyy HH:mm:ss"
		if (a_date == null)
			formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");  
        formatter.setLenient(false);
		try { a_date = formatter.parse(DD_MM_YYYY_HH_MM); } catch(Exception e){};

		if (a_date != null)
		{
			// Output drops seconds and always uses "/".
			formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			formatter.setLenient(false);
			try { DD_MM_YYYY_HH_MM = formatter.format(a_date); } catch(Exception e){}
		}

		// Returns the (potential) to yyyy/MM/dd HH:mm date 
		return DD_MM_YYYY_HH_MM;
	}
	
	
	/**
	 * Transforms a date from milliseconds to String like "2013-04-25 10:24:05"
	 * @param milliseconds
	 * @return
	 */
	static public String MillisecondsToString(long milliseconds)
	{
    	String s = "";
		try
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(milliseconds);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			s = sdf.format(calendar.getTime());
		}
		catch(Exception e)
		{
			nvkErrorHandler.PrintError(e);
		}
		return s;
	}
	
	
	 /**
	 * @return The date in SQL format \n\n like   "2013-10-14"
	 */
    public final static String GetCurrentDate_YYYY_MM_DD()
	{
		Calendar calendar = Calendar.getInstance();
		
		return  String.format(
					"%04d", calendar.get(Calendar.YEAR)) + 
					"-" + 
					String.format("%02d",calendar.get(Calendar.MONTH) + 1) + // Month start from zero. we want 1-12 
					"-" +
					String.format("%02d",calendar.get(Calendar.DAY_OF_MONTH));
	}
    
    
    /**
	 * @return The date in format \n\n like   "22-07-2013" 
	 */
    public final static String GetCurrentDate_DD_MM_YYYY()
	{
		Calendar calendar = Calendar.getInstance();
		
		return  String.format(
					"%02d", calendar.get(Calendar.DAY_OF_MONTH)) + 
					"-" + 
					String.format("%02d",calendar.get(Calendar.MONTH) + 1) + // Month start from zero. we want 1-12 
					"-" +
					String.format("%04d", calendar.get(Calendar.YEAR));
	}
	

	/**
	 * @return The time in format \n\n like 23:59:00
	 */
    public final static String GetCurrentTime()
	{
		Calendar calendar = Calendar.getInstance();
		
		return  String.format(
					"%02d", calendar.get(Calendar.HOUR_OF_DAY)) + 
					":" + 
					String.format("%02d",calendar.get(Calendar.MINUTE)) +
					":" +
					String.format("%02d",calendar.get(Calendar.SECOND));
	}
	
    
    /**
     * This functions reverse a date string using any delimiter that is between yyyy, mm, dd.
     * For example "2013-08-13" will become "13-08-2013". It will do the same with the following:
     * "2013/08/13", "13-08-2013", "13/08/2013".
     * @param date
     * @return Returns the reversed date string using any delimiter that is between yyyy, mm, dd.
     */ 
    final public static String ReverseDate(String date){ return nvkDates.ReverseDate(date,null); }
    
    
    /**
     *
     * This functions reverse a date string using any delimiter that is between yyyy, mm, dd.
     * For example "2013-08-13" will become "13-08-2013". It will do the same with the following:
     * "2013/08/13", "13-08-2013", "13/08/2013".
     * @param delimiter The delimiter that is between yyyy, mm, dd. If null then simple tries to find a delimiter and fully relies on it.  
     * @param date
     * @return Returns the reversed date string using any delimiter that is between yyyy, mm, dd.
     */ 
    final public static String ReverseDate(String date, String delimiter)
    {
		String[] dateArr;
		if (delimiter!=null)
		{
			dateArr = date.split(delimiter);
		}	
		else
		{ 
			// Delimiters are tried in the order "-", "/", then space. The last one tried is used
			// even if it does not yield three parts.
			delimiter = "-";
			dateArr = date.split(delimiter);
			if (dateArr.length != 3)
				delimiter = "/";
			if (date.split(delimiter).length != 3)
				delimiter = " ";
			dateArr = date.split(delimiter);
		}	
	
		if (dateArr.length == 3)
			return  dateArr[2] + delimiter + dateArr[1] + delimiter + dateArr[0];
		else
			return date;
    }
    
    
    /**
     * @return "18-11-2013" from "2013-11-18" & vice versa
     */
    final public static String Convert_DD_MM_YYYY_to_YYYY_MM_DD(String date)
    {    	
    	return nvkDates.Convert_YYYY_MM_DD_to_DD_MM_YYYY(date);
    }
    
    
    /**
     * @return "18-11-2013" from "2013-11-18" & vice versa
     */
    final public static String Convert_YYYY_MM_DD_to_DD_MM_YYYY(String date)
    {  	
		String[] dateArr;
		// Allow for the three most common combinations (2013-11-18 || 2013/11/18 || 2013 11 18)
		dateArr = date.split("-");
		String delimiter = "-";
		if (date.split(delimiter).length != 3)
			delimiter = "/";
		if (date.split(delimiter).length != 3)
			delimiter = " ";
		dateArr = date.split(delimiter);
	
		if (dateArr.length == 3)
		{
		    return dateArr[2]+delimiter+dateArr[1]+delimiter+dateArr[0];
		}
		else
		{
		    return date;
		}
    }
    
    /**
     * Puts a date with a 4-digit year in the last or middle part into the order dd-MM-yyyy
     * @param date
     * @return the rearranged date, or the given string otherwise
     */
    final public static String fixDateTo_DD_MM_YYYY(String date)
    {
		String[] dateArr;
		// Allow for the three most common combinations (2013-11-18 || 2013/11/18 || 2013 11 18)
		dateArr = date.split("-");
		String delimiter = "-";
		if (date.split(delimiter).length != 3)
			delimiter = "/";
		if (date.split(delimiter).length != 3)
			delimiter = " ";
		dateArr = date.split(delimiter);
	
		// A 4-digit last part is already in day-month-year position and is kept as is. A 4-digit
		// middle part is swapped with the first part instead.
		if (dateArr.length == 3)
		{
		    // If the year is in position two. 
		    if ( dateArr[2].length()==4 )
		    {
		    	return dateArr[0]+delimiter+dateArr[1]+delimiter+dateArr[2];
		    }
		    else if ( dateArr[1].length()==4 )
		    {
		    	return dateArr[2]+delimiter+dateArr[1]+delimiter+dateArr[0];
		    }
		    else
		    {
		    	return date;
		    }
		}
		else
		{
		    return date;
		}
    }
    
    
    /**
     * @return "YYYY-MM-DD HH:MM:SS " to "DD-MM-YYYY HH:MM:SS " format
     */
    final public static String YYYY_MM_DD_HH_MM_SS__To__DD_MM_YYYY_HH_MM_SS(String date)
    {
    	// Any input without a date, a space and a time, such as "2013-11-18", throws here and is
    	// returned unchanged.
    	try
    	{
    		String[] dateTimeArr = date.split(" ");
    		String[] dateArr = dateTimeArr[0].split("-");
	    	date = dateArr[2] + "-" + dateArr[1] + "-" + dateArr[0] + " " + dateTimeArr[1]; 
    	}
    	catch(Exception e)
    	{
    		nvkErrorHandler.PrintError(e);
    	}
    	return date;
    }


    /**
     *
     * @param date
     * @return only the date, keeping its order and delimiter, without the time
     */
    public static final String getOnlyDate(String date)
    {
        String delimiter;
        String[] dateArr;

        dateArr = date.split("-");
        delimiter = "-";
        if (date.split(delimiter).length != 3)
        delimiter = "/";
        if (date.split(delimiter).length != 3)
        delimiter = " ";

        dateArr = date.split(delimiter);

        if (dateArr.length != 3)
            return date;

        // For "2013-11-18 10:24:05", the last part "18 10:24:05" splits on space or ":", so only
        // "18" remains.
        for(int i=0; i<dateArr.length; i++)
        {
            String[] timeArr = dateArr[i].split("[ :]");
            if (timeArr.length > 1)
                dateArr[i] = timeArr[0];

        }

        date = dateArr[0]+delimiter+dateArr[1]+delimiter+dateArr[2];
        return date;
    }
}
