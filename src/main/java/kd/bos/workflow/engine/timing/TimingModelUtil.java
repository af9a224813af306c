/*
 * Drives timed waits for an execution. execute loads the element's timing model through the
 * processor and dispatches on its type. The processor runs at once for delays, for events, and for
 * timings with no condition or a true one; otherwise a timer job is scheduled. asyncExecuteByTime
 * skips creating a job when an async-timing job already exists for the execution's current
 * activity, and getExpiredTime computes due dates from a duration and a calendar unit.
 */
package kd.bos.workflow.engine.timing;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class TimingModelUtil {

    private static final Log log = LogFactory.getLog(TimingModelUtil.class);

    public static void execute(ITimingProcessor processor, CommandContext commandContext, ExecutionEntity execution,
        String elementId) {
        TimingModel model =
            processor.getTimingModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), elementId);
        if (model == null) {
            log.warn("TimingModel is null, execute failed!");
            return;
        }

        // Types other than "delay", "timing" and "event" fall to the default branch and do
        // nothing.
        String type = model.getType();

        switch (type) {
            case "delay":
            case "timing":
                executeByTime(processor, commandContext, execution, model);
                break;
            case "event":
                executeByEvent(processor, commandContext, execution, model);
                break;
            default:
                break;
        }
    }

    private static void executeByTime(ITimingProcessor processor, CommandContext commandContext,
        ExecutionEntity execution, TimingModel model) {
        // A delay always runs immediately, even when a condition is set; only "timing" models
        // evaluate their condition.
        if (model.getCondition() == null || "delay".equals(model.getType())) {
            log.debug("no condition, begin execute...");
            processor.execute(model, execution);
            return;
        }
        // The key combines the current activity id with the timingWait rule type and is passed to
        // the condition check together with the execution.
        String key = ConditionUtil.getConInstKey(execution.getCurrentActivityId(),
            ConditionalRuleType.timingWait.name());
        boolean result = ConditionUtil.hasTrueCondition(model.getCondition(), execution, key);
        if (result) {
            log.debug("condition is true, begin execute...");
            processor.execute(model, execution);
        } else {
            log.debug("continue waiting...");
            // A false condition does not run the processor; instead, the wait continues through a
            // timer job tagged with the processor's type.
            asyncExecuteByTime(model, processor.getType(), commandContext, execution);
        }
    }

    private static void executeByEvent(ITimingProcessor processor, CommandContext commandContext,
        ExecutionEntity execution, TimingModel model) {
        log.debug("execute by event...");
        processor.execute(model, execution);
    }

    public static void asyncExecuteByTime(TimingModel model, String timingType, CommandContext commandContext,
        ExecutionEntity execution) {
        // Looks for an async-timing job for this execution and its current activity. When one
        // exists, no second job is inserted, so repeated false checks do not stack jobs.
        QFilter[] filters = {new QFilter("jobHandlerType", "=", "async-timing"),
            new QFilter("executionId", "=", execution.getId()),
            new QFilter("elementId", "=", execution.getCurrentActivityId())};
        List<TimerJobEntity> timerJobs = commandContext.getTimerJobEntityManager().findByQueryFilters(filters);

        if (timerJobs != null && !timerJobs.isEmpty()) {
            log.debug(String.format("exist timer job[%s]", timerJobs != null ? timerJobs.get(0).getId() : ""));
        } else {
            // The due date is now plus the model's duration in its unit, e.g. "30" with
            // Calendar.MINUTE gives a job due 30 minutes from now.
            Date dueDate = getExpiredTime(model.getDuration(), model.getCalendarUnit());
            TimerJobEntity timerJob =
                commandContext.getJobManager().createTimingModelTimerJob(timingType, execution, dueDate);
            commandContext.getTimerJobEntityManager().insert(timerJob);
            log.debug(String.format("timejobid:%s", timerJob.getId()));
        }
    }

    /**
     * Only plain digit strings are parsed. Input such as "1.5" or "-2" logs a warning and adds
     * zero, so the result is the current time. A digit string beyond int range, such as
     * "3000000000", passes the pattern but makes Integer.parseInt throw NumberFormatException.
     */
    public static Date getExpiredTime(String duration, int unit) {
        int result = 0;
        if (duration.matches("^\\d+$")) {
            result = Integer.parseInt(duration);
        } else {
            log.warn(String.format("the duration: %s is not a valid number!", duration));
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(WfUtils.now());
        // unit is a java.util.Calendar field constant such as Calendar.DAY_OF_MONTH, applied to
        // WfUtils.now().
        calendar.add(unit, result);
        return calendar.getTime();
    }

    public static Date getExpiredTime(TimingModel model) {
        return getExpiredTime(model.getDuration(), model.getCalendarUnit());
    }
}
