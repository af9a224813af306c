/*
 * Saves edited startup items of a process definition in two places: config rows and condition
 * rules in the database, and the startItems and evtStartItems arrays in the definition's stored
 * model JSON. Items with start type "event" have their own insert, update and delete paths and
 * only touch the first event entry of the model. Other items update an existing config row and the
 * model item with the same entity number. After the loop the model JSON is written back, the
 * definition is resaved, its cached entry is evicted and operation caches are rebuilt from the new
 * model, so these steps must follow all writes.
 */
package kd.bos.workflow.engine.impl.bpm.cmd;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.deploy.DeploymentCache;
import kd.bos.workflow.engine.impl.persistence.deploy.ProcessDefinitionCacheEntry;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

/**
 * 修改流程启动项的条件。
 * 
 */
public class UpdateBpmStartupConditionCmd implements Command<Void>{
	
	private Long procDefId;
	/**
	 * Edited items; a null or empty list makes execute only log and change nothing.
	 */
	private List<BpmStartupItem> items; 
	private Log log = LogFactory.getLog(UpdateBpmStartupConditionCmd.class);
	
	public UpdateBpmStartupConditionCmd(Long procDefId, List<BpmStartupItem> items) {
		this.items = items;
		this.procDefId = procDefId;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		if (items != null && !items.isEmpty()) {
			ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
			ConditionalRuleEntityManager conditionManager = commandContext.getConditionRuleEntityManager();
			
			ResourceEntityManager resourceEntityManager = commandContext.getResourceEntityManager();
			
			ProcessDefinitionEntity procDefEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId);
			ResourceEntity resourceEntity = resourceEntityManager.findById(procDefEntity.getResourceId());
			// The model JSON is parsed once here, changed in place by the helper methods, and
			// serialized back after the loop.
			JSONObject modelJSON = JSON.parseObject(resourceEntity.getData());
			final String startItemProp = "properties.startItems";
			final String evtStartItemProp = "properties.evtStartItems";
			JSONArray startItemsModel = (JSONArray) BpmnModelUtil.getProperty(modelJSON, startItemProp);
			// 事件类型的启动项只处理第一个
			JSONArray evtStartItemsModel = (JSONArray) BpmnModelUtil.getProperty(modelJSON, evtStartItemProp);
			// A missing event array is replaced by an empty one so the event helper can append to
			// it; startItemsModel may stay null, which updateModelStartItem checks for.
			if(evtStartItemsModel == null) {
				evtStartItemsModel = new JSONArray();
			}
			for (BpmStartupItem item : items) {
				if ("event".equals(item.getStartType())) {
					// 事件类型的启动项：处理启动条件及事件编码
					insertOrUpdateEventStartItem(item, commandContext);
					insertOrUpdateModelEventStartItem(item, evtStartItemsModel);
					continue;
				}
				// A non-event item must already have a config row: it is loaded by id, its
				// condition handled, the remaining fields copied, then saved.
				ProcessConfigEntity processConfig = updateProcessConfigCondition(item, configManager, conditionManager);
				processConfig.setOperation(item.getOperation());
				processConfig.setAllowStart(item.isAllowStart());
				processConfig.setBatchNumber(item.getBatchNumber());
				processConfig.setBatchNumName(item.getBatchNumName());
				configManager.update(processConfig);
				updateModelStartItem(item, startItemsModel);
			}
			
			BpmnModelUtil.setProperty(modelJSON, startItemProp, startItemsModel);
			BpmnModelUtil.setProperty(modelJSON, evtStartItemProp, evtStartItemsModel);
			
			
			resourceEntity.setData(modelJSON.toJSONString());
			resourceEntityManager.update(resourceEntity);
			
			ProcessDefinitionEntityManager entityManager = commandContext.getProcessDefinitionEntityManager();
			// Only id and modifyDate are loaded before the definition is saved again, after the
			// resource write above.
			ProcessDefinitionEntity processDefinition =	entityManager.findById(procDefId, String.format("%s,%s", "id", "modifyDate"));
			entityManager.update(processDefinition);
			
			DeploymentCache<ProcessDefinitionCacheEntry> processDefinitionCache = commandContext
					.getProcessEngineConfiguration().getDeploymentManager().getProcessDefinitionCache();
			// The cached definition is evicted so the next read is built from the updated
			// resource.
			processDefinitionCache.remove(procDefId);
			
			// The model is parsed from the JSON just written, so the operation caches reflect the
			// new start items.
			BpmnModel model = ProcessDefinitionUtil.getBpmnModel(resourceEntity.getData());
			DynamicSchemeUtil.disposeOperationCache(commandContext, procDefId, model, true);
		} else {
			log.debug("The bpmStartupItems is null!");
		}
		
