/*
 * Builds a JSON payload for a named event from a process-related entity plus extra values. When
 * the event exists and the payload is not empty, it creates and inserts one event dispatch job. A
 * close listener then sends the job directly over MQ, so sending waits until the command context
 * closes. Each constructor sets eventNumber and json, which execute reads.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.AbstractJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 触发事件并生成事件分发任务
 */
public class EventTriggerCmd extends GetEventTriggerCmd {

	public EventTriggerCmd(String eventNumber, String json) {
		super(eventNumber, json);
	}

	/**
	 * json is assigned only for a non-empty map; otherwise this constructor leaves it untouched.
	 */
	public EventTriggerCmd(String eventNumber, Map<String, Object>  map) {
		this.eventNumber = eventNumber;
		if (map != null && !map.isEmpty())
			this.json = SerializationUtils.toJsonString(map);
	}
	
	
	/**
	 * Copies job fields including currentNodeId and exceptionMessage, which the other entity
	 * constructors do not add.
	 */
	public EventTriggerCmd(String eventNumber, AbstractJobEntity executionEntity, Map<String, Object>  map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("enNumber", executionEntity.getEntityNumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			jsonMap.put("currentNodeId", executionEntity.getElementId());
			jsonMap.put("exceptionMessage", executionEntity.getExceptionMessage());
		}
		if (map != null && !map.isEmpty()) {
			// Caller map entries are added last, so they replace copied fields with the same key.
			// For example, a businKey of X in the map wins over the job's business key.
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		// With a null entity and an empty map, json is left unassigned.
		if (!jsonMap.isEmpty())
			this.json = SerializationUtils.toJsonString(jsonMap);
	}

	/**
	 * Unlike the job constructor, this adds billNo and leaves out currentNodeId and
	 * exceptionMessage.
	 */
	public EventTriggerCmd(String eventNumber, ExecutionEntity executionEntity, Map<String, Object>  map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("enNumber", executionEntity.getEntityNumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			jsonMap.put("billNo", executionEntity.getBillNo());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty())
			this.json = SerializationUtils.toJsonString(jsonMap);
	}
	
	
	/**
	 * Uses the same keys as the execution constructor, but the entity number comes from
	 * getEntitynumber.
	 */
	public EventTriggerCmd(String eventNumber, HistoricProcessInstanceEntity executionEntity, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntity != null) {
			jsonMap.put("processdefinitionId", executionEntity.getProcessDefinitionId());
			jsonMap.put("enNumber", executionEntity.getEntitynumber());
			jsonMap.put("businKey", executionEntity.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntity.getProcessInstanceId());
			jsonMap.put("billNo", executionEntity.getBillNo());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty())
			this.json = SerializationUtils.toJsonString(jsonMap);
	}
	
	/**
	 * Copies only four fields; no billNo is added.
	 */
	public EventTriggerCmd(String eventNumber, DelegateExecution executionEntityImpl, Map<String, Object> map) {
		Map<String, Object> jsonMap = new HashMap<>(8);
		if (executionEntityImpl != null) {
			jsonMap.put("processdefinitionId", executionEntityImpl.getProcessDefinitionId());
			jsonMap.put("businKey", executionEntityImpl.getBusinessKey());
			jsonMap.put("processInstanceId", executionEntityImpl.getProcessInstanceId());
			jsonMap.put("enNumber", executionEntityImpl.getEntityNumber());
		}
		if (map != null && !map.isEmpty()) {
			jsonMap.putAll(map);
		}
		this.eventNumber = eventNumber;
		if (!jsonMap.isEmpty())
			this.json = SerializationUtils.toJsonString(jsonMap);
	}

	@Override
	public EvtJobEntity execute(CommandContext commandContext) {
		// When existEvent returns null or json is empty, no job is created and null is returned.
		Map<String, String> eventParams = existEvent(eventNumber);
		if (eventParams != null && !WfUtils.isEmpty(json)) {
			EvtJobManager jobManager = commandContext.getEvtJobManager();
			// This list is captured by the close listener below, which passes it to
			// EvtJobUtil.sendMqDirect.
			List<EvtJobEntity> jobs = new ArrayList<>();
			Map<String, Object> params = new HashMap<>();
			// The event id comes from the looked-up event parameters, and the payload type is
			// always the JSON type constant.
			params.put(EventConstants.EVENT_PARAMS_ID, eventParams.get("id"));
			params.put(EventConstants.EVENT_TYPE, EventConstants.EVENT_TYPE_JSON);
			params.put(EventConstants.EVENT_PARAMS_EVENTNUMBER, eventNumber);
			params.put(EventConstants.EVENT_PARAMS_JSON, this.json);
			EvtJobEntity job = jobManager.createEventDispatchJob(params, null);
			jobs.add(job);
			commandContext.getEvtJobEntityManager().insert(job);
			//事务提交的时候发送消息
        	commandContext.addCloseListener(new DefaultCommandContextCloseListener("EventTriggerCmd") {
        		@Override
        		public void closed(CommandContext commandContext) {
        			EvtJobUtil.sendMqDirect(jobs);
        		}
        	});
			return job;
		}
		return null;
	}
}
