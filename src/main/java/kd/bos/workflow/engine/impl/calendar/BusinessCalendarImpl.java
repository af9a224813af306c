package kd.bos.workflow.engine.impl.calendar;

import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import kd.bos.workflow.engine.runtime.ClockReader;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Base of the business calendars: reads the current time from a clock reader, and lets a
 * subclass say how a due date expression resolves.
 */
public abstract class BusinessCalendarImpl implements BusinessCalendar {

	protected ClockReader clockReader;

	public BusinessCalendarImpl(ClockReader clockReader) {
		this.clockReader = clockReader;
	}

	@Override
	public Date resolveDuedate(String duedate, String startDate) {
		// Both short overloads delegate to the three-argument form, passing -1 or null for the
		// argument they lack.
		return resolveDuedate(duedate, -1, startDate);
	}

	@Override
	public Date resolveDuedate(String duedate, int maxIterations) {
		return resolveDuedate(duedate, maxIterations, null);
	}

	@Override
	public abstract Date resolveDuedate(String duedate, int maxIterations, String startDate);

	/**
	 * A new due date is acceptable while it does not pass the end date; with no end date every due
	 * date is.
	 */
	@Override
	public Boolean validateDuedate(String duedate, int maxIterations, Date endDate, Date newEnd) {
		// A new end that falls exactly on the end date is still acceptable.
		return endDate == null || endDate.after(newEnd) || endDate.equals(newEnd);
	}

	/**
	 * Parses an ISO 8601 date time, for example 2024-01-05T10:00:00.
	 */
	@Override
	public Date resolveEndDate(String endDateString) {
		try {
			// A value without a time zone is read in the JVM default zone. A malformed string is
			// rethrown as WFEngineException with the input text.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(endDateString).toGregorianCalendar().getTime();
		} catch (DatatypeConfigurationException | IllegalArgumentException e) {
			throw new WFEngineException("couldn't resolve end date: " + endDateString, e);
		}
	}
}