		return null;
	}

	/**
	 * Updates only the first model item whose entitynumber equals the item's, copying the
	 * condition, operation, allowstart and batch fields. An empty array, an empty entity number or
	 * no matching item leaves the model unchanged. A new condition replaces the stored one, a
	 * deleted rule sets it to null, and otherwise it is kept.
	 */
	private void updateModelStartItem(BpmStartupItem item, JSONArray modelItems) {
		if (modelItems == null || modelItems.isEmpty()) {
			return;
		}
		String entityNumber = item.getEntityNumber();
		if(WfUtils.isEmpty(entityNumber)) {
			return;
		}
		for (int i = 0; i < modelItems.size(); i++) {
			JSONObject modelItem = modelItems.getJSONObject(i);
			if(!entityNumber.equals(modelItem.getString("entitynumber"))) {
				continue;
			}
			
			if (WfUtils.isNotEmpty(item.getCondition())) {
				modelItem.put("condition", getConditionJSON(item));
			} else if (item.isCondRuleDeleted()) {
				modelItem.put("condition", null);
			}
			
			modelItem.put("operation", item.getOperationValue());
			modelItem.put("allowstart", item.isAllowStart());
			modelItem.put("batchnumber", item.getBatchNumber());
			modelItem.put("batchnumname", item.getBatchNumName());
			break;
		}
	}

	/**
	 * Works only on index 0, creating that entry when the array is empty. If both condition and
	 * event number are empty the whole array is cleared, which also drops an entry just added.
	 * Event name and number are written only when an event number is present.
	 */
	private void insertOrUpdateModelEventStartItem(BpmStartupItem item, 
			JSONArray modelItems) {
		JSONObject modelItem = null;
		if (modelItems.isEmpty()) {
			modelItem = new JSONObject();
			modelItems.add(modelItem);
		} else {
			modelItem = modelItems.getJSONObject(0);
		}
		
		if (WfUtils.isEmpty(item.getCondition()) && WfUtils.isEmpty(item.getEventNumber())) {
			modelItems.clear();
			return;
		}
		
		if (WfUtils.isNotEmpty(item.getCondition())) {
			modelItem.put("condition", getConditionJSON(item));
		} else if (item.isCondRuleDeleted()) {
			modelItem.put("condition", null);
		}
		
		if(WfUtils.isNotEmpty(item.getEventNumber())) {
			modelItem.put("eventName", item.getEventName());
			modelItem.put("eventNumber", item.getEventNumber());
		}
	}


	/**
	 * The condition JSON is turned into a rule entity and then into a fastjson structure, so the
	 * model stores the entity's serialized fields rather than the raw input string.
	 */
	private Object getConditionJSON(BpmStartupItem item) {
		ConditionalRuleEntity condRule = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(item.getCondition());
		return JSON.toJSON(condRule);
	}

	/**
	 * Three cases: a rule marked deleted is removed by its id and the config's condition and rule
	 * id are cleared; a new condition is saved as a rule and linked to the config; otherwise
	 * nothing changes. The config is returned unsaved, and callers must update it.
	 */
	private ProcessConfigEntity updateProcessConfigCondition(BpmStartupItem item,
			ProcessConfigEntityManager configManager, ConditionalRuleEntityManager conditionManager) {
		ProcessConfigEntity processConfig = configManager.findById(item.getProcessConfigId());
		if (item.isCondRuleDeleted()) {
			// 已被删除规则的id，不是null
			conditionManager.delete(item.getConditionId());
			processConfig.setStartCondition(null);
			processConfig.setCondRuleId(null);
		} else if (WfUtils.isNotEmpty(item.getCondition())) {
			ConditionalRuleEntity condRule = ConditionalRuleConvertUtil
					.jsonToConditionalRuleModel(item.getCondition());
			conditionManager.saveOrUpdateConditionRule(condRule);
			processConfig.setStartCondition(condRule.getConditionRule());
			processConfig.setCondRuleId(condRule.getId());
		} else {
			log.debug(String.format("%s not modified!", item));
		}
		return processConfig;
	}

	/**
	 * With a config id, an item that has no event number and a deleted rule loses both its config
	 * row and its rule; any other such item has its condition, start type and event number
	 * updated. Without a config id, a row is created only if a condition or an event number is
	 * present.
	 */
	private void insertOrUpdateEventStartItem(BpmStartupItem item,	CommandContext commandContext) {
		ProcessConfigEntityManager configManager = commandContext.getProcessConfigEntityManager();
		ConditionalRuleEntityManager conditionManager = commandContext.getConditionRuleEntityManager();
		ProcessDefinitionEntityManager procdefManager = commandContext.getProcessDefinitionEntityManager();
		if (WfUtils.isNotEmpty(item.getProcessConfigId())) {
			if (WfUtils.isEmpty(item.getEventNumber()) && item.isCondRuleDeleted()) {
				configManager.delete(item.getProcessConfigId());
				conditionManager.delete(item.getConditionId());
				return;
			}
			ProcessConfigEntity processConfig = updateProcessConfigCondition(item, configManager, conditionManager);
			processConfig.setStartType(item.getStartType());
			processConfig.setEventNumber(item.getEventNumber());
			configManager.update(processConfig);
		} else {
			if (WfUtils.isEmpty(item.getCondition()) && WfUtils.isEmpty(item.getEventNumber())) {
				log.debug("event start: condition and batchNumber is null! Do not add!");
				return;
			}
			// The definition comes from the item's own procDefId, not the command's field.
			ProcessDefinitionEntity processDefinition = procdefManager.findById(item.getProcDefId());
			Long processDefinitionId = processDefinition.getId();
			
			ProcessConfigEntity processConfig = configManager.create();
			processConfig.setProcDefId(processDefinitionId);
			// Enabled only when the definition's enable text equals "enable", ignoring case.
			processConfig.setEnable("enable".equalsIgnoreCase(processDefinition.getEnable()));
			
			if (WfUtils.isNotEmpty(item.getCondition())) {
				ConditionalRuleEntity condRule = ConditionalRuleConvertUtil
						.jsonToConditionalRuleModel(item.getCondition());
				condRule.setProcdefid(processDefinitionId);
				commandContext.getConditionRuleEntityManager().saveOrUpdateConditionRule(condRule);
				processConfig.setStartCondition(condRule.getConditionRule());
				processConfig.setCondRuleId(condRule.getId());
			}
			
			// Allow-next-person is copied from the main process's setting when that setting
			// exists; otherwise the new row keeps its default.
			Process process = ProcessDefinitionUtil.getBpmnModelByProcDefId(processDefinitionId).getMainProcess();
			AllowNextPersonSettingModel allowNextPerson = process.getAllowNextPersonSettingModel();
			if(allowNextPerson != null) {
				processConfig.setAllowNextPerson(allowNextPerson.isAllowNextPersonWhenMatch());
			}
			processConfig.setStartType(item.getStartType());
			processConfig.setEventNumber(item.getEventNumber());
			processConfig.setProcessType(ModelType.BizFlow.name());
			configManager.insert(processConfig);
		}
	}

}
