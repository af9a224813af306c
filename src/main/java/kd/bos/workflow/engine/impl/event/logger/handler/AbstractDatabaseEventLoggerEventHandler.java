/*
 * Base class for handlers that turn one engine event into one event log entry. EventLogger fills
 * the event, timestamp and ObjectMapper through the setters before the flusher asks for the entry.
 * Subclasses build their entry through the createEventLogEntry overloads. These overloads fill the
 * ids, type, time, user and trace number and store the data map as JSON.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

/**
 * 事件日志处理器基类：持有事件、时间戳，并按事件生成一条事件日志实体，数据以 JSON 保存。
 */
public abstract class AbstractDatabaseEventLoggerEventHandler implements EventLoggerEventHandler {

	protected static Log logger = LogFactory.getLog(AbstractDatabaseEventLoggerEventHandler.class);

	protected ActivitiEvent event;
	protected Date timeStamp;
	protected ObjectMapper objectMapper;

	public AbstractDatabaseEventLoggerEventHandler() {
	}

	protected EventLogEntryEntity createEventLogEntry(Map<String, Object> data) {
		// For events not tied to a process: all ids and the business key stay null.
		return createEventLogEntry(null, null, null, null, null, data);
	}

	protected EventLogEntryEntity createEventLogEntry(Long processDefinitionId, Long processInstanceId,
			Long executionId, Long taskId, String businessKey, Map<String, Object> data) {
		// The entry type is the event type's name, so the event must have been set before this
		// call.
		return createEventLogEntry(event.getType().name(), processDefinitionId, processInstanceId, executionId, taskId, businessKey, data);
	}

	/**
	 * 建一条事件日志：流程、执行、任务、业务主键、时间、当前用户、追踪号，data 转为 JSON。
	 */
	protected EventLogEntryEntity createEventLogEntry(String type, Long processDefinitionId, Long processInstanceId,
			Long executionId, Long taskId, String businessKey, Map<String, Object> data) {
		EventLogEntryEntity eventLogEntry = Context.getCommandContext().getEventLogEntryEntityManager().create();
		eventLogEntry.setProcessDefinitionId(processDefinitionId);
		eventLogEntry.setProcessInstanceId(processInstanceId);
		eventLogEntry.setExecutionId(executionId);
		eventLogEntry.setTaskId(taskId);
		eventLogEntry.setBusinessKey(businessKey);
		eventLogEntry.setType(type);
		eventLogEntry.setTimeStamp(timeStamp);
		// The timestamp, and below it the user id, are also written into the data map itself, so
		// data must be a non-null mutable map and it appears changed after this call.
		putInMapIfNotNull(data, "timeStamp", timeStamp);

		RequestContext requestContext = RequestContext.get();
		// Without a request context the entry has no user id or trace number.
		if (requestContext != null) {
			eventLogEntry.setUserId(requestContext.getCurrUserId());
			putInMapIfNotNull(data, "userId", requestContext.getCurrUserId());
			eventLogEntry.setTraceNo(requestContext.getTraceId());
		}

		// A serialization failure is only logged; the entry is still returned, and the flusher
		// inserts it without data.
		try {
			eventLogEntry.setData(objectMapper.writeValueAsString(data));
		} catch (Exception e) {
			logger.warn("Could not serialize event data. Data will not be written to the database", e);
		}
		return eventLogEntry;
	}

	@Override
	public void setEvent(ActivitiEvent event) {
		this.event = event;
	}

	@Override
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * Null values are kept out of the map, so the JSON omits the key rather than writing null.
	 */
	public void putInMapIfNotNull(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

}
