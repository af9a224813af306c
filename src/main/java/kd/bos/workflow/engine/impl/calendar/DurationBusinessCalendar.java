/*
 * Resolves a due date by handing the duration expression and the inherited clock reader to a
 * DurationHelper and returning its computed date.
 */
package kd.bos.workflow.engine.impl.calendar;

import java.util.Date;

import kd.bos.workflow.engine.runtime.ClockReader;
import kd.bos.workflow.exception.WFEngineException;

public class DurationBusinessCalendar extends BusinessCalendarImpl {

    public static String NAME = "duration";

    
    

    public DurationBusinessCalendar(ClockReader clockReader) {
		super(clockReader);
	}



	@Override
	public Date resolveDuedate(String duedate, int maxIterations,String startDate) {

    	try {
	    	DurationHelper dh = new DurationHelper(duedate,clockReader);
	    	return dh.getDateAfter();
    	}catch (Exception e) {
    		// Any failure, including an unparsable expression, reaches the caller as a
    		// WFEngineException that keeps the original cause.
    		throw new WFEngineException("couldn't resolve duedate: " + e.getMessage(), e);
		}
    }

}
