/*
 * Records the current values of a user task's configured sensitive fields so they can be read
 * later as one process variable. notify filters first: it skips activity instances whose execution
 * type is jump or skip, processes that are not audit flows, and nodes that are not UserTasks with
 * a sensitive-field setting. addSensitiveRecord parses the JSON field list and loads the business
 * object. It then builds a map from field paths to name and value pairs.
 * extractSensitiveFieldChange and extractEntrySensitiveFieldChange fill the map through putRecord
 * and putRecordMap, and the serialized map is stored on the execution returned by
 * findByRootProcessInstanceId.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SensitiveFieldUtil;

/**
 * 审批流节点上记录敏感字段的当前值，保存为根流程实例的变量
 */
public class SensitiveFieldRecordListener implements ExecutionListener {
	private static final long serialVersionUID = -4177296821788027764L;
	/**
	 * Keys read from each parsed sensitive-field entry: FIELDNAME gives the display name that is
	 * stored, and FIELDKEY gives the property read from the business object.
	 */
	private final static String FIELDNAME = "fieldname";
	private final static String FIELDKEY = "fieldkey";
	private static Log log = LogFactory.getLog(SensitiveFieldRecordListener.class);

	public SensitiveFieldRecordListener() {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void notify(AgentExecution execution) {
		// The cast to DelegateExecution is only used for the jump/skip check, and the check only
		// runs when a current activity instance id is present.
		DelegateExecution exe = (DelegateExecution) execution;
		CommandContext commandContext = Context.getCommandContext();
		if (WfUtils.isNotEmpty(exe.getCurrentActInstId())){
			HistoricActivityInstanceEntity ac = commandContext.getHistoricActivityInstanceEntityManager().findById(exe.getCurrentActInstId());
			// Activity instances reached by a jump or a skip record nothing, so a node passed that
			// way leaves no snapshot. The comparison ignores case.
			if (ac != null && ("jump".equalsIgnoreCase(ac.getExecutionType()) || "skip".equalsIgnoreCase(ac.getExecutionType()))) {
				return;
			}
		}
		// The same execution is cast to ExecutionEntity to resolve the BPMN model from its process
		// definition id and to reach its current activity.
		ExecutionEntity executionEntity = (ExecutionEntity) execution;
		kd.bos.workflow.bpmn.model.Process mainProcess = ProcessDefinitionUtil.getBpmnModelByProcDefId(executionEntity.getProcessDefinitionId()).getMainProcess();
		if (!ModelType.AuditFlow.name().equals(mainProcess.getProcessType()))		// 只有审批流才会进行数据记录
			return;
		FlowElement flowElement = mainProcess.getFlowElement(executionEntity.getCurrentActivityId());
		// This guard also makes the later UserTask casts sound. Any other element type, or a
		// UserTask without a sensitive-field setting, returns here.
		if (!(flowElement instanceof UserTask && ((UserTask)flowElement).getSensitiveField() != null)) {
			return;
		}
		// 提交(UserTask)、暂存 时 当前节点的敏感字段
		if (!"UserTask".equalsIgnoreCase(flowElement.getType())
				&& !"save".equalsIgnoreCase(((UserTask) flowElement).getBillSetting().getOperationWhenSave())) {
			return;
		}
		String sensitiveFieldData = ((UserTask)flowElement).getSensitiveField().getSensitiveFieldData();
		addSensitiveRecord(executionEntity, sensitiveFieldData);
	}

	// sensitiveFieldData的数据结构
	/* [{
		"seq": 1,
		"id": "5b94d8d64991850117dcfa75",
		"name": "客户",
		"entitynumber": "",
		"entryname": "事务处理",
		"entryid": "5b51f0c5037fde03bdc2efae",
		"fieldid": "5ac07bc1030730a8b2c4d5fb",
		"fieldname": "联系人",
		"fieldtype": "BaseDataField",
		"fieldkey": "contactid",
		"baseentryid": "07",
		"baseentryname": "单据头",
		"entrylocation": "entrentity",
		"entryseq": 1
	}] */
	private void addSensitiveRecord(ExecutionEntity execution, String sensitiveFieldData) {
		// The setting is a JSON array of objects, shaped as in the sample above. A null or empty
		// list leaves the method with no load and no variable.
		List<Map> sensitiveFieldList = JSONObject.parseArray(sensitiveFieldData, Map.class);
		if (CollectionUtil.isNotEmpty(sensitiveFieldList)){
			Integer sensitiveFieldsEntrythreshold = WfConfigurationUtil.getSensitiveFieldsEntrythreshold();
			// A missing configured threshold falls back to 30. The value is passed as the last
			// loadSingle argument, which the inline note describes as the row limit for sub-data
			// areas.
			sensitiveFieldsEntrythreshold = sensitiveFieldsEntrythreshold == null ? 30 : sensitiveFieldsEntrythreshold;
			MainEntityType entity = EntityMetadataCache.getDataEntityType(execution.getEntityNumber());
			log.debug(String.format("SensitiveFieldRecordListener-addSensitiveRecord, entityNumber[%s], billType[%s]", execution.getEntityNumber(), execution.getBillType()));
			// 初始化表单当前的业务数据
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(execution.getBusinessKey()), entity,
					0, sensitiveFieldsEntrythreshold);	//sensitiveFieldsEntrythreshold：默认子数据区域可以加载的条数阈值
			// When no business object is found for the key, nothing is recorded.
			if (dynamicObject != null) {
				Map<String, Object> sensitiveFieldsDataMap = new HashMap<>();
				for (Map<String, Object> sensitiveField : sensitiveFieldList) {
					extractSensitiveFieldChange(dynamicObject, sensitiveFieldsDataMap, sensitiveField);
				}
				// The variable is written only when at least one entry was added. An empty entry
				// still adds a placeholder, so it counts.
				if (!sensitiveFieldsDataMap.isEmpty()) {
					String sensitiveFieldsDataMapStr = SerializationUtils.toJsonString(sensitiveFieldsDataMap);

					String activityId = execution.getActivityId(); // 节点id
					CommandContext commandContext = Context.getCommandContext();
					ExecutionEntity rootProcessInstanceId = commandContext.getExecutionEntityManager()	// 根进程作为主进程
							.findByRootProcessInstanceId(execution.getProcessInstanceId());
					if (rootProcessInstanceId != null) {
						// The variable name joins the business key, the lower-cased node id and
						// VariableConstants.SENSITIVEFIELDINFO. With key 1001 and node UserTask_2
						// it starts with "1001usertask_2". A later run on the same node of the
						// same bill overwrites it.
						rootProcessInstanceId.setVariable(
								execution.getBusinessKey() + activityId.toLowerCase() + VariableConstants.SENSITIVEFIELDINFO,
								sensitiveFieldsDataMapStr);
					}
				}
			}
		}
	}

