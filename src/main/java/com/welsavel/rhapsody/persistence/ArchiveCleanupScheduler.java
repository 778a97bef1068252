package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.schedule.Frequency;
import com.welsavel.rhapsody.schedule.Schedule;
import com.welsavel.rhapsody.schedule.ScheduleCreationFailedException;
import com.welsavel.rhapsody.schedule.ScheduleFactory;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.schedule.TimePeriod;
import com.welsavel.rhapsody.schedule.Weekday;
import com.welsavel.rhapsody.schedule.WeekdaySet;
import com.welsavel.rhapsody.util.Configuration;

import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;

/**
 *	Configures and schedules the archive cleanup task.<br>
 */
public class ArchiveCleanupScheduler
{	
	/**
	 * This property identifies the frequency of the cleanup task. <br>
	 */	
	public static final String ARCHIVE_CLEANUP_FREQUENCY_PERIOD_KEY = "";	
		
	/**
	 * Older property for the frequency of the cleanup task, looked up
	 * when {@link #ARCHIVE_CLEANUP_FREQUENCY_PERIOD_KEY} is not present. <br>
	 */	
	public static final String ARCHIVE_CLEANUP_FREQUENCY_OLD_PERIOD_KEY = "";	
	
	/**
	 * This property identifies the weekdays on which the Cleanup task has to be executed <br>
	 */		
	public static final String ARCHIVE_CLEANUP_FREQUENCY_WEEKDAYS_KEY = "";		
		
	/**
	 * This property identifies the weekday when the Cleanup task has to be executed <br>			
	 */		
	public static final String ARCHIVE_CLEANUP_FREQUENCY_WEEKDAY_KEY = "";	
		
	/**
	 * This property identifies the day of the month when the Cleanup task has to be executed <br>			
	 */		
	public static final String ARCHIVE_CLEANUP_FREQUENCY_MONTHDAY_KEY = "";		
	
	/**
	 * This property identifies the time of the day when the Cleanup task has to be executed <br>
	 */		
	public static final String ARCHIVE_CLEANUP_FREQUENCY_RUNTIME_KEY = "";		
	
	/**
	 * This property identifies the archive Cleanup Type to be performed.<br>			
	 */		
	public static final String ARCHIVE_CLEANUP_TYPE = "";	
		
	/**
	 * This property identifies for how much time from the current time the 
	 * archive content has to be kept before it is deleted <br>
	 */	
	public static final String ARCHIVE_EXPIRY_TIME_KEY = "";
		
	/**
	 * <p>key for the date from which archived data cleanup must run.
	 */
	public static final String ARCHIVE_CLEANUP_START_DATE_KEY = "";

	/**
	 * <p>key for the date before which archived data cleanup must run.
	 */
	public static final String ARCHIVE_CLEANUP_END_DATE_KEY = "";
		
	/**
	 * <p>key for the number of threads running the cleanup process.
	 */
	public static final String ARCHIVE_CLEANUP_THREAD_COUNT_KEY = "";

	/**
	 * Default value for the property {@link #ARCHIVE_EXPIRY_TIME_KEY}.
	 */
	public static final String DEFAULT_ARCHIVE_EXPIRY_TIME = "";

	/**
	 * Default value for the property {@link #ARCHIVE_CLEANUP_FREQUENCY_RUNTIME_KEY}.
	 */
	public static final String DEFAULT_ARCHIVE_CLEANUP_RUNTIME = "";

	/**
	 * Default value for the property {@link #ARCHIVE_CLEANUP_START_DATE_KEY}.
	 */
	public static final String DEFAULT_ARCHIVE_CLEANUP_START_DATE = "";

	/**
	 * <p>cleanup type that deletes archived data in batches
	 */
	public static final String BATCH_CLEANUP = "";		
	
	/**
	 * <p>cleanup type that deletes the archived data of one file at a time
	 */	
	public static final String INDIVIDUAL_CLEANUP = "";
		
	/**
	 * <p>cleanup type driven by the database selection
	 */	
	public static final String DATABASE_SELECTED = "";
		
	private static final String archiveKey = "";		
	
	/**
	 * The logger instance
	 */
    private static final Logger logger =
		LogManager.getInstance().getLogInstance(
			decode(""));
    
	/**
	 * <p>the minimum number of threads that will be running for cleanup
	 */
	private static final int MIN_THREAD_COUNT = 1;
    
	/**
	 * <p>the default interval used when the expiry time has no leading number
	 */
	private static final int DEFAULT_INTERVAL = 1;
	
	/**
	 * <p>the maximum number of threads that will be running for cleanup
	 */
	private static final int MAX_THREAD_COUNT = 50;

	private static final int DEFAULT_THREAD_COUNT = 1;

	/**
	 * <p>default constructor.
	 */
	public ArchiveCleanupScheduler()
	{
		//do nothing
	}

