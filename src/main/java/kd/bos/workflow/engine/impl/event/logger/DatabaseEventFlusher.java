/*
 * Runs as a command-context close listener. Just before the context closes, it asks each collected
 * log handler for one entry and inserts it through the event log manager. Handlers are appended
 * during the command, one per logged event. The remaining close callbacks do nothing.
 */
package kd.bos.workflow.engine.impl.event.logger;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.event.logger.handler.EventLoggerEventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;

/**
 * 在命令上下文关闭前（会话刷新前）把收集到的事件写成事件日志；单条失败只记日志。
 */
public class DatabaseEventFlusher implements EventFlusher {

	private static final Log logger = LogFactory.getLog(DatabaseEventFlusher.class);

	protected List<EventLoggerEventHandler> eventHandlers = new ArrayList<EventLoggerEventHandler>();

	@Override
	public void closing(CommandContext commandContext) {
		// A command that ended with an exception writes none of its collected entries.
		if (commandContext.getException() != null) {
			return; // Not interested in events about exceptions
		}
		EventLogEntryEntityManager eventLogEntryEntityManager = commandContext.getEventLogEntryEntityManager();
		for (EventLoggerEventHandler eventHandler : eventHandlers) {
			// Each handler is isolated: an exception while building or inserting one entry is
			// logged as a warning, and the loop moves on to the next handler.
			try {
				EventLogEntryEntity eventLogEntry = eventHandler.generateEventLogEntry(commandContext);
				// A handler that returns null produces no row.
				if (eventLogEntry != null) {
					eventLogEntryEntityManager.insert(eventLogEntry, false);
				}
			} catch (Exception e) {
				logger.warn("Could not create event log", e);
			}
		}
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
	}

	@Override
	public void closed(CommandContext commandContext) {
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
	}

	@Override
	public List<EventLoggerEventHandler> getEventHandlers() {
		return eventHandlers;
	}

	@Override
	public void setEventHandlers(List<EventLoggerEventHandler> eventHandlers) {
		// This keeps the given list itself, so later addEventHandler calls append to the caller's
		// list.
		this.eventHandlers = eventHandlers;
	}

	@Override
	public void addEventHandler(EventLoggerEventHandler eventHandler) {
		eventHandlers.add(eventHandler);
	}

}
