package kd.bos.workflow.engine.impl.cmd.startup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

/**
 * 比较单据当前数据与进入节点时记下的敏感字段值（根流程实例变量"业务主键+节点id小写+sensitivefieldinfo"），
 * 给出变更了的敏感字段。节点取任务的节点；未给任务时取单据上当前停在配置了敏感字段的用户任务上的执行实例。
 * 没有可比较的记录时返回 null。
 */
public class GetSensitiveFieldChangeCmd implements Command<SensitiveFieldInfo>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(GetSensitiveFieldChangeCmd.class);

	private static final String RECORD_SUFFIX = "sensitivefieldinfo";
	private static final String ENTRY_EMPTY_ROW = "seq_-1";

	protected String entityNumber;
	protected String operationKey;
	protected DynamicObject dataEntity;
	protected String nodeType;
	protected Long taskId;

	public GetSensitiveFieldChangeCmd(String entityNumber, String operationKey, DynamicObject dataEntity, String nodeType, Long taskId) {
		this.entityNumber = entityNumber;
		this.operationKey = operationKey;
		this.dataEntity = dataEntity;
		this.nodeType = nodeType;
		this.taskId = taskId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public SensitiveFieldInfo execute(CommandContext commandContext) {
		if (dataEntity == null || dataEntity.getPkValue() == null) {
			return null;
		}
		String businessKey = String.valueOf(dataEntity.getPkValue());
		ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();

		String activityId = null;
		Long processInstanceId = null;
		if (taskId != null) {
			TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
			if (task == null) {
				return null;
			}
			activityId = task.getTaskDefinitionKey();
			processInstanceId = task.getProcessInstanceId();
		} else {
			for (ExecutionEntity execution : executionEntityManager.findActiveExecutionsByBusinessKey(businessKey)) {
				FlowElement element = execution.getCurrentFlowElement();
				if (element instanceof UserTask && ((UserTask) element).getSensitiveField() != null) {
					activityId = element.getId();
					processInstanceId = execution.getProcessInstanceId();
					break;
				}
			}
		}
		if (activityId == null || processInstanceId == null) {
			return null;
		}

		ExecutionEntity rootProcessInstance = executionEntityManager.findByRootProcessInstanceId(processInstanceId);
		if (rootProcessInstance == null) {
			return null;
		}
		String recordJson = (String) rootProcessInstance.getVariable(businessKey + activityId.toLowerCase() + RECORD_SUFFIX);
		if (WfUtils.isEmpty(recordJson)) {
			return null;
		}
		Map<String, Map<String, Object>> records = SerializationUtils.fromJsonString(recordJson, Map.class);

		Map<String, Map<String, Object>> changes = new LinkedHashMap<String, Map<String, Object>>();
		List<String> changedNames = new ArrayList<String>();
		StringBuilder changeLog = new StringBuilder();
		for (Map.Entry<String, Map<String, Object>> record : records.entrySet()) {
			Object oldValue = record.getValue().get(SensitiveFieldUtil.OLDVALUE);
			Object newValue = getCurrentValue(record.getKey());
			if (!Objects.equals(asText(oldValue), asText(newValue))) {
				Object name = record.getValue().get(SensitiveFieldUtil.NAME);
				Map<String, Object> change = new HashMap<String, Object>(4);
				change.put(SensitiveFieldUtil.NAME, name);
				change.put(SensitiveFieldUtil.OLDVALUE, oldValue);
				change.put(SensitiveFieldUtil.NEWVALUE, newValue);
				changes.put(record.getKey(), change);
				if (!changedNames.contains(String.valueOf(name))) {
					changedNames.add(String.valueOf(name));
				}
				changeLog.append(name).append(": ").append(asText(oldValue)).append(" -> ").append(asText(newValue)).append("; ");
			}
		}
		logger.debug(String.format("sensitive field changes of [%s-%s] at node [%s]: %s", entityNumber, businessKey, activityId, changes.keySet()));

		SensitiveFieldInfo sensitiveFieldInfo = new SensitiveFieldInfo();
		sensitiveFieldInfo.setIsSensitiveChange(!changes.isEmpty());
		sensitiveFieldInfo.setSensitiveChangeMsg(changes);
		sensitiveFieldInfo.setChangeFieldNames(String.join(",", changedNames));
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("changkey", SensitiveFieldUtil.buildSensitiveFieldKey(businessKey, activityId));
		params.put("businessKey", businessKey);
		params.put("entityNumber", entityNumber);
		params.put("activityId", activityId);
		sensitiveFieldInfo.setParams(params);
		if (!changes.isEmpty()) {
			Map<String, String> log = new HashMap<String, String>();
			for (kd.bos.lang.Lang lang : WfUtils.getSupportLangs()) {
				log.put(lang.name(), changeLog.toString());
			}
			sensitiveFieldInfo.setSensitiveChangeLog(log);
		}
		return sensitiveFieldInfo;
	}

	/**
	 * 单据头字段按字段标识取；分录字段的记录键为"分录标识/行id/字段标识"，按行 id 取该行的值；
	 * 进入节点时分录为空（行为 seq_-1）的，取当前各行的值。
	 */
	protected Object getCurrentValue(String key) {
		String[] parts = key.split("/");
		if (parts.length != 3) {
			return SensitiveFieldUtil.formatValue(dataEntity.get(key));
		}
		DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(parts[0]);
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		if (ENTRY_EMPTY_ROW.equals(parts[1])) {
			List<Object> values = new ArrayList<Object>(rows.size());
			for (DynamicObject row : rows) {
				values.add(SensitiveFieldUtil.formatValue(row.get(parts[2])));
			}
			return values;
		}
		for (DynamicObject row : rows) {
			if (parts[1].equals(String.valueOf(row.getLong("id")))) {
				return SensitiveFieldUtil.formatValue(row.get(parts[2]));
			}
		}
		return null;
	}

	private String asText(Object value) {
		return value == null ? null : String.valueOf(value);
	}

}
