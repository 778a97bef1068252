package com.welsavel.rhapsody.schedule;

import java.util.Date;

public interface Schedule {

	/**
	 * <p>Specifies the date from which this Schedule is considered
	 * to be active.</p>
	 *
	 * @param date the date on which to begin making the Requests.
	 * @throws IllegalArgumentException if the specified Date somehow
	 * 		conflicts with the semantics or logic of this Schedule.
	 */
	public abstract void setStartDate(Date date);

	/**
	 * <p>Specifies the date after which this Schedule is no longer
	 * considered to be active.</p>
	 *
	 * @param date the date on which to end making the Requests.
	 * @throws IllegalArgumentException if the specified Date somehow
	 * 		conflicts with the semantics or logic of this Schedule.
	 */
	public abstract void setEndDate(Date date);

	/**
	 * <p>Proffers the next time at which the schedule represented by this
	 * object would have a request carried out against it. The result is
	 * represented as a Date object in reference to the current time zone.</p>
	 *
	 * @return a Date object representing the date/time of the next request.
	 * 		Or null if the next occurrence would be after the ending time/date
	 * 		if any has been set.
	 */
	public abstract Date getNextScheduledTime();
	
	
////////// GENERAL SCHEDULE STUFF //////////

	/** Returns a string description of this schedulable. */
	public String getScheduleString();
}