	/** 
	 *	Configures the Archive Cleanup Scheduler by obtaining values for the
	 * frequency and expiry times from the configuration and registers
	 * the cleanup task with the ScheduleManager. <br>
	 */
	public void configure(Configuration config)
	{

	  /**
	   * The following properties are looked up for determining
	   * when the cleanup task has to be scheduled.
	   */
	  String period = config.get(decode(""));
	  if (period == null)
	  {
		String oldPeriod = config.get(decode(""));
		period = oldPeriod != null ? oldPeriod : decode("");
	  }
		
	  String timeDuration =
		config.get(
			decode(""), decode(""));
	  		
	  /* Obtain the cleanup end date from the configuration file */
	  String cleanupEndDate =
		config.get(
			decode(""), decode(""));
			
	  /* Obtain the cleanup start date from the configuration file */
	  String cleanupStartDate = 
		config.get(
			decode(""), decode(""));

	  String cleanupFrom = 
		config.get(decode(""), decode(""));
		
	  /* Obtain the thread count from the config file */
	  int threadCount =
		config.getAsInt(
			decode(""), MIN_THREAD_COUNT);

	  if(threadCount < MIN_THREAD_COUNT)
	  {
		threadCount = MIN_THREAD_COUNT;
	  }
	  
	  if(threadCount > MAX_THREAD_COUNT)
	  {
		threadCount = MAX_THREAD_COUNT;
	  }	  
	  
	  Calendar calendar = Calendar.getInstance();
	  Collection daysOfTheWeek = config.getAsList(decode(""));
	  WeekdaySet weekdays = new WeekdaySet();
	  
	  if(daysOfTheWeek != null)
	  { 
	    for (Iterator iterator = daysOfTheWeek.iterator();
	  	    iterator.hasNext();)		  
	    {
	  	    weekdays.addWeekday(Weekday.valueOf((String)iterator.next()));
	    }		  
	  }	  	  
	    
	  Weekday nameOfTheDay = Weekday.valueOf(config.get(decode(""), 
	  							 Weekday.valueOf(calendar).toString()));
	  							 
	  int dayOfTheMonth = config.getAsInt(decode(""),
		                          calendar.get(Calendar.DAY_OF_MONTH));		
	    		  
	  /**
	   * The frequency of cleanup task being scheduled is <code>null</code> 
	   * then no schedule is maintained.    
	   */
	  if (period == null)
	  {
		logger.warn(
			decode(""));
		return;
	  }

	  try
	  {
		Frequency frequency = Frequency.valueOf(period);

		/* Without a time period no schedule is maintained */
		if (frequency.getTimePeriod() == null)
		{
		  logger.warn(
			  decode(""));
		  return;
		}

		/**
		 * Create the schedule for the cleanup task.
		 */
		Schedule cleanSchedule =
			ScheduleFactory.getInstance().createSchedule(
				frequency,
				weekdays,
				nameOfTheDay,
				dayOfTheMonth,
				cleanupStartDate,
				cleanupEndDate, 
				null);

		/**
		 * At this point the Schedule for the task is complete and the task
		 * can be scheduled.
		 */
		int interval = parseLeadingInt(timeDuration, DEFAULT_INTERVAL);
		ArchiveCleanupTask task = 
			new ArchiveCleanupTask(this, parseTimePeriod(timeDuration),
				interval, cleanupFrom, threadCount) ;

		/**
		 * Register the task and its schedule with the ScheduleManager.
		 */
		  ScheduleManager scheduleDaemon = ScheduleManager.getInstance();
		  scheduleDaemon.addScheduledTask(task, cleanSchedule);
	  }
	  catch(ScheduleCreationFailedException sch)
	  {
		logger.warn(
			decode("") +
			sch.getMessage() + 
			decode(""));
	  }
	}

  	private int parseLeadingInt(String str, int def)
	{
  	  String s = str.trim();
	  int num = 0;
	  
	  for (int i = 0; i < s.length(); i++)
	  {
		if (Character.isDigit(s.charAt(i)))
		{
		  num++;
		}
		else
		{
		  break;	
		}  
		  	  
	  }
	  
	  if (num != 0)
	  {
		try
		{	
		  return Integer.parseInt(s.substring(0,num));
		}
		catch(NumberFormatException e)
		{
		  return def;
		}	
	  }
	  else
	  
	  	return def;
	}  
	
	private static TimePeriod parseTimePeriod(String str)
	{
	  String timePeriod = str.toLowerCase().trim();
	  
	  int num = 0;
	  for (int i = 0; i < timePeriod.length(); i++)
	  {
	   if (!Character.isLetter(timePeriod.charAt(i)))
	   {
		num++;
	   }	 
	   else
	   { 
		break;
	   }	 	
	  }	   
	  
	  if (num < timePeriod.length())
	  {
		try
		{	
		  /**
		   * Trim the time duration String of the number that corresponds
		   * to the number of times the period occurs and time duration value.
		   */
		  timePeriod = timePeriod.substring(num);		  
		  
		  if (timePeriod.equals(decode("")))
			  timePeriod = decode("");

		  /**
		   * Remove the last character if the time duration value ends with
		   * the suffix before creating the time period.
		   */
		  if (timePeriod.endsWith(""))
		  { 
			timePeriod = timePeriod.substring(0, timePeriod.length() - 1);
		  }	  
		  
		  return TimePeriod.valueOf(timePeriod);
		}	
		catch (IllegalArgumentException i)
		{
		  return null;		  	
		}
	  }	  	  
	
	return null;
	}
	
	static Logger getLogger()
	{
		return logger;
	} //end of method

	/**
	 * Decodes a string constant by XOR-ing each character with a
	 * five-value repeating key.
	 */
	private static String decode(String str)
	{
		if (str.length() == 0) return str;
		char[] chars = str.toCharArray();
		int length = chars.length;
		int i = 0;
		do
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 115;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 120;
					break;
				case 3:
					key = 30;
					break;
				default:
					key = 118;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		while (i < length);
		return new String(chars);
	}

} // end of class
