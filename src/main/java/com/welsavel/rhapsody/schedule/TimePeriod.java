package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Represents a time period of seconds through years.
 * <p>
 *
 */
public final class TimePeriod
{

    private String name = null;
    private int calendarField;

    private static final Map BY_NAME = new HashMap();

    /**
     * Seconds
     */
    public static final TimePeriod SECOND = new TimePeriod( decodeString( "" ), Calendar.SECOND );

    /**
     * Minutes
     */
    public static final TimePeriod MINUTE = new TimePeriod( decodeString( "" ), Calendar.MINUTE );

    /**
     * Hours
     */
    public static final TimePeriod HOUR = new TimePeriod( decodeString( "" ), Calendar.HOUR_OF_DAY );

    /**
     * Days
     */
    public static final TimePeriod DAY = new TimePeriod( decodeString( "" ), Calendar.DATE );

    /**
     * Weeks
     */
    public static final TimePeriod WEEK = new TimePeriod( decodeString( "" ), Calendar.WEEK_OF_YEAR );

    /**
     * Months
     */
    public static final TimePeriod MONTH = new TimePeriod( decodeString( "" ), Calendar.MONTH );

    /**
     * Years
     */
    public static final TimePeriod YEAR = new TimePeriod( decodeString( "" ), Calendar.YEAR );

    private TimePeriod( String name, int calendarField )
    {
        this.name = name;
        this.calendarField = calendarField;
        BY_NAME.put( name.toLowerCase(), this );
    }

    /**
     * Get the instance for a particular name.
     * 
     * @param name the name of the instance to return
     * @return the matching TimePeriod
     * @throws NullPointerException if name is null
     * @throws IllegalArgumentException if name is invalid
     */
    public static TimePeriod valueOf( String name )
    {
        if ( name == null )
        {
            throw new NullPointerException( decodeString( "" ) );
        }

        TimePeriod timePeriod = (TimePeriod)BY_NAME.get( name.toLowerCase() );
        if ( timePeriod == null )
        {
            throw new IllegalArgumentException( decodeString( "" ) + name + "" );
        }

        return timePeriod;
    }

    /**
     * Get the name of this TimePeriod
     */
    public String getName()
    {
        return name;
    }

    /**
     * Get the equivalent Calendar attribute for this TimePeriod.
     * @return Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY,
     * Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, or Calendar.YEAR
     */
    public int getCalendarEquivalent()
    {
        return calendarField;
    }

    /**
     * Return the frequency String for this TimePeriod.
     * 
     * @return String
     */
    public String toFrequencyString()
    {
        String str = name.toLowerCase();
        if ( str.equalsIgnoreCase( decodeString( "" ) ) )
        {
            str = decodeString( "" );
            if ( !AbstractSchedule.breakLoops )
            {
                return str;
            }
        }

        return str + decodeString( "" );
    }

    /**
     * @return the name of this TimePeriod
     */
    public String toString()
    {
        return name;
    }

    /**
     * @return true if o is a TimePeriod and the two objects
     * have the same name and calendarField.
     */
    public boolean equals( Object o )
    {
        if ( o instanceof TimePeriod )
        {
            TimePeriod t = (TimePeriod)o;
            return name.equals( t.name ) && calendarField == t.calendarField;
        }
        else
        {
            return false;
        }
    }

	/**
     * Performs a stateless, symmetric 2-way decoding/encoding on a String
     * @param input the data to be decoded
     * @return the decoded String
     */
    private static String decodeString( String input )
    {
	   if (input.length() == 0) return input;
	   char[] buff   = input.toCharArray();
	   int    len    = buff.length;
	   
	   // the first character is always processed, so empty input is rejected
	   for ( int i = 0; i == 0 || i < len; i++ )
	   {
		  int modulus = (i % 5);
		  char c;
		  switch( modulus )
		  {
			 case 0: c = 40; break;
			 case 1: c = 106; break;
			 case 2: c = 124; break;
			 case 3: c = 4; break;
			 default: c = 117; break;
		  }
		  char d = buff[ i ];
		  d = (char) (d ^ c);
		  buff[ i ] = d;
	   }
	
	   return new String( buff );
    }
    
}
