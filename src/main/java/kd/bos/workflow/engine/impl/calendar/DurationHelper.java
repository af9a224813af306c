/*
 * Parses the expression once, in the constructor, into a start, an optional end, a period and
 * repeat settings. getDateAfter then reads the clock and derives the next date from those fields.
 * A repetition steps from start by the period until it passes the current time. A non-repeating
 * expression returns the end if one was given, or else start plus period. Each step is added to a
 * cloned Calendar, so the stored start is never changed.
 */
package kd.bos.workflow.engine.impl.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import kd.bos.workflow.engine.runtime.ClockReader;

/**
 * Reads an ISO 8601 time expression and gives the next date it names: a duration ("PT10M"), a
 * start and a duration or end ("2024-01-05T10:00:00/PT1H"), or a repetition of these ("R3/PT10M").
 */
public class DurationHelper {

	/**
	 * Parallel to DURATION_FIELDS: index i in each array names the same unit, from year at 0 to
	 * second at 5.
	 */
	private static final int[] CALENDAR_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
	private static final DatatypeConstants.Field[] DURATION_FIELDS = { DatatypeConstants.YEARS,
			DatatypeConstants.MONTHS, DatatypeConstants.DAYS, DatatypeConstants.HOURS, DatatypeConstants.MINUTES,
			DatatypeConstants.SECONDS };

	private Calendar start;
	private Calendar end;
	private Duration period;
	/**
	 * Set by a leading "R" part. repeatWithNoBounds marks a bare "R", and times holds n from "Rn".
	 */
	private boolean isRepeat;
	private boolean repeatWithNoBounds;
	private int times;

	/**
	 * Used both to fill a missing start at construction and as the reference time on each
	 * getDateAfter call.
	 */
	private final ClockReader clockReader;
	private final DatatypeFactory datatypeFactory;

	public DurationHelper(String expressionS, ClockReader clockReader) throws Exception {
		this.clockReader = clockReader;
		this.datatypeFactory = DatatypeFactory.newInstance();
		// Up to three slash-separated parts are allowed; a fourth is rejected here.
		List<String> expression = Arrays.asList(expressionS.split("/"));
		if (expression.size() > 3 || expression.isEmpty()) {
			throw new IllegalArgumentException("Cannot parse duration: " + expressionS);
		}
		// Example: "R3/PT10M" sets times to 3 and leaves ["PT10M"] for the parsing below. A
		// non-numeric count such as "Rx" makes parseInt throw NumberFormatException.
		if (expression.get(0).startsWith("R")) {
			isRepeat = true;
			// "R" alone repeats without bound.
			repeatWithNoBounds = "R".equals(expression.get(0));
			// A bare "R" gives Integer.MAX_VALUE - 1, so the bound times + 1 used later reaches
			// Integer.MAX_VALUE without overflowing.
			times = expression.get(0).length() == 1 ? Integer.MAX_VALUE - 1 : Integer.parseInt(expression.get(0).substring(1));
			expression = expression.subList(1, expression.size());
		}
		// Duration-first form: the optional second part is an end date. start stays null here and
		// is filled from the clock below.
		if (isDuration(expression.get(0))) {
			period = datatypeFactory.newDuration(expression.get(0));
			end = expression.size() == 1 ? null : parseDate(expression.get(1));
		} else {
			// Start-first form. A date with no second part makes get(1) throw
			// IndexOutOfBoundsException.
			start = parseDate(expression.get(0));
			if (isDuration(expression.get(1))) {
				period = datatypeFactory.newDuration(expression.get(1));
			} else {
				end = parseDate(expression.get(1));
				// With a start and an end, the period is their gap in milliseconds. For example,
				// 10:00 to 11:00 gives 3600000 ms, i.e. one hour.
				period = datatypeFactory.newDuration(end.getTimeInMillis() - start.getTimeInMillis());
			}
		}
		// The start is taken from the clock when the helper is built, not when getDateAfter is
		// called. For example, "PT10M" built at 10:00 yields 10:10 on every later call.
		if (start == null) {
			start = clockReader.getCurrentCalendar();
		}
	}

	public Date getDateAfter() {
		Calendar date = getCalendarAfter(clockReader.getCurrentCalendar());
		return date == null ? null : date.getTime();
	}

	/**
	 * Repetition is tested first. A non-repeating expression with an end returns that end and
	 * ignores the period.
	 */
	private Calendar getCalendarAfter(Calendar time) {
		if (isRepeat) {
			return getDateAfterRepeat(time);
		}
		if (end != null) {
			return end;
		}
		return add(start, period);
	}

	/**
	 * The first repetition after date, or date itself when all repetitions lie before it.
	 */
	private Calendar getDateAfterRepeat(Calendar date) {
		// Cloned so the stepping below never moves the stored start.
		Calendar current = (Calendar) start.clone();
		if (repeatWithNoBounds) {
			// Steps until the time is after date. It stops early if adding the period does not
			// move forward, as with a zero or negative duration, which would otherwise loop
			// without end.
			while (!current.after(date)) {
				Calendar newTime = add(current, period);
				if (!newTime.after(current)) {
					break;
				}
				current = newTime;
			}
		} else {
			// At most times + 1 additions. With "R3/2024-01-05T10:00:00/PT10M" and a reference
			// time of 10:25, the steps go 10:10, 10:20, 10:30 and stop there. With 11:00, four
			// steps end at 10:40.
			for (int i = 0; i < times + 1 && !current.after(date); i++) {
				current = add(current, period);
			}
		}
		// In the 11:00 case, 10:40 is before the reference time, so the reference time itself is
		// returned. A repetition equal to it is returned as is.
		return current.before(date) ? date : current;
	}

	/**
	 * Adds the duration field by field, smallest first, so a daylight saving change is counted right.
	 */
	private Calendar add(Calendar date, Duration duration) {
		Calendar calendar = (Calendar) date.clone();
		// Walks from index 5 (seconds) down to 0 (years). For example, "P1DT2H" adds 2 hours first
		// and then 1 day.
		for (int i = CALENDAR_FIELDS.length - 1; i >= 0; i--) {
			Number value = duration.getField(DURATION_FIELDS[i]);
			if (value != null) {
				// getField returns null for fields not written in the duration. The sign is
				// applied to each field, so "-PT1H30M" adds -30 minutes and -1 hour. intValue
				// drops fractions, so "PT1.5S" adds 1 second.
				calendar.add(CALENDAR_FIELDS[i], value.intValue() * duration.getSign());
			}
		}
		return calendar;
	}

	private Calendar parseDate(String date) throws Exception {
		try {
			// The ISO form is tried first. Only its IllegalArgumentException leads to the
			// fallback.
			return datatypeFactory.newXMLGregorianCalendar(date).toGregorianCalendar();
		} catch (IllegalArgumentException e) {
			// A java.util.Date written as text, for example "Fri Jan 05 10:00:00 CST 2024".
			Calendar calendar = new GregorianCalendar();
			// Locale.ENGLISH lets day and month names parse whatever the default locale is. Text
			// matching neither form throws ParseException, which the constructor passes on.
			DateFormat format = new SimpleDateFormat("EEE MMM dd kk:mm:ss z yyyy", Locale.ENGLISH);
			calendar.setTime(format.parse(date));
			return calendar;
		}
	}

	private boolean isDuration(String time) {
		// Only a leading "P" decides. Any "R" part has already been removed before this is called.
		return time.startsWith("P");
	}
}
