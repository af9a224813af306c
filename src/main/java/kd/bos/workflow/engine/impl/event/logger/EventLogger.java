/*
 * Listens to engine events and looks up a handler class for each event type. For a mapped type, it
 * builds a fresh handler bound to that event, the clock's current time and one shared
 * ObjectMapper. Handlers are gathered per command in a flusher, which is stored as a
 * command-context attribute and registered as that context's close listener. The entries are
 * therefore written when the command context closes. Events whose type has no registered class are
 * ignored.
 */
package kd.bos.workflow.engine.impl.event.logger;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityCompensatedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityCompletedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityErrorReceivedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityMessageEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivitySignaledEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ActivityStartedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.AsyncMessageEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.BusinessExecuteEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.EventLoggerEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ProcessInstanceEndedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.ProcessInstanceStartedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.SequenceFlowTakenEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.TaskCompletedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.TaskCreatedEventHandler;
import kd.bos.workflow.engine.impl.event.logger.handler.TaskTransferEventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.runtime.Clock;

/**
 * 事件日志监听：按事件类型找日志处理器，收进本命令的事件刷新器；命令上下文关闭时写成事件日志。
 */
public class EventLogger implements ActivitiEventListener {

	private static final Log logger = LogFactory.getLog(EventLogger.class);

	/**
	 * This attribute key makes the flusher unique per command context; every logged event of one
	 * command lands in the same flusher.
	 */
	private static final String EVENT_FLUSHER_KEY = "eventFlusher";

	protected Clock clock;
	protected ObjectMapper objectMapper;

	/**
	 * Maps each event type to the handler class that is instantiated for every such event. Calling
	 * addEventHandler again for the same type replaces the earlier class.
	 */
	protected Map<ActivitiEventType, Class<? extends EventLoggerEventHandler>> eventHandlers = new HashMap<ActivitiEventType, Class<? extends EventLoggerEventHandler>>();

	public EventLogger(Clock clock) {
		this.clock = clock;
		this.objectMapper = new ObjectMapper();

		addEventHandler(ActivitiEventType.ACTIVITY_COMPENSATE, ActivityCompensatedEventHandler.class);
		addEventHandler(ActivitiEventType.ACTIVITY_COMPLETED, ActivityCompletedEventHandler.class);
		addEventHandler(ActivitiEventType.ACTIVITY_ERROR_RECEIVED, ActivityErrorReceivedEventHandler.class);
		addEventHandler(ActivitiEventType.ACTIVITY_MESSAGE_RECEIVED, ActivityMessageEventHandler.class);
		addEventHandler(ActivitiEventType.ACTIVITY_SIGNALED, ActivitySignaledEventHandler.class);
		addEventHandler(ActivitiEventType.ACTIVITY_STARTED, ActivityStartedEventHandler.class);
		addEventHandler(ActivitiEventType.PROCESS_STARTED, ProcessInstanceStartedEventHandler.class);
		addEventHandler(ActivitiEventType.PROCESS_COMPLETED, ProcessInstanceEndedEventHandler.class);
		addEventHandler(ActivitiEventType.SEQUENCEFLOW_TAKEN, SequenceFlowTakenEventHandler.class);
		addEventHandler(ActivitiEventType.TASK_CREATED, TaskCreatedEventHandler.class);
		addEventHandler(ActivitiEventType.TASK_COMPLETED, TaskCompletedEventHandler.class);
		addEventHandler(ActivitiEventType.TASK_TRANSFER, TaskTransferEventHandler.class);
		// Success and failure of a business execution are both logged by the same handler class.
		addEventHandler(ActivitiEventType.BUSINESS_EXECUTE_SUCCESS, BusinessExecuteEventHandler.class);
		addEventHandler(ActivitiEventType.BUSINESS_EXECUTE_FAIL, BusinessExecuteEventHandler.class);
		// Every event type whose name starts with JOB_ is logged by the async message handler,
		// except JOB_FINISH_DOTESTINGPLAN, which gets no entry.
		for (ActivitiEventType type : ActivitiEventType.values()) {
			if (type.name().startsWith("JOB_") && type != ActivitiEventType.JOB_FINISH_DOTESTINGPLAN) {
				addEventHandler(type, AsyncMessageEventHandler.class);
			}
		}
	}

	@Override
	public void onEvent(ActivitiEvent event) {
		EventLoggerEventHandler eventHandler = getEventHandler(event);
		if (eventHandler != null) {
			// 本命令第一条事件时建刷新器，并在上下文关闭时通知日志监听
			CommandContext commandContext = Context.getCommandContext();
			// The flusher is looked up by key so that later events of the same command reuse the
			// flusher and its single close-listener registration.
			EventFlusher eventFlusher = (EventFlusher) commandContext.getAttribute(EVENT_FLUSHER_KEY);

			if (eventFlusher == null) {
				// The new flusher is stored before the next event arrives; without the attribute,
				// each event would create and register its own flusher.
				eventFlusher = createEventFlusher();
				commandContext.addAttribute(EVENT_FLUSHER_KEY, eventFlusher);
				commandContext.addCloseListener(eventFlusher);
			}
			eventFlusher.addEventHandler(eventHandler);
		}
	}

	/**
	 * This overridable factory supplies the flusher for each command; the default one inserts
	 * entries through the event log entity manager.
	 */
	protected EventFlusher createEventFlusher() {
		return new DatabaseEventFlusher();
	}

	protected EventLoggerEventHandler getEventHandler(ActivitiEvent event) {
		Class<? extends EventLoggerEventHandler> eventHandlerClass = eventHandlers.get(event.getType());
		if (eventHandlerClass != null) {
			return instantiateEventHandler(event, eventHandlerClass);
		}
		return null;
	}

	/**
	 * Uses the class's no-argument constructor, so every registered class needs one. A new
	 * instance per event keeps each event and timestamp separate. If instantiation fails, only a
	 * warning is logged and null is returned, which onEvent treats like an unmapped type.
	 */
	protected EventLoggerEventHandler instantiateEventHandler(ActivitiEvent event, Class<? extends EventLoggerEventHandler> eventHandlerClass) {
		try {
			EventLoggerEventHandler eventHandler = eventHandlerClass.newInstance();
			// The timestamp is taken when the event is received, not when the entry is written at
			// context close.
			eventHandler.setTimeStamp(clock.getCurrentTime());
			eventHandler.setEvent(event);
			eventHandler.setObjectMapper(objectMapper);
			return eventHandler;
		} catch (Exception e) {
			logger.warn("Could not instantiate " + eventHandlerClass + ", this is most likely a programmatic error");
		}
		return null;
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}

	public void addEventHandler(ActivitiEventType eventType, Class<? extends EventLoggerEventHandler> eventHandlerClass) {
		eventHandlers.put(eventType, eventHandlerClass);
	}

}