	private void extractSensitiveFieldChange(DynamicObject dynamicObject,
			Map<String, Object> sensitiveFieldsDataMap, Map<String, Object> sensitiveField) {
		Object sensitiveFieldValue = null;
		// A non-empty entrylocation means the field lives in an entry collection and gets one
		// record per row. Otherwise it is read straight from the header object.
		String entrylocation = (String) sensitiveField.get("entrylocation");
		if (WfUtils.isNotEmpty(entrylocation)) {
			extractEntrySensitiveFieldChange(dynamicObject, sensitiveFieldsDataMap, sensitiveField);
		} else {
			String key = (String) sensitiveField.get(FIELDKEY);
			sensitiveFieldValue = dynamicObject.get(key);
			// Non-null values are normalized by SensitiveFieldUtil.formatValue before storing. A
			// null value is stored as is, so the record keeps its name with a null oldValue.
			if (sensitiveFieldValue != null) {
				putRecord(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
			} else {
				putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
			}
		}
	}

	private void putRecord(Map<String, Object> sensitiveFieldsDataMap, Map<String, Object> sensitiveField,
			Object sensitiveFieldValue, String key) {
		sensitiveFieldValue = SensitiveFieldUtil.formatValue(sensitiveFieldValue);
		putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, key);
	}

	/**
	 * 按key记录敏感字段的名称和当前值
	 */
	private void putRecordMap(Map<String, Object> sensitiveFieldsDataMap, Map<String, Object> sensitiveField,
			Object sensitiveFieldValue, String key) {
		// Each record holds "name" and "oldValue". Because put replaces, a later config entry with
		// the same key overwrites an earlier one.
		Object fieldname = sensitiveField.get(FIELDNAME);
		Map<String, Object> recordMap = new HashMap<>();
		recordMap.put("oldValue", sensitiveFieldValue);
		recordMap.put("name", fieldname);
		sensitiveFieldsDataMap.put(key, recordMap);
	}

	private void extractEntrySensitiveFieldChange(DynamicObject dynamicObject, Map<String, Object> sensitiveFieldsDataMap,
			Map<String, Object> sensitiveField) {
		// An ORMDesignException from reading the entry is logged and swallowed. Records already
		// added for earlier rows stay in the map, and the other fields are still processed.
		try {
			String key = (String) sensitiveField.get(FIELDKEY);
			String entrylocation = (String) sensitiveField.get("entrylocation");
			DynamicObjectCollection dynamics = dynamicObject.getDynamicObjectCollection(entrylocation);
			// An empty or missing entry collection still leaves a trace. A placeholder key such as
			// "entrentity/seq_-1/contactid" maps to a record that has only the name and no
			// oldValue.
			if (CollectionUtil.isEmpty(dynamics)) {
				Object fieldname = sensitiveField.get(FIELDNAME);
				String fieldkey = String.join("/", entrylocation, "seq_" + -1, key);
				Map<String, Object> recordMap = new HashMap<>();
				recordMap.put("name", fieldname);
				sensitiveFieldsDataMap.put(fieldkey, recordMap);
				log.debug("sensitive entry[%s] is null", entrylocation);
			} else {
				int size = dynamics.size();
				for (int i = 0; i < size; i ++) {
					DynamicObject dynamic = dynamics.get(i);
					Object sensitiveFieldValue = dynamic.get(key);
					Long id = dynamic.getLong("id");
					// Rows are keyed by their "id" value rather than their position. Row 12345 of
					// entrentity gives "entrentity/12345/contactid", so the same field in
					// different rows never collides.
					String fieldkey = String.join("/", entrylocation, id.toString(), key);
					if (sensitiveFieldValue != null) {
						putRecord(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, fieldkey);
					} else {
						putRecordMap(sensitiveFieldsDataMap, sensitiveField, sensitiveFieldValue, fieldkey);
					}
				}
			}
		} catch (ORMDesignException e1) {
			log.error("sensitive getValue error:" + e1.getMessage());
		}
	}

}
