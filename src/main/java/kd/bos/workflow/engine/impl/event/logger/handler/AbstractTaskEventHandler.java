/*
 * Shared base for task event handlers. It collects a task's common fields into a new mutable map,
 * which a subclass can extend and then pass to createEventLogEntry.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 任务事件日志处理器基类：收集任务的公共字段。
 */
public abstract class AbstractTaskEventHandler extends AbstractDatabaseEventLoggerEventHandler {

	/**
	 * Any null field is left out. Name and description are stored through their locale value,
	 * assignee and owner as user ids. The map is a fresh HashMap, so the timestamp and user id
	 * added later by createEventLogEntry can be put into it.
	 */
	protected Map<String, Object> handleCommonTaskFields(TaskEntity task) {
		Map<String, Object> data = new HashMap<String, Object>();
		putInMapIfNotNull(data, "id", task.getId());
		putInMapIfNotNull(data, "name", task.getName() == null ? null : task.getName().getLocaleValue());
		putInMapIfNotNull(data, "taskDefinitionKey", task.getTaskDefinitionKey());
		putInMapIfNotNull(data, "description", task.getDescription() == null ? null : task.getDescription().getLocaleValue());
		putInMapIfNotNull(data, "assignee", task.getAssigneeId());
		putInMapIfNotNull(data, "owner", task.getOwnerId());
		putInMapIfNotNull(data, "category", task.getCategory());
		putInMapIfNotNull(data, "createTime", task.getCreateDate());
		putInMapIfNotNull(data, "priority", task.getPriority());
		putInMapIfNotNull(data, "processDefinitionId", task.getProcessDefinitionId());
		putInMapIfNotNull(data, "processInstanceId", task.getProcessInstanceId());
		putInMapIfNotNull(data, "executionId", task.getExecutionId());
		return data;
	}

}
