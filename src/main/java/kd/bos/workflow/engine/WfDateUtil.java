/*
 * Each range starts at midnight of a computed day. Its end is found by adding a calendar span to
 * that start and stepping back one millisecond.
 */
package kd.bos.workflow.engine;

import java.util.Calendar;
import java.util.Date;

/**
 * Time spans used by the task filters: today, yesterday, this week (from Monday), this month and
 * this quarter, each from its first millisecond to its last.
 */
public class WfDateUtil {

    private WfDateUtil() {
    }

    public static WfDateRange getCurrentdayRange() {
        Calendar start = startOfDay(0);
        return new WfDateRange(start.getTime(), endOf(start, Calendar.DAY_OF_MONTH, 1));
    }

    public static WfDateRange getYesterdayRange() {
        Calendar start = startOfDay(-1);
        return new WfDateRange(start.getTime(), endOf(start, Calendar.DAY_OF_MONTH, 1));
    }

    public static WfDateRange getWeekdayRange() {
        Calendar start = startOfDay(0);
        int dayOfWeek = start.get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Monday as 2. A Wednesday (4) moves 2 - 4 = -2 days, and
        // a Sunday moves back 6 days, so the week runs Monday to Sunday.
        start.add(Calendar.DAY_OF_MONTH, dayOfWeek == Calendar.SUNDAY ? -6 : Calendar.MONDAY - dayOfWeek);
        return new WfDateRange(start.getTime(), endOf(start, Calendar.DAY_OF_MONTH, 7));
    }

    public static WfDateRange getThisMonth() {
        Calendar start = startOfDay(0);
        start.set(Calendar.DAY_OF_MONTH, 1);
        return new WfDateRange(start.getTime(), endOf(start, Calendar.MONTH, 1));
    }

    public static WfDateRange getThisQuarter() {
        Calendar start = startOfDay(0);
        // Day 1 is set before the month changes, because setting April on the 31st of May would
        // roll over to May 1.
        start.set(Calendar.DAY_OF_MONTH, 1);
        // Months are 0-based: August (7) gives 7 / 3 * 3 = 6, which is July, the start of the
        // third quarter.
        start.set(Calendar.MONTH, start.get(Calendar.MONTH) / 3 * 3);
        return new WfDateRange(start.getTime(), endOf(start, Calendar.MONTH, 3));
    }

    private static Calendar startOfDay(int dayOffset) {
        Calendar c = Calendar.getInstance();
        c.setTime(WfUtils.now());
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** The last millisecond before start plus amount of field. */
    private static Date endOf(Calendar start, int field, int amount) {
        Calendar end = (Calendar) start.clone();
        end.add(field, amount);
        // For today this gives 23:59:59.999, so the range keeps its last instant and ends before
        // the next midnight.
        end.add(Calendar.MILLISECOND, -1);
        return end.getTime();
    }
}
