/*
 * Declares a command-context close listener that carries a list of event-log handlers, which
 * callers can read, replace wholesale with setEventHandlers, or extend one at a time with
 * addEventHandler.
 */
package kd.bos.workflow.engine.impl.event.logger;

import java.util.List;

import kd.bos.workflow.engine.impl.event.logger.handler.EventLoggerEventHandler;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public interface EventFlusher extends CommandContextCloseListener {

    public List<EventLoggerEventHandler> getEventHandlers();
    
    public void setEventHandlers(List<EventLoggerEventHandler> eventHandlers);
    
    public void addEventHandler(EventLoggerEventHandler eventHandler);
}
