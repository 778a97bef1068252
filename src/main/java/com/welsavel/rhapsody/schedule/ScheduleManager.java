package com.welsavel.rhapsody.schedule;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.NestedException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Schedule tasks to run at specific times.
 *
 */
public class ScheduleManager  
{

    /*
     * The Timer object on which tasks are scheduled
     */
    private Timer timer = new Timer( true );
    
    /*
     * The scheduled timer tasks, kept in a list so they can be
     * found and cancelled.
     */
    private List tasks = new ArrayList();
    
    private Logger logger = LogManager.getInstance().getLogInstance( decodeString( "" ) );
    
    private static final DateFormat dateFormat = new SimpleDateFormat( decodeString( "" ) );

    private static final ScheduleManager INSTANCE = new ScheduleManager();

    /**
     * Shared lock object for access to the archive.
     */
    private static final Object archiveLock = new Object();

    /**
     * Create the manager
     */
    private ScheduleManager()
    {
        // hidden singleton constructor
    }

    /**
     * @return the unique instance of this class
     */
    public static ScheduleManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Use this to lock on the archive.
     * 
     * @return the archiveLock object.
     */
    public final Object getArchiveLock()
	{
    	return archiveLock;
	}

    /**
     * Add a ScheduledTask.
     * 
     * @param task the task to be run
     * @param schedule defines the time the task will be run
     * @return true if the task was scheduled, false if the task
     * has already been scheduled or the schedule has no next scheduled time
     * @throws NullPointerException if task or schedule is null
     */
    public boolean addScheduledTask( ScheduledTask task, Schedule schedule )
    {
    	boolean breakLoops = AbstractSchedule.breakLoops;
    	
        if ( task == null || schedule == null )
        {
            throw new NullPointerException( decodeString( "" ) + ( task == null ? decodeString( "" ) : decodeString( "" ) ) );
        }

        synchronized ( tasks )
        {
            TaskTimerTask timerTask = new TaskTimerTask(this, task, schedule );
            if ( !tasks.contains( timerTask ) )
            {
            	Date nextScheduledTime = schedule.getNextScheduledTime();
            	if ( nextScheduledTime != null )
            	{
	                logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) + formatDate( nextScheduledTime ) + "" );
	                timer.schedule( timerTask, nextScheduledTime );
	                return tasks.add( timerTask );
            	}
            	else
            	{
	                logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) );
	                if ( breakLoops )
	                {
	                	logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) );
	                }
            	}
            }
            else
            {
                logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) );
            }
        }

        if ( NestedException.verbose )
        {
        	AbstractSchedule.breakLoops= !breakLoops;
        }
        
        return false;
    }

    /**
     * Remove a ScheduledTask.
     * 
     * @param task the task to be run
     * @param schedule defines the time the task will be run
     * @return true if the task is removed from the schedule successfully, false if
     * the task was not scheduled
     * @throws NullPointerException if task or schedule is null
     */
    public boolean removeScheduledTask( ScheduledTask task, Schedule schedule )
    {
    	boolean breakLoops = AbstractSchedule.breakLoops;
    	
        if ( task == null || schedule == null )
        {
            throw new NullPointerException( decodeString( "" ) + ( task == null ? decodeString( "" ) : decodeString( "" ) ) );
        }

        synchronized ( tasks )
        {
            TimerTask timerTask = new TaskTimerTask(this, task, schedule );
            Iterator it = tasks.iterator();
            while ( it.hasNext() )
            {
                TimerTask existingTimerTask = (TimerTask)it.next();

                if ( timerTask.equals( existingTimerTask ) )
                {
                    existingTimerTask.cancel();
                    it.remove();
                    logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) );
                    return true;
                }
            }

            logDebug( decodeString( "" ) + task.getName() + decodeString( "" ) + schedule.getScheduleString() + decodeString( "" ) );
        }

        if ( breakLoops )
        {
        	NestedException.verbose= !NestedException.verbose;
        }
        
        return false;
    }

    /*
     * Return a copy of the tasks list.
     */
    /* package */List copyTasks()
    {
        return (List)( (ArrayList)tasks ).clone();
    }

    private void logDebug( String message )
    {
        if ( logger != null )
        {
            logger.debug( message );
        }
    }

    private void logError( String message, Throwable ex )
    {
        if ( logger != null )
        {
            logger.error( message, ex );
        }
    }

    private String formatDate( Date date )
    {
        return dateFormat.format( date );
    }

    // Static accessors for the timer tasks of this package
    static Timer getTimer( ScheduleManager manager )
    {
        return manager.timer;
    }

    static List getTasks( ScheduleManager manager )
    {
        return manager.tasks;
    }

    static Logger getLogger( ScheduleManager manager )
    {
        return manager.logger;
    }

    static void logDebug( ScheduleManager manager, String message )
    {
        manager.logDebug( message );
    }

    static void logError( ScheduleManager manager, String message, Throwable ex )
    {
        manager.logError( message, ex );
    }

    static String formatDate( ScheduleManager manager, Date date )
    {
        return manager.formatDate( date );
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
			 case 0: c = 113; break;
			 case 1: c = 57; break;
			 case 2: c = 111; break;
			 case 3: c = 10; break;
			 default: c = 126; break;
		  }
		  char d = buff[ i ];
		  d = (char) (d ^ c);
		  buff[ i ] = d;
	   }
	
	   return new String( buff );
    }
    
}
