package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.schedule.DailySchedule;
import com.welsavel.rhapsody.schedule.Schedule;
import com.welsavel.rhapsody.schedule.Weekday;
import com.welsavel.rhapsody.schedule.WeekdaySet;
import com.welsavel.rhapsody.schedule.WeeklySchedule;

import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents the specification of a schedule on which a
 * communication point is started and stopped.
 */
class ScheduleSpec {
    private WeekdaySet startWeekdays;
    private WeekdaySet stopWeekdays;
    
    private int startHour;
    private int stopHour;
    
    private int startMinute;
    private int stopMinute;
    
    private boolean sameDayStartAndStop;
    
    private Schedule startSchedule;
    private Schedule stopSchedule;
    
    private static final String START_TEXT = "";
    private static final String STOP_TEXT = "";
    
    public ScheduleSpec( String scheduleSpec ) throws ParseException {
        parseSpec( scheduleSpec );
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Getters and lookup methods
    ///////////////////////////////////////////////////////////////////////
    
    /**
     * Returns the set of weekdays on which to start the communication point.
     *  
     * @return The set of weekdays on which to start the communication point.
     */
    public WeekdaySet getStartWeekdays() {
        return startWeekdays;
    }

    /**
     * Returns the set of weekdays on which to stop the communication point.
     * 
     * @return The set of days on which to stop the communication point.
     */
    public WeekdaySet getStopWeekdays() {
        return stopWeekdays;
    }

    /**
     * Returns the hour value on which to start the communication point.  
     * An hour value of 6 implies that a start time of 6:00 is requested.
     * 
     * @return The hour of day in which to start the communication point's day.
     */
    public int getStartHour() {
        return startHour;
    }

    /**
     * Returns the hour value on which to stop the communication point.  
     * An hour value of 18 implies that a stop time of 18:00 is requested.
     * 
     * @return The hour of day in which to stop the communication point's day.
     */
    public int getStopHour() {
        return stopHour;
    }

    /**
     * Returns the minute value on which to start the communication point.
     * 
     * @return The minute of an hour on which to start the communication point.
     */
    public int getStartMinute() {
        return startMinute;
    }

    /**
     * Returns the minute value on which to stop the communication point.
     * 
     * @return The minute of an hour on which to stop the communication point.
     */
    public int getStopMinute() {
        return stopMinute;
    }

    /**
     * Returns a boolean value indicating if the schedule has the same day
     * as the start and stop date.
     * 
     * @return True, if the start and stop is the same day.
     */
    public boolean isSameDayStartAndStop() {
        return sameDayStartAndStop;
    }
    
    /**
     * Returns a schedule that is constructed from this spec.
     * Specifically, this retrieves the start schedule that specifies
     * when the communication point will start.
     * 
     * @return A schedule that specifies when the communication
     * point will start.
     */
    public Schedule getStartSchedule() {
        return startSchedule;
    }
    
    /**
     * Returns a schedule that is constructed from this spec.
     * Specifically, this retrieves the stop schedule that specifies
     * when the communication point will stop.
     * 
     * @return A schedule that specifies when the communication
     * point will stop.
     */
    public Schedule getStopSchedule() {
        return stopSchedule;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Parse methods
    ///////////////////////////////////////////////////////////////////////

    private void parseSpec( String spec ) throws ParseException {
        boolean b2 = CommunicationPointException.stopAfterFirst;
        String lName = spec.toLowerCase();
        
        if ( lName.indexOf( decodeString( "" ) ) != -1 ) {
            parseFullForm( spec );
            
            if ( !b2 ) {
                return;
            }
        }
        
        if ( lName.indexOf( decodeString( "" ) ) != -1 ) {
            parseShortForm( spec );
            
            if ( !b2 ) {
                return;
            }
        }
        
        throw new ParseException( decodeString( "" ) + spec + decodeString( "" ), -1 );
    }

    private void parseFullForm( String spec ) throws ParseException {
        int i = -1;
        int k = -1;
        
        try {
            // Strip the enclosing characters, then read each value at a fixed offset after its keyword.
            String lSpec = spec.trim().toLowerCase();
            lSpec = lSpec.substring( 1, lSpec.length()-1 );
            
            i = lSpec.indexOf( decodeString( "" ) ) + 6;
            if ( lSpec.charAt( i+1 ) == ':' ) {
                k = i + 1;
            }
            else {
                k = i + 2;
            }
            String s = lSpec.substring( i, k );
            startHour = Integer.parseInt( s );
            
            s = lSpec.substring( k+1, k+3 );
            startMinute = Integer.parseInt( s );
            
            i = lSpec.indexOf( decodeString( "" ) ) + 5;
            if ( lSpec.charAt( i+1 ) == ':' ) {
                k = i + 1;
            }
            else {
                k = i + 2;
            }
            s = lSpec.substring( i, k );
            stopHour = Integer.parseInt( s );
            
            s = lSpec.substring( k+1, k+3 );
            stopMinute = Integer.parseInt( s );
            
            i = lSpec.indexOf( decodeString( "" ) );
            k = lSpec.indexOf( "", i );
            
            s = lSpec.substring( i+10, k );
            
            StringTokenizer st = new StringTokenizer( s, decodeString( "" ) );
            
            startWeekdays = new WeekdaySet();
            stopWeekdays = new WeekdaySet();
            
            if ( startHour < stopHour ) {
                sameDayStartAndStop = true;
            }
            else if ( startHour == stopHour ) {
                if ( startMinute < stopMinute ) {
                    sameDayStartAndStop = true;
                }
                else {
                    sameDayStartAndStop = false;
                }
            }
            else {
                sameDayStartAndStop = false;
            }
            
            while ( st.hasMoreTokens() ) {
                String weekDay = st.nextToken();
                Weekday currentWeekday = Weekday.valueOf( weekDay );
                
                startWeekdays.addWeekday( currentWeekday );
                
                // A stop time not after the start time falls on the following day.
                if ( sameDayStartAndStop ) {
                    stopWeekdays.addWeekday( currentWeekday );
                }
                else {
                    Weekday nextDay = currentWeekday.getNextWeekday();
                    stopWeekdays.addWeekday( nextDay );
                }
                
                if ( CommunicationPointException.stopAfterFirst ) {
                    break;
                }
            }
            
            startSchedule = new DailySchedule( 
                    this.getStartWeekdays(), 
                    this.getStartHour(), 
                    this.getStartMinute() );
            
            stopSchedule = new DailySchedule( 
                    this.getStopWeekdays(), 
                    this.getStopHour(), 
                    this.getStopMinute() );
        }
        catch ( Exception e ) {
            ParseException pe = 
                new ParseException( decodeString( "" ) + spec + "", i );
            pe.initCause( e );
            throw pe;
        }
    }
    
    private void parseShortForm( String spec ) throws ParseException {
        Pattern p = Pattern.compile( 
                decodeString( "" ), 
                Pattern.CASE_INSENSITIVE );
        
        Pattern q = Pattern.compile( 
                decodeString( "" ), 
                Pattern.CASE_INSENSITIVE );
        
        Matcher m = p.matcher( spec );
        Matcher n = q.matcher( spec );
        
        if ( !m.find() ) {
            throw new ParseException( decodeString( "" ) + 
                    spec + "", -1 );
        }
        
        if ( !n.find() ) {
            throw new ParseException( decodeString( "" ) + 
                    spec + "", -1 );
        }
        
        String sHour = m.group( 1 );
        String sMinute = m.group( 2 );
        startHour = Integer.parseInt( sHour );
        startMinute = Integer.parseInt( sMinute );
        
        sHour = n.group( 1 );
        sMinute = n.group( 2 );
        stopHour = Integer.parseInt( sHour );
        stopMinute = Integer.parseInt( sMinute );
        
        startWeekdays = new WeekdaySet();
        String weekDay = m.group( 3 );
        Weekday startWeekday = Weekday.valueOf( weekDay );
        startWeekdays.addWeekday( startWeekday );
        
        stopWeekdays = new WeekdaySet();
        weekDay = n.group( 3 );
        Weekday stopWeekday = Weekday.valueOf( weekDay );
        stopWeekdays.addWeekday( stopWeekday );
        
        sameDayStartAndStop = 
            startWeekday.equals( stopWeekday );
        
        startSchedule = 
            new WeeklySchedule(
                    startWeekday, 1, 
                    startHour, startMinute );
        stopSchedule = 
            new WeeklySchedule(
                    stopWeekday, 1, 
                    stopHour, stopMinute );
        
        return;
    }
    
    // Restores an obfuscated literal by XOR-ing each character with a repeating five-value key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int n = chars.length;
        if (n == 0) return str;
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 87 : ((i % 5 == 1) ? 106 : ((i % 5 == 2) ? 30 : ((i % 5 == 3) ? 69 : 99)));
            i++;
        } while (i < n);
        return new String(chars);
    }
}
