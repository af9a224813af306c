package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import kd.bos.workflow.bpmn.model.TimerEventDefinition;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.AsyncTriggerJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * A timer boundary event: schedules a timer job for its execution, due at the date of the
 * definition, or after its duration (ISO 8601, such as PT2H) or the first interval of its cycle
 * (R/PT2H). When due, the job triggers the execution (as an async trigger job), which fires the
 * boundary event.
 */
public class BoundaryTimerEventActivityBehavior extends BoundaryEventActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected TimerEventDefinition timerEventDefinition;

	public BoundaryTimerEventActivityBehavior(TimerEventDefinition timerEventDefinition, boolean interrupting) {
		super(interrupting);
		this.timerEventDefinition = timerEventDefinition;
	}

	@Override
	public void execute(DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		// The engine clock is used instead of the system time, so a clock that is set or moved
		// also moves the due date.
		Date dueDate = resolveDueDate(commandContext.getProcessEngineConfiguration().getClock().getCurrentTime());
		TimerJobEntity timerJob = commandContext.getJobManager().createTimingModelTimerJob("boundaryTimer", (ExecutionEntity) execution, dueDate);
		// When the job is due, this handler triggers the execution, which fires the boundary
		// event.
		timerJob.setJobHandlerType(AsyncTriggerJobHandler.TYPE);
		commandContext.getTimerJobEntityManager().insert(timerJob);
	}

	protected Date resolveDueDate(Date now) {
		// A date takes precedence over a duration and a cycle. It is parsed as "yyyy-MM-dd
		// HH:mm:ss" in the JVM's default time zone, and any other form throws.
		if (WfUtils.isNotEmpty(timerEventDefinition.getTimeDate())) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timerEventDefinition.getTimeDate());
			} catch (ParseException e) {
				throw new WFEngineException("invalid timer date: " + timerEventDefinition.getTimeDate(), e);
			}
		}
		String duration = timerEventDefinition.getTimeDuration();
		// Only the part after the last '/' is kept, so "R3/PT10M" gives "PT10M". Only the first
		// interval is scheduled and the repeat count is not used.
		if (WfUtils.isEmpty(duration) && WfUtils.isNotEmpty(timerEventDefinition.getTimeCycle())) {
			String cycle = timerEventDefinition.getTimeCycle();
			duration = cycle.substring(cycle.lastIndexOf('/') + 1);
		}
		if (WfUtils.isEmpty(duration)) {
			throw new WFEngineException("timer event definition has no date, duration or cycle");
		}
		// Duration.parse takes days, hours, minutes and seconds. For example, PT2H adds 7,200,000
		// ms, while "P1M" (months) throws DateTimeParseException.
		return new Date(now.getTime() + Duration.parse(duration).toMillis());
	}
}
