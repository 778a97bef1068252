package com.welsavel.rhapsody.schedule;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Create {@link com.welsavel.rhapsody.schedule.Schedule} objects.
 * 
 */
public class ScheduleFactory
{

    /**
     * The unique instance of this class.
     */
    private static final ScheduleFactory INSTANCE = new ScheduleFactory();

    private Logger logger = LogManager.getInstance().getLogInstance( decodeString( "" ) );

    private ScheduleFactory()
    {
        // private constructor
    }

    /**
     * @return the unique instance of this class
     */
    public static ScheduleFactory getInstance()
    {
        return INSTANCE;
    }

    /**
     * Create a Schedule that repeats after a fixed length of time.
     * 
     * @param frequency the quantity and time period that define the frequency
     * @throws NullPointerException if frequency is null
     */
    public Schedule createSimpleSchedule( Frequency frequency )
    {
        return new SimpleSchedule( frequency.getTimePeriod(), frequency.getQuantity() );
    }

    /**
     * Create a Schedule that repeats after a fixed length of time.
     * 
     * @param timePeriod the time period that defines the frequency
     * @param quantity the quantity of the time period that defines the frequency
     * @throws NullPointerException if timePeriod is null
     * @throws IllegalArgumentException if quantity < 1
     */
    public Schedule createSimpleSchedule( TimePeriod timePeriod, int quantity )
    {
        return new SimpleSchedule( timePeriod, quantity );
    }

    /**
     * Create a daily Schedule
     * <p>
     * 
     * @param quantity the number of days between occurrences - not used if weekdaySet is non-empty
     * @param weekdaySet set indicating which days of the week are valid and which are not
     * @param hour (as on a 24-hour clock)
     * @param minute
     */
    public Schedule createDailySchedule( int quantity, WeekdaySet weekdaySet, int hour, int minute )
    {
        return createDailySchedule( quantity, weekdaySet, hour, minute, 0 );
    }

    /**
     * Create a daily Schedule
     * <p>
     * 
     * @param quantity the number of days between occurrences - not used if weekdaySet is non-empty
     * @param weekdaySet set indicating which days of the week are valid and which are not
     * @param hour (as on a 24-hour clock)
     * @param minute
     * @param second
     */
    public Schedule createDailySchedule( int quantity, WeekdaySet weekdaySet, int hour, int minute, int second )
    {
        if ( weekdaySet != null && weekdaySet.getSize() != 0 )
        {
            return new DailySchedule( weekdaySet, hour, minute, second );
        }

        if ( quantity > 0 )
        {
            return createSimpleSchedule( TimePeriod.DAY, quantity );
        }

        return createSimpleSchedule( TimePeriod.DAY, 1 );
    }

    /**
     * Create a weekly Schedule.
     * <p>
     * 
     * @param quantity the number of weeks between occurrences
     * @param weekday day of the week the schedule should occur if null the current day is assumed
     * @param hour (as on a 24-hour clock)
     * @param minute
     */
    public Schedule createWeeklySchedule( int quantity, Weekday weekday, int hour, int minute )
    {
        return createWeeklySchedule( quantity, weekday, hour, minute, 0 );
    }

    /**
     * Create a weekly Schedule.
     * <p>
     * 
     * @param quantity the number of weeks between occurrences
     * @param weekday day of the week the schedule should occur if null the current day is assumed
     * @param hour (as on a 24-hour clock)
     * @param minute
     * @param second
     */
    public Schedule createWeeklySchedule( int quantity, Weekday weekday, int hour, int minute, int second )
    {
        if ( weekday == null )
        {
            weekday = Weekday.valueOf( Calendar.getInstance() );
        }

        return new WeeklySchedule( weekday, quantity, hour, minute, second );
    }

    /**
     * Create a monthly Schedule.
     * <p>
     * 
     * @param quantity the number of months between occurrences
     * @param monthday day of the month the schedule should occur if invalid the current day is assumed
     * @param hour (as on a 24-hour clock)
     * @param minute
     */
    public Schedule createMonthlySchedule( int quantity, int monthday, int hour, int minute )
    {
        return createMonthlySchedule( quantity, monthday, hour, minute, 0 );
    }

