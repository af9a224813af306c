/*
 * Contract for one handler per event: the event, timestamp and object mapper are supplied through
 * setters, and generateEventLogEntry then produces the entry.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public interface EventLoggerEventHandler {
    
    /**
     * Generates the {@link EventLogEntryEntity} for the current event.
     */
    EventLogEntryEntity generateEventLogEntry(CommandContext commandContext);

    /**
     * The handlers shown read this event inside generateEventLogEntry, so it must be set before
     * that call.
     */
    void setEvent(ActivitiEvent event);

    void setTimeStamp(Date timeStamp);

    void setObjectMapper(ObjectMapper objectMapper);
}
