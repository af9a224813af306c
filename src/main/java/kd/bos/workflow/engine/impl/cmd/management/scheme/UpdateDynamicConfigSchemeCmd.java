/*
 * Applies an edit to a dynamic configuration scheme. When model JSON is given, it rewrites the
 * scheme's stored resource and JSON patch. If scheme.isAcquiescence() is true, it also updates the
 * process definition, instance details, biz-flow process configs and signal subscriptions. When
 * condition JSON is given, it copies the edited rule onto the stored conditional rule and onto the
 * scheme. The scheme is then saved and caches are cleared; a scheme with no parent also re-runs
 * this command on each child scheme with that child's rebuilt JSON. The model parsed from
 * modelJson is cached in bpmnModel and reused by every step of one run.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.diff.patch.JsonPatch;
import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.bpmn.model.AllowNextPersonSettingModel;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.basedata.BaseDataHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.UpdateProcessInfoDetailEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.management.util.ConditionalRuleConvertUtil;

public class UpdateDynamicConfigSchemeCmd implements Command<Void>, Serializable{
private Log log = LogFactory.getLog(getClass());
	
	private static final long serialVersionUID = 1L;

	/**
	 * Mutated by both branches of execute and always saved at its end, even when modelJson and
	 * condition are both empty.
	 */
	private DynamicConfigSchemeEntity scheme;
	
	/**
	 * When empty, no resource, patch or process work is done, and disposeOperationCache loads the
	 * model from the stored scheme instead.
	 */
	private String modelJson;
	
	/**
	 * Conditional-rule JSON; the id it carries must match an existing stored rule, or
	 * updateConditionalRule fails on a null lookup.
	 */
	private String condition;
	
	/**
	 * Null until getBpmnModel first parses modelJson; later calls return this same instance.
	 */
	private BpmnModel bpmnModel;
	
	/**
	 * With only a scheme, modelJson and condition stay null, so execute just saves the scheme and
	 * clears its caches.
	 */
	public UpdateDynamicConfigSchemeCmd(DynamicConfigSchemeEntity scheme) {
		this.scheme = scheme;
	}
	
	public UpdateDynamicConfigSchemeCmd(DynamicConfigSchemeEntity scheme, String modelJson, String condition){
		this.scheme = scheme;
		this.modelJson = modelJson;
		this.condition = condition;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		if(WfUtils.isNotEmpty(modelJson)) {
			BpmnModel model = getBpmnModel();
			// Runs before participant handling so the stored resource, patch and process
			// definition already hold the new JSON.
			updateResource(commandContext);
			
			//处理多语言
			log.debug(String.format("处理方案%s[%s]的多语言：", scheme.getNumber(), scheme.getId()));
			
			//处理参与人
	        log.debug(String.format("处理方案%s[%s]的参与人：", scheme.getNumber(), scheme.getId()));
	        BpmnModelUtil.disposeDynamicPartial(bpmnModel, scheme);
	        
	        //记录基础资料引用
	        BpmnModelUtil.recordBaseDataRef(bpmnModel, scheme.getProcDefId(), scheme.getId());
	        
	        // Uses the same parsed instance as bpmnModel, so the allow-next-person flag comes from
	        // the edited model.
	        updateProcessConfig(commandContext, model);
		}
		
		if(WfUtils.isNotEmpty(condition)) {
			ConditionalRuleEntity conditionalRule = updateConditionalRule(commandContext);
			scheme.setConditionText(conditionalRule.getShowtext());
			// Falls back to the plugin value when the rule has no expression; a rule with an empty
			// expression and a non-empty plugin stores the plugin as the scheme's condition
			// expression.
			String expression = WfUtils.isNotEmpty(conditionalRule.getExpression())?conditionalRule.getExpression():conditionalRule.getPlugin();
			scheme.setConditionExpression(expression);
			//记录基础资料引用
			BaseDataHelper.recordBaseDataRefForStartUpCond(conditionalRule, scheme.getProcDefId(), scheme.getId());
			
			log.debug(String.format("修改方案%s[%s]的应用条件为：%s", scheme.getNumber(), scheme.getId(), expression));
			// 记录流程
            WfUtils.addLog("wf_processdynamicconfig",
                ResManager.loadKDString("修改方案应用条件", "UpdateDynamicConfigSchemeCmd_1", "bos-wf-engine"),
                String.format(
                	ResManager.loadKDString("条件规则Id:[%1$s] 将方案%2$s[%3$s]应用条件改为：%4$s",
                		"UpdateDynamicConfigSchemeCmd_2", "bos-wf-engine"),
                    	conditionalRule.getId(), scheme.getName(), scheme.getId(), expression));
		}
		
		// The scheme is saved before the caches are cleared, so the cache handling and any child
		// re-saves see the updated scheme.
		commandContext.getDynamicConfigSchemeEntityManager().update(scheme);
		// 清除方案对应流程缓存
		disposeOperationCache(commandContext);
		// 清除方案关联缓存
		disposeCache(commandContext);
		return null;
	}

	private void updateProcessConfig(CommandContext commandContext, BpmnModel model) {
		// Returns before touching the config, so getOrCreateProcessConfig only runs for schemes
		// where isAcquiescence() is true.
		if(!scheme.isAcquiescence()) {//子方案的参与人就是和父方案一样的，所以不需要再处理，只处理父方案
			return;
		}
		Process process = model.getMainProcess();
		ProcessConfigEntity processConfigEntity = commandContext.getProcessConfigEntityManager()
				.getOrCreateProcessConfig(scheme.getProcDefId());
		
		if(process!=null && processConfigEntity!=null) {
			// Defaults to false, so a model with no allow-next-person setting turns the flag off
			// on an existing config.
			boolean allowNextPersonWhenMatch = false;
			AllowNextPersonSettingModel allowNextPersonSettingModel = process.getAllowNextPersonSettingModel();
			if(null!=allowNextPersonSettingModel) {
				allowNextPersonWhenMatch = allowNextPersonSettingModel.isAllowNextPersonWhenMatch();
			}
				
			// Writes only when the stored flag differs, which avoids an update when nothing
			// changed.
			if(allowNextPersonWhenMatch!=processConfigEntity.isAllowNextPerson()) {
				processConfigEntity.setAllowNextPerson(allowNextPersonWhenMatch);
				commandContext.getProcessConfigEntityManager().update(processConfigEntity);
			}
		}

	}

	private void disposeOperationCache(CommandContext commandContext) {
		BpmnModel model = null;
		// Reuses the already parsed model when JSON was supplied; otherwise the stored scheme
		// model is rebuilt by another command.
		if (WfUtils.isNotEmpty(modelJson)) {
			model = getBpmnModel();
		} else {
			model = new GetConfigSchemeBpmnModelCmd(this.scheme.getId()).execute(commandContext);
		}
		DynamicSchemeUtil.disposeOperationCache(commandContext, scheme, model);
	}

	
	private void disposeCache(CommandContext commandContext) {
		log.debug(String.format("处理方案%s[%s]的缓存！", scheme.getNumber(), scheme.getId()));
		// 只有父方案更新或保存会同步方案资源和业务操作的缓存到子方案上
		if (WfUtils.isEmpty(scheme.getParentSchemeId())) {
			// Child schemes are the ones whose parent-scheme id equals this scheme's id.
			QFilter[] filters = { new QFilter(ManagementConstants.PARENTSCHEMEID, "=", scheme.getId()) };
			List<DynamicConfigSchemeEntity> children = commandContext.getDynamicConfigSchemeEntityManager()
					.findByQueryFilters(filters, true);
			if (!children.isEmpty()) {
				for (DynamicConfigSchemeEntity entity : children) {
					//获取完整的子方案
					String childJson = new GetConfigSchemeBpmnJsonStringCmd(entity.getId(), null).execute(commandContext);
					log.debug(String.format("保存方案%s[%s]，重新保存子方案%s[%s]", scheme.getNumber(), scheme.getId(), entity.getNumber(),
							entity.getId()));
					try {
						// The flag marks the nested update as parent-driven; removing it in
						// finally keeps it from staying set on the shared context if a child
						// update throws.
						commandContext.addAttribute(DynamicSchemeUtil.UPDATED_BY_PARENT, true);
						// Passes a null condition, so only the model branch runs for the child.
						// The child has a parent id, so its own disposeCache does not recurse
						// further.
						new UpdateDynamicConfigSchemeCmd(entity, childJson, null).execute(commandContext);
					} finally {
						commandContext.removeAttribute(DynamicSchemeUtil.UPDATED_BY_PARENT);
					}
				}
			}
		}
		DynamicSchemeUtil.disposeCache(commandContext, scheme);
	}
	
	
	private void updateResource(CommandContext commandContext) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		Long jsonResourceId = scheme.getJsonResourceId();
		Long procDefId = scheme.getProcDefId();
		// The resource must exist; the change log records its data before it is overwritten below.
		ResourceEntity resource = resourceManager.findById(jsonResourceId);
		// 记录日志
        commandContext.getModelDataChangeLogEntityManager()
                .recordChangeLog(scheme.getProcDefId(), scheme.getId(), jsonResourceId, resource.getData());
		// 更新资源
		if (scheme.isAcquiescence()) {
			String sourceJson = resource.getData();
			
			// Diff from the stored JSON to the new JSON; sourceJson is captured first, so the
			// later setData does not affect it.
			JsonPatch jsonPatch = BpmnDiffUtil.getJsonDiffPatch(sourceJson, modelJson);
			
			// 更新JsonPatch
			updateJsonPatch(resourceManager, jsonPatch);
			// 更新流程定义表信息
			updateProcessDefinition(commandContext, procDefId, modelJson);
			// 更新流程实例详情
			updateProcessInfoDetail(commandContext, jsonPatch);
			// 更新流程配置和事件订阅表
			updateProcessConfigAndEvtSubscr(commandContext, procDefId);
			// The full new JSON becomes the resource data only after the patch, definition,
			// instance details and subscriptions are updated.
			resource.setData(modelJson);
		} else {
			// For a child scheme, the diff is taken against the parent's full JSON, and the
			// resource stores only the BPMN patch (jsonNode), not the full model.
			DynamicConfigSchemeEntity parentScheme = commandContext.getDynamicConfigSchemeEntityManager()
					.findById(scheme.getParentSchemeId());
			// 找到父方案的完整逻辑资源
			ResourceEntity parentResource = resourceManager.findById(parentScheme.getJsonResourceId());
			String parentJson = parentResource.getData();
			JsonPatch jsonPatch = BpmnDiffUtil.getJsonDiffPatch(parentJson, modelJson);
			// 找到当前方案,并更新JsonPatch
			updateJsonPatch(resourceManager, jsonPatch);

			JsonNode jsonNode = BpmnDiffUtil.getBpmnPatch(jsonPatch);
			resource.setData(jsonNode.toString());
			
			updateProcessInfoDetail(commandContext, jsonNode);
		}
		// Tags the saved data with the request language; correctionMultiLangTerm later treats that
		// language's content as the reference.
		resource.setCurrentLanguage(RequestContext.get().getLang().toString());
		// Saved before extraction and correction, because correctionMultiLangTerm reloads the
		// resource by id.
		resourceManager.update(resource);
		// 提取多语言
		extractMultiLangWords(commandContext, procDefId, jsonResourceId);
		// 矫正流程设计多语言值
		correctionMultiLangTerm(commandContext, jsonResourceId);
		log.debug(String.format("更新方案 %s[%s] 的资源: %s", scheme.getNumber(), scheme.getId(), resource.getData()));
	}



	private void updateProcessConfigAndEvtSubscr(CommandContext commandContext, Long procDefId) {
		// 正常流程不需要往“事件订阅表”和“流程配置表”添加信息
		// 在保存方案时，如果是简流程则需要添加！
		BpmnModel model = getBpmnModel();
		// Only biz-flow models get configs and subscriptions rebuilt; for other models this method
		// changes nothing.
		if (BizFlowUtil.isBizFlow(model)) {
			// 先删除
			QFilter[] filters = { new QFilter("procdefid", "=", procDefId) };
			List<ProcessConfigEntity> configs = commandContext.getProcessConfigEntityManager()
					.findByQueryFilters(filters);
			if (!configs.isEmpty()) {
				// Conditional rules referenced by the old configs are collected and deleted with
				// them, so no orphaned rules remain.
				List<Long> condRuleIds = new ArrayList<Long>(configs.size());
				for(ProcessConfigEntity config : configs) {
					if(WfUtils.isNotEmpty(config.getCondRuleId())) {
						condRuleIds.add(config.getCondRuleId());
					}
					commandContext.getProcessConfigEntityManager().delete(config);
				}
				if(!condRuleIds.isEmpty()) {
					filters = new QFilter[] { new QFilter("id", "in", condRuleIds) };
					List<ConditionalRuleEntity> condRules = commandContext.getConditionRuleEntityManager()
						.findByQueryFilters(filters);
					for(ConditionalRuleEntity rule : condRules) {
						commandContext.getConditionRuleEntityManager().delete(rule);
					}
				}
			}

			EventSubscriptionEntityManager subscriptionManager = commandContext.getEventSubscriptionEntityManager();
			filters = new QFilter[] { new QFilter("processDefinitionId", "=", procDefId),
					new QFilter("eventType", "=", "signal") };
			
			//再添加
			ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
					.findById(procDefId);
			// Builds the new signal subscriptions without creating executions; they are inserted
			// below.
			List<SignalEventSubscriptionEntity> signalEvents = 
					BizFlowUtil.addBizFlowSignalEventSubscriptions(commandContext, processDefinition,
							model.getMainProcess(), model, false);//此时没必要创建执行实例
			//添加新的event时需要删除原有的event
			Set<String> nodeIds = new HashSet<String>(signalEvents.size());
			for(SignalEventSubscriptionEntity entity : signalEvents) {
				nodeIds.add(entity.getActivityId());
			}
			List<EventSubscriptionEntity> entities = subscriptionManager.findByQueryFilters(filters);
			if (!entities.isEmpty()) {
				for (EventSubscriptionEntity entity : entities) {
					if(nodeIds.contains(entity.getActivityId())) {//流程被修改
						subscriptionManager.delete(entity);
					}
				}
			}
			for(SignalEventSubscriptionEntity entity : signalEvents) {
				subscriptionManager.insert(entity);
			}
			BizFlowUtil.addBizFlowProcessConfigs(commandContext, processDefinition, model.getMainProcess());
		}
	}


	/**
	 * The patch may be a JsonPatch, which is converted to a BPMN patch, or an already converted
	 * JsonNode; other types and empty patches return without work. Errors are only logged, so a
	 * failure here does not stop the scheme from being saved.
	 */
	private void updateProcessInfoDetail(CommandContext commandContext, Object patch) {
		try {
			JsonNode patchJsonNode = null;
			if (patch instanceof JsonPatch) {
				// 获取Bpmn的JsonPatch
				patchJsonNode = BpmnDiffUtil.getBpmnPatch((JsonPatch) patch);
			} else if (patch instanceof JsonNode) {
				patchJsonNode = (JsonNode) patch;
			}
			if (patchJsonNode == null || patchJsonNode.size() < 1) {
				return;
			}
			// 更新流程实例详情!!!
			new UpdateProcessInfoDetailEntityCmd(scheme, patchJsonNode).execute(commandContext);

		} catch (Exception e) {
			log.warn(String.format("update processInfoDetail failed! schemeId: %s reason: %s",
					this.scheme.getId(),WfUtils.getExceptionStacktrace(e)));
		}
		
	}

	/**
	 * 更新流程定义信息
	 * 
	 * @param commandContext
	 * @param procDefId
	 */
	private void updateProcessDefinition(CommandContext commandContext, Long procDefId, String sourceJson) {
		ProcessDefinitionEntityManager entityManager = commandContext.getProcessDefinitionEntityManager();
		ProcessDefinitionEntity procDefEntity = entityManager.findById(procDefId);
		// The JSON must contain a properties object, or the lines below fail on null. An empty
		// documentation value clears the description instead of storing an empty string.
		JSONObject json = JSON.parseObject(sourceJson);
		JSONObject properties = json.getJSONObject("properties");
		log.debug(String.format("更新方案 %s[%s] 的组织和描述: %s", scheme.getNumber(), scheme.getId(), properties));
		procDefEntity.setOrgUnitId(properties.getLong("orgUnitId"));
		procDefEntity.setBusinessId(properties.getString("businessId"));
		String desc = properties.getString("documentation");
		if(WfUtils.isEmpty(desc)) {
			procDefEntity.setDescription(null);
		}else {
			procDefEntity.setDescription(new LocaleString(desc));
		}
		
		entityManager.update(procDefEntity);
	}

	

	//多语言对应项不在数据范围补丁
	private void correctionMultiLangTerm(CommandContext commandContext, Long jsonResourceId) {
		ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resourceManager.findById(jsonResourceId);
		ILocaleString content = resource.getContent();
		if (WfUtils.isEmpty(content)) {
			log.debug("content-is-null!");
			return;
		}
		String currentLang = resource.getCurrentLanguage();
		String criterion = content.get(currentLang);
		if (WfUtils.isEmpty(criterion)) {
			log.debug(String.format("%s-data-is-null",currentLang));
			return;
		}
		String data = "data";
		JSONObject datas = JSON.parseObject(criterion).getJSONObject(data);
		
		if (datas == null || datas.isEmpty()) {
			log.debug(String.format("%s-no-data-property-or-data-is-null",currentLang));
			return;
		}

		JSONObject multiJson = null;
		JSONObject multiDatas = null;
		Set<String> criterionKeys = datas.keySet();
		Set<String> keys = content.keySet();
		for (String key:keys) {
			if(key.equals(currentLang)) {
				continue;
			}
			String multiStr = content.get(key);
			if (WfUtils.isEmpty(multiStr)) {
				log.debug(String.format("%s-data-is-null",key));
				continue;
			}
			multiJson = JSON.parseObject(multiStr);
			multiDatas = multiJson.getJSONObject(data);
			if (multiDatas == null || multiDatas.isEmpty()) {
				log.debug(String.format("%s-no-data-property-or-data-is-null",key));
				continue;
			}
			boolean ret = correctionData(criterionKeys, multiDatas);
			if(ret) {
				content.put(key, multiJson.toJSONString());
				log.debug(String.format("update-%s-%s-multilang-datas",jsonResourceId,key));
			}
		}
		// The resource is saved even when no language changed.
		resourceManager.update(resource);
	}
	
	//补丁：矫正缓存中多语言的对应项
	private boolean correctionData(Set<String> criterionKeys,JSONObject multiDatas) {
		
		boolean changed = false;
		Set<Map.Entry<String, Object>> entry = multiDatas.entrySet();
		Iterator<Map.Entry<String, Object>> iterator = entry.iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			if (!criterionKeys.contains(key)) {
				iterator.remove();
				changed = true;
				log.debug(String.format("remove invalid term %s:%s", key,next.getValue()));
			}
		}
		return changed;
	} 

	private void updateJsonPatch(ResourceEntityManager resourceManager, JsonPatch jsonPatch) {
		log.debug(String.format("更新方案 %s[%s] 的JsonPatch: %s", scheme.getNumber(), scheme.getId(), jsonPatch));
		// The scheme's JSON patch resource must already exist; it is overwritten with the new
		// patch text and the request language.
		ResourceEntity jsonPatchResource = resourceManager.findById(scheme.getJsonPatchId());
		jsonPatchResource.setData(jsonPatch.toString());
		jsonPatchResource.setCurrentLanguage(RequestContext.get().getLang().toString());
		resourceManager.update(jsonPatchResource);
		
	}
	
	/**
	 * Copies show text, expression, plugin, description and entries from the parsed rule onto the
	 * stored rule with the same id, and returns the stored entity.
	 */
	private ConditionalRuleEntity updateConditionalRule(CommandContext commandContext) {
		ConditionalRuleEntityManager condRuleManager = commandContext.getConditionRuleEntityManager();
		ConditionalRuleEntity entity = ConditionalRuleConvertUtil.jsonToConditionalRuleModel(this.condition);
		ConditionalRuleEntity condition = condRuleManager.findById(entity.getId());
		condition.setShowtext(entity.getShowtext());
		condition.setExpression(entity.getExpression());
		condition.setPlugin(entity.getPlugin());
		condition.setDescription(entity.getDescription());
		condition.setEntryentity(entity.getEntryentity());
		condRuleManager.update(condition);
		return condition;
	}

	/**
	 * Parses once per command instance; later changes to modelJson would not be reflected.
	 */
	public BpmnModel getBpmnModel() {
		if(bpmnModel==null) {
			bpmnModel = ProcessDefinitionUtil.getBpmnModel(modelJson);
		}
		return bpmnModel;
	}
	
	
	/**
	 * Silently does nothing when the process definition or its model cannot be found; otherwise
	 * words are extracted using the model's name, version and key.
	 */
	private void extractMultiLangWords(CommandContext commandContext, Long procDefId, Long resourceId) {
		ProcessDefinitionEntity processDefinition = commandContext.getProcessDefinitionEntityManager()
			.findById(procDefId);
		if(processDefinition!=null) {
	    	Long processId = processDefinition.getModelId();
	    	ModelEntity model = commandContext.getModelEntityManager().findById(processId);
	    	if(model!=null) {
	    		String name = model.getName().toString();
	    		String version = model.getVersion();
	    		ExtractMultiLanguageWordsUtil.extractWordsAndSaveOrUpdate(resourceId, name, processId, version, model.getKey());
	    	}
		}
	} 

}