    /**
     * Create a monthly Schedule.
     * <p>
     * 
     * @param quantity the number of months between occurrences
     * @param monthday day of the month the schedule should occur if invalid the current day is assumed
     * @param hour (as on a 24-hour clock)
     * @param minute
     * @param second
     */
    public Schedule createMonthlySchedule( int quantity, int monthday, int hour, int minute, int second )
    {
        if ( monthday < 1 || monthday > 31 )
        {
            monthday = Calendar.getInstance().get( Calendar.DAY_OF_MONTH );
        }

        return new MonthlySchedule( monthday, quantity, hour, minute, second );
    }

    /**
     * Create a Schedule object based on the supplied parameters.
     * 
     * @param frequency
     * @param weekdaySet
     * @param weekday
     * @param monthday
     * @param time
     * @return the schedule
     * @throws ScheduleCreationFailedException if a schedule cannot be created
     * @throws IllegalArgumentException if quantity < 1
     */
    public Schedule createSchedule( Frequency frequency, WeekdaySet weekdaySet, Weekday weekday, int monthday,
            String time ) throws ScheduleCreationFailedException
    {
        // no start or end date
        return createSchedule( frequency, weekdaySet, weekday, monthday, time, null, null );
    }

    /**
     * Create a Schedule object based on the supplied parameters.
     * 
     * @param frequency
     * @param weekdaySet
     * @param weekday
     * @param monthday
     * @param time
     * @param startDate if null the schedule is immediately active
     * @param endDate if null the schedule is never deactivated
     * @return the schedule
     * @throws ScheduleCreationFailedException if a schedule cannot be created
     * @throws IllegalArgumentException if quantity < 1
     */
    public Schedule createSchedule( Frequency frequency, WeekdaySet weekdaySet, Weekday weekday, int monthday,
            String time, String startDate, String endDate ) throws ScheduleCreationFailedException
    {
        Calendar calendar = Calendar.getInstance();
        DateFormat timeFormatter = new SimpleDateFormat( decodeString( "" ) );

        try
        {
            calendar.setTime( timeFormatter.parse( time ) );
        }
        catch ( ParseException ex )
        {
            DateFormat shortTimeFormatter = new SimpleDateFormat( decodeString( "" ) );

            try
            {
                calendar.setTime( shortTimeFormatter.parse( time ) );
            }
            catch ( ParseException ex2 )
            {
                logger.warn( decodeString( "" ) + ex.getMessage() + decodeString( "" ) );
                calendar.set( Calendar.HOUR_OF_DAY, 0 );
                calendar.set( Calendar.MINUTE, 0 );
                calendar.set( Calendar.SECOND, 0 );
            }
        }

        return createSchedule( frequency, weekdaySet, weekday, monthday, calendar.get( Calendar.HOUR_OF_DAY ), calendar
                .get( Calendar.MINUTE ), calendar.get( Calendar.SECOND ), startDate, endDate );
    }

