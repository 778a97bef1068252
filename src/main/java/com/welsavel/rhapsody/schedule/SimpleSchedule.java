package com.welsavel.rhapsody.schedule;

import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Repeats at a fixed period after the start date.
 * 
 */
public class SimpleSchedule extends AbstractSchedule
{

    private TimePeriod period = null;
    private int quantity = 0;
    private Calendar calendar = null;

    /**
     * Create a SimpleSchedule without a start or end date.
     * 
     * @param period
     * @throws NullPointerException if period is null
     */
    public SimpleSchedule( TimePeriod period )
    {
        this( period, 1 );
    }

    /**
     * Create a SimpleSchedule without a start or end date.
     * 
     * @param period
     * @param quantity
     * @throws NullPointerException if period is null
     * @throws IllegalArgumentException if quantity < 1
     */
    public SimpleSchedule( TimePeriod period, int quantity )
    {
        setTimePeriod( period );
        setQuantity( quantity );
        calendar = Calendar.getInstance();
    }

    private void setTimePeriod( TimePeriod period )
    {
        if ( period == null )
        {
            throw new NullPointerException( decodeString( "" ) );
        }
        this.period = period;
    }

    public TimePeriod getTimePeriod()
    {
        return period;
    }

    private void setQuantity( int quantity )
    {
        if ( quantity < 1 )
        {
            throw new IllegalArgumentException( decodeString( "" ) + quantity + decodeString( "" ) );
        }
        this.quantity = quantity;
    }

    public int getQuantity()
    {
        return quantity;
    }

    /**
     * @see com.welsavel.rhapsody.schedule.AbstractSchedule#setStartDate(java.util.Date)
     */
    public void setStartDate( Date startDate )
    {
        super.setStartDate( startDate );
        if ( startDate != null )
        {
            calendar = Calendar.getInstance();
            calendar.setTime( startDate );
            advanceToFuture();
        }
    }

    /**
     * @see com.welsavel.rhapsody.schedule.Schedule#getNextScheduledTime()
     */
    public Date getNextScheduledTime()
    {
        Date now = new Date();

        // No more scheduled times if past end date
        Date endDate = getEndDate();
        if ( endDate != null && endDate.before( now ) )
        {
            return null;
        }

        // Return next scheduled time
        Date startDate = getStartDate();
        if ( startDate != null && startDate.after( now ) )
        {
            return startDate;
        }

        Date nextScheduledTime = calendar.getTime();
        if ( nextScheduledTime.after( now ) )
        {
            return nextScheduledTime;
        }

        // Scheduled time has passed, advance to future
        advanceToFuture();
        if ( endDate != null && endDate.before( calendar.getTime() ) )
        {
            return null;
        }
        return calendar.getTime();
    }

    // Advance the calendar to a time in the future
    private void advanceToFuture()
    {
        Date now = new Date();
        while ( !calendar.getTime().after( now ) )
        {
            calendar.add( period.getCalendarEquivalent(), quantity );
            if ( AbstractSchedule.breakLoops )
            {
                break;
            }
        }
    }

    public String getScheduleString()
    {
        return quantity + " " + period.toFrequencyString();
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
			 case 0: c = 56; break;
			 case 1: c = 117; break;
			 case 2: c = 105; break;
			 case 3: c = 69; break;
			 default: c = 77; break;
		  }
		  char d = buff[ i ];
		  d = (char) (d ^ c);
		  buff[ i ] = d;
	   }
	
	   return new String( buff );
    }
    
}