    /**
     * Create a Schedule object based on the supplied parameters.
     * 
     * @param frequency
     * @param weekdaySet
     * @param weekday
     * @param monthday
     * @param hour
     * @param minute
     * @param second
     * @param startDate if null the schedule is immediately active
     * @param endDate if null the schedule is never deactivated
     * @return the schedule
     * @throws ScheduleCreationFailedException if a schedule cannot be created
     * @throws IllegalArgumentException if quantity < 1
     */
    public Schedule createSchedule( Frequency frequency, WeekdaySet weekdaySet, Weekday weekday, int monthday,
            int hour, int minute, int second, String startDate, String endDate ) throws ScheduleCreationFailedException
    {
        if ( frequency == null )
        {
            throw new ScheduleCreationFailedException( decodeString( "" ) );
        }

        Schedule schedule = null;
        TimePeriod timePeriod = frequency.getTimePeriod();
        int quantity = frequency.getQuantity();

        if ( TimePeriod.HOUR.equals( timePeriod ) || TimePeriod.MINUTE.equals( timePeriod ) )
        {
            schedule = createSimpleSchedule( frequency );
        }
        else if ( TimePeriod.DAY.equals( timePeriod ) )
        {
            schedule = createDailySchedule( quantity, weekdaySet, hour, minute, second );
        }
        else if ( TimePeriod.WEEK.equals( timePeriod ) )
        {
            schedule = createWeeklySchedule( quantity, weekday, hour, minute, second );
        }
        else if ( TimePeriod.MONTH.equals( timePeriod ) )
        {
            schedule = createMonthlySchedule( quantity, monthday, hour, minute, second );
        }
        else if ( timePeriod == null )
        {
            throw new ScheduleCreationFailedException( decodeString( "" ) );
        }
        else
        {
            throw new ScheduleCreationFailedException( decodeString( "" ) + timePeriod.toString() );
        }

        // Simple schedules start at the given time of day today; other schedules
        // start at the parsed start date.
        if ( schedule instanceof SimpleSchedule )
        {
            Calendar nextScheduledTime = Calendar.getInstance();
            nextScheduledTime.set( Calendar.HOUR_OF_DAY, hour );
            nextScheduledTime.set( Calendar.MINUTE, minute );
            nextScheduledTime.set( Calendar.SECOND, second );
            nextScheduledTime.set( Calendar.MILLISECOND, 0 );
            schedule.setStartDate( nextScheduledTime.getTime() );

            if ( AbstractSchedule.breakLoops )
            {
                schedule.setStartDate( parseDateOrDefault( startDate ) );
            }
        }
        else
        {
            schedule.setStartDate( parseDateOrDefault( startDate ) );
        }

        if ( endDate != null && endDate.length() > 0 )
        {
            schedule.setEndDate( parseDateOrNull( endDate ) );
        }

        return schedule;
    }

    /*
     * Parse a string into a Date, using the default start date if the date is null or invalid
     */
    private Date parseDateOrDefault( String dateStr )
    {
        if ( dateStr != null && dateStr.length() > 0 )
        {
            try
            {
                return parseDate( dateStr );
            }
            catch ( ParseException ex )
            {
                logger.warn( decodeString( "" ) + dateStr + decodeString( "" ) );
            }
        }

        return defaultStartDate();
    }

    /*
     * Parse a string into a Date, returning null if the string is invalid
     */
    private Date parseDateOrNull( String dateStr )
    {
        if ( dateStr != null && dateStr.length() > 0 )
        {
            try
            {
                return parseDate( dateStr );
            }
            catch ( ParseException ex )
            {
                logger.warn( decodeString( "" ) + dateStr + decodeString( "" ) );
                return null;
            }
        }

        return null;
    }

    /*
     * Parse a string into a Date
     */
    private Date parseDate( String dateStr ) throws ParseException
    {
        DateFormat formatter = new SimpleDateFormat( decodeString( "" ) );
        try
        {
            return formatter.parse( dateStr );
        }
        catch ( ParseException ex )
        {
            formatter = new SimpleDateFormat( decodeString( "" ) );
            try
            {
                return formatter.parse( dateStr );
            }
            catch ( ParseException ex2 )
            {
                formatter = new SimpleDateFormat( decodeString( "" ) );
                return formatter.parse( dateStr );
            }
        }
    }

    /*
     * Return a date long ago to use as a default start date
     */
    private Date defaultStartDate()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.set( 2004, Calendar.JANUARY, 1, 0, 0, 0 );
        return calendar.getTime();
    }

    private void logDebug( String message )
    {
        if ( logger != null )
        {
            logger.debug( message );
        }
    }

    private void logWarning( String message )
    {
        if ( logger != null )
        {
            logger.warn( message );
        }
    }

    private void logError( String message, Throwable ex )
    {
        if ( logger != null )
        {
            logger.error( message, ex );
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
			 case 0: c = 112; break;
			 case 1: c = 31; break;
			 case 2: c = 73; break;
			 case 3: c = 90; break;
			 default: c = 8; break;
		  }
		  char d = buff[ i ];
		  d = (char) (d ^ c);
		  buff[ i ] = d;
	   }
	
	   return new String( buff );
    }
    
}
