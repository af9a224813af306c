/*
 * Imports an exported workflow package (an ExportScheme of process definitions, schemes,
 * resources, condition rules, configs and base data) into the engine. It either adds a new process
 * version or covers the latest existing version in place. execute picks coverImportScheme when
 * isCover is set and importScheme otherwise. The new-version path holds a distributed lock per
 * process key and runs one new transaction. Inside it, the steps go in a fixed order: deployments,
 * model, process definition, schemes, process configs, participant configs, bill subject, then
 * shared base data. The order matters because later steps read the deployment id, model id and
 * definition those steps produce. The cover path reuses the latest definition, updates schemes,
 * model, definition fields and configs, and then validates the process. The fields exportScheme,
 * isCover and parameter are shared by every step.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EventDefinition;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.Signal;
import kd.bos.workflow.bpmn.model.SignalEventDefinition;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.ConditionalRuleType;
import kd.bos.workflow.engine.impl.bpmn.deployer.BpmnDeploymentHelper;
import kd.bos.workflow.engine.impl.bpmn.deployer.ProcessOperation;
import kd.bos.workflow.engine.impl.bpmn.deployer.VersionUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionInfoEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SignalEventSubscriptionEntity;
import kd.bos.workflow.engine.impl.scheme.enumeration.ImportType;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicSchemeUtil;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.engine.impl.util.ModelModifyLogUtils;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;
import kd.bos.workflow.validation.ValidationError;

/**
 * 导入流程方案
 *
 */
public class ImportSchemeCmd implements Command<Map<String, Object>>, Serializable {

	private static final long serialVersionUID = -7429042691138757215L;

	/**
	 * Instance logger; it only records debug, warn and error messages and never changes control
	 * flow.
	 */
	private Log logger = LogFactory.getLog(ImportSchemeCmd.class);

	/**
	 * Key of the condition-entry collection inside an imported conditional rule. It is also passed
	 * as the entry name to some base-data inserts.
	 */
	private static final String ENTRYENTITY = "entryentity";

	/**
	 * Key of a resource's raw data string, and the map key for that string in
	 * getDefualtSchemeResource.
	 */
	private static final String DATA = "data";

	/**
	 * Key of a resource's localized content. Several methods fall back to it when the data string
	 * is empty.
	 */
	private static final String CONTENT = "content";

	/**
	 * Key of the resource's current-language value, copied onto newly created resources.
	 */
	private static final String CURRENTLANGUAGE = "currentlanguage";

	/**
	 * Selector passed to updateResource and createSchemeResource so they read the scheme's
	 * jsonresourceid and set the main JSON resource id.
	 */
	private static final String JSONRESOURCE = "jsonResource";

	/**
	 * Selector that makes the same methods read the scheme's json patch id instead. Patch
	 * resources are also excluded from multilingual word repair.
	 */
	private static final String JSONPATCH = "jsonPatch";

	/**
	 * The package being imported; every step reads from it, and execute rejects null. Several
	 * private methods take a parameter of the same name, and callers pass this field to it.
	 */
	private ExportScheme exportScheme;

	/**
	 * Selects the cover path in execute. It also stops updateModel from advancing the model
	 * version and is forwarded to the resource-relation recorder.
	 */
	private boolean isCover;

	/**
	 * Optional import options; it stays null with the two-argument boolean constructor. Every
	 * reader null-checks it: word sync is then skipped, validation runs, and the summary-config
	 * cover flag is false.
	 */
	private ImportSchemeParameter parameter;

	/**
	 * Leaves parameter null, so this form never synchronizes resource words and always validates
	 * on cover import.
	 */
	public ImportSchemeCmd(ExportScheme exportScheme, boolean isCover) {
		this.exportScheme = exportScheme;
		this.isCover = isCover;
	}

	/**
	 * parameter must be non-null because its import type is read here. Only ImportType.COVER turns
	 * on cover mode.
	 */
	public ImportSchemeCmd(ExportScheme exportScheme,
			ImportSchemeParameter parameter) {
		this.exportScheme = exportScheme;
		this.isCover = ImportType.COVER == parameter.getImportType();
		this.parameter = parameter;
	}

	/**
	 * Fails fast on a missing package. importScheme's own null check returns null rather than
	 * throwing.
	 */
	@Override
	public Map<String, Object> execute(CommandContext commandContext) {
		if (exportScheme == null) {
			throw new WFIllegalArgumentException(ResManager.loadKDString("流程动态方案对象exportScheme不能为空。", "ImportSchemeCmd_1", "bos-wf-engine"));
		}

		if (isCover) {
			return coverImportScheme(commandContext);
		}

		return importScheme(exportScheme, commandContext);
	}

	/**
	 * 覆盖导入动态方案，用更新或新增方式导入方案
	 * 包括：动态方案，流程，资源，流程应用条件，方案应用条件，流程配置，参与者配置
	 * 
	 * @param commandContext
	 * @return
	 */
	private Map<String, Object> coverImportScheme(CommandContext commandContext) {
		// Only the first exported process definition is used; its key identifies the process to
		// cover.
		List<DynamicObject> processDefinitions = exportScheme
				.getProcessDefinitions();
		DynamicObject processDefinition = processDefinitions.get(0);
		String key = (String) processDefinition.get("key");
		// Later steps read and dereference this latest definition, so cover import expects a
		// definition with this key to exist already.
		ProcessDefinitionEntity latestProcDef = commandContext
				.getProcessDefinitionEntityManager()
				.findLatestProcessDefinitionByKey(key);
		// Every cover step below shares this new transaction. The catch marks it for rollback
		// before wrapping the error, and close in finally ends it either way.
		TXHandle tx = TX.requiresNew();
		try {

			// 动态方案
			insertOrUpdateSchemes(commandContext, latestProcDef);

			// 流程分类
			ProcessCategoryEntity category = ImportExportProcessUtil
					.insertProcessCategoryIfNeed(commandContext,
							exportScheme.getCategories());

			// 建模数据
			insertOrUpdateModel(commandContext, null, category);

			// 流程定义
			updateProcessDefinitions(commandContext, exportScheme);
			// 流程配置
			insertOrUpdateProcessConfigs(commandContext, latestProcDef);
			// 参与者配置
			insertParticipantModelCfgs(commandContext,
					exportScheme.getParticipantmodelcfgs());
			// The bill subject model is inserted only when none exists yet for its entity number.
			insertBillSubject(commandContext, exportScheme.getBillSubject());

			// Roles, org types, key auditors, mobile configs, audit comments and expression
			// extensions go in after the process data, inside the same outer transaction.
			insertCommonBaseDatas(commandContext, exportScheme);

			// Copies multilingual words from the source definition named in parameter onto the
			// covered definition's resource. It does nothing without a parameter or source id.
			synchronizeResourceWords(commandContext, parameter,
					latestProcDef.getId());

			// Returns a mutable map, so modelId can be added. With validation off the map holds
			// only modelId.
			Map<String, Object> ret = getProcessValidationResults(
					latestProcDef);
			ret.put("modelId", latestProcDef.getModelId());
			return ret;
		} catch (Exception e) {
			// 报错自动Rollback
			tx.markRollback();
			// 抛出业务异常
			throw new KDBizException(
					String.format(ResManager.loadKDString("导入流程方案失败，类名：%1$s，原因：%2$s。","ImportSchemeCmd_2", "bos-wf-engine"),
							e.getClass().getSimpleName(), e.getMessage()));
		} finally {
			// Runs on success and failure; after markRollback the transaction ends in a rollback.
			tx.close();
		}
	}

	/**
	 * 更新流程定义（单据标识，组织，主子流程）
	 * @param commandContext CommandContext
	 */
	private void updateProcessDefinitions(CommandContext commandContext,
			ExportScheme exportScheme) {
		// Resolves the definition by key through the repository service. If none exists it returns
		// without changes.
		List<DynamicObject> processDefinitions = exportScheme
				.getProcessDefinitions();
		DynamicObject processDefinition = processDefinitions.get(0);
		String key = processDefinition.getString("key");
		ProcessDefinitionEntity definitionEntity = Context
				.getProcessEngineConfiguration().getRepositoryService()
				.getLatestProcessDefinitionByKey(key);
		if (definitionEntity == null) {
			return;
		}
		// An org unit id of 0 means none was exported. The code then takes properties.orgUnitId
		// from the definition's own exported resource JSON.
		Long orgUnitId = processDefinition.getLong("orgunitid");
		if (orgUnitId == 0) {
			List<DynamicObject> resources = exportScheme.getResources();
			Long resourceId = processDefinition.getLong("resourceid");
			// Matching uses Long.equals, so the resource id must be stored as a Long. Example:
			// resourceid 1001 and a resource with id 1001 whose data is
			// {"properties":{"orgUnitId":5}} gives orgUnitId 5. Only the first match is read.
			for (DynamicObject resource : resources) {
				if (WfUtils.isNotEmpty(resourceId)
						&& resourceId.equals(resource.get("id"))) {
					String data = resource.getString(DATA);
					JSONObject json = JSON.parseObject(data);
					// Unparseable or empty data leaves orgUnitId at 0; the loop still stops at the
					// matching resource.
					if (json != null) {
						JSONObject properties = json.getJSONObject("properties");
						orgUnitId = properties.getLong("orgUnitId");
					}
					break;
				}
			}
		}
		String businessId = processDefinition.getString("businessid");
		// A blank business id falls back to the process key, the same rule
		// insertProcessDefinitions and the model methods use.
		businessId = StringUtils.isBlank(businessId) ? key : businessId;
		definitionEntity.setBusinessId(businessId);
		definitionEntity.setOrgUnitId(orgUnitId);
		definitionEntity.setDescription(processDefinition.getLocaleString("description"));
		// primarysubprocess is overwritten only when exported, so an absent value keeps the
		// existing one.
		if (processDefinition.get("primarysubprocess") != null) {
			definitionEntity.setPrimarySubprocess(processDefinition.getString("primarysubprocess"));
		}
		commandContext.getProcessDefinitionEntityManager().update(definitionEntity);
	}

	/**
	 * 覆盖导入时新增或更新流程配置
	 */
	private void insertOrUpdateProcessConfigs(CommandContext commandContext,
			ProcessDefinitionEntity latestProcDef) {
		// With no exported configs, the else branch removes the start-up rule and makes sure a
		// config row still exists.
		List<DynamicObject> configs = exportScheme.getProcessConfigs();
		if (configs != null && !configs.isEmpty()) {
			ResourceEntity resource = commandContext.getResourceEntityManager().findById(latestProcDef.getResourceId());
			// The process type is taken from the latest definition's stored BPMN, not from the
			// package.
			BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
			boolean isBizFlow = ModelType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
			// Business flows can have several configs. Each existing config and its condition rule
			// is deleted, then one config is created per exported config with a freshly inserted
			// condition.
			if (isBizFlow) {
				// 业务流：删除原有配置及其条件后按导入数据重建
				QFilter[] filters = { new QFilter("procdefid", "=", latestProcDef.getId()) };
				ProcessConfigEntityManager processConfigManager = commandContext.getProcessConfigEntityManager();
				ConditionalRuleEntityManager conditionRuleManager = commandContext.getConditionRuleEntityManager();
				List<ProcessConfigEntity> dbProcessConfigs = processConfigManager.findByQueryFilters(filters);
				for (ProcessConfigEntity dbProcessConfig : dbProcessConfigs) {
					processConfigManager.delete(dbProcessConfig);
					// Only configs that carry a condition rule id trigger a rule delete.
					if (WfUtils.isNotEmpty(dbProcessConfig.getCondRuleId())) {
						conditionRuleManager.deleteByFilters(new QFilter[] { new QFilter("id", "=",
								dbProcessConfig.getCondRuleId()) });
					}
				}
				List<DynamicObject> processConfigs = exportScheme.getProcessConfigs();
				for (DynamicObject processConfig : processConfigs) {
					ProcessConfigEntity config = processConfigManager.create(bpmnModel,
							latestProcDef.getDynamicObject(), processConfig);
					updateProcessconfigCondition(exportScheme, commandContext, latestProcDef.getId(), config,
							processConfig);
				}
			} else {
				// Ordinary processes keep a single config, so only the first exported config is
				// applied.
				DynamicObject newConfig = configs.get(0);
				// When the exported config has no condition rule, the stored start-up rule is
				// deleted first. updateProcessConfig then finds no rule and, with an empty id,
				// links none.
				if (WfUtils.isEmpty(Long.valueOf(newConfig.getLong(ManagementConstants.CONDITIONNAL_RULE_ID)))) {
					deleteProcessConditionalRule(commandContext, latestProcDef);
				}
				ProcessConfigEntity processConfig = commandContext.getProcessConfigEntityManager()
						.getOrCreateProcessConfig(latestProcDef.getId());
				updateProcessConfig(commandContext, processConfig, newConfig);
			}
		} else {
			deleteProcessConditionalRule(commandContext, latestProcDef);
			commandContext.getProcessConfigEntityManager().getOrCreateProcessConfig(latestProcDef.getId());
		}
	}

	/**
	 * 删除流程启动条件
	 */
	private void deleteProcessConditionalRule(CommandContext commandContext,
			ProcessDefinitionEntity latestProcDef) {
		// Selects only the id field, since the rule is needed only for deletion.
		ConditionalRuleEntityManager condRuleManager = commandContext.getConditionRuleEntityManager();
		EntityQueryBuilder<ConditionalRuleEntity> queryBuilder = condRuleManager.createQueryBuilder()
				.setSelectFields("id");
		// Limited to start-up rules of this definition; only the first match is deleted.
		queryBuilder.addFilter("procdefid", latestProcDef.getId())
				.addFilter("type", ConditionalRuleType.processStartUp.toString());
		List<ConditionalRuleEntity> conditionalRules = condRuleManager.findByQueryBuilder(queryBuilder);
		if (conditionalRules != null && !conditionalRules.isEmpty()) {
			commandContext.getConditionRuleEntityManager().delete(conditionalRules.get(0).getId());
		}
	}

	/**
	 * 更新流程配置及其启动条件
	 */
	private void updateProcessConfig(CommandContext commandContext,
			ProcessConfigEntity processConfig, DynamicObject newConfig) {
		// Copies the scalar settings from the exported config onto the existing config.
		processConfig.setAllowStart(newConfig.getBoolean(ManagementConstants.ALLOWSTART));
		processConfig.setProcessType(newConfig.getString("processtype"));
		processConfig.setBatchNumber(newConfig.getString("batchnumber"));
		processConfig.setBatchNumName(newConfig.getString(ManagementConstants.BATCHNUMNAME));
		processConfig.setEventNumber(newConfig.getString("eventnumber"));
		processConfig.setStartType(newConfig.getString(ManagementConstants.STARTTYPE));
		processConfig.setExceptionConfig(newConfig.getString(ManagementConstants.EXCEPTION_CONFIG));
		processConfig.setStartCondition(newConfig.getString(ManagementConstants.STRAT_CONDITION));
		// An existing start-up rule is updated in place from the exported rule whose primary key
		// equals the config's condition rule id; the key types must match for equals to succeed.
		ConditionalRuleEntity startCondition = commandContext.getConditionRuleEntityManager()
				.findById(processConfig.getCondRuleId());
		if (startCondition != null) {
			for (DynamicObject condition : exportScheme.getConditionalrules()) {
				if (condition.getPkValue().equals(newConfig.get(ManagementConstants.CONDITIONNAL_RULE_ID))) {
					startCondition.setShowtext(condition.getLocaleString("showtext"));
					startCondition.setDescription(condition.getLocaleString("description"));
					startCondition.setPlugin(condition.getString("plugin"));
					startCondition.setExpression(condition.getString("expression"));
					updateConditionals(startCondition, condition);
					commandContext.getConditionRuleEntityManager().update(startCondition);
					break;
				}
			}
		} else {
			DynamicObject dynamicObject = createCondition(commandContext, newConfig.getLong(ManagementConstants.CONDITIONNAL_RULE_ID),
					exportScheme.getConditionalrules(), processConfig.getProcDefId());
			if (dynamicObject != null) {
				processConfig.setCondRuleId(dynamicObject.getLong("id"));
			}
		}
		// Saved after any relinking, so a new rule id is persisted with the config.
		commandContext.getProcessConfigEntityManager().update(processConfig);
	}

	/**
	 * 覆盖已有方案，新增不存在的方案
	 */
	private void insertOrUpdateSchemes(CommandContext commandContext,
			ProcessDefinitionEntity latestProcDef) {
		// Existing schemes are keyed by number. Cover keys are numbers present on both sides;
		// insert keys are numbers only in the package. Example: existing A (default) and B (source
		// key S1), imported default, C (source key S1) and D. This gives cover {A} and insert {C,
		// D}. C then moves onto B, leaving cover {A, B} and insert {D}.
		Map<String, DynamicConfigSchemeEntity> oriSchemeMap = new HashMap<>();
		DynamicConfigSchemeEntity defScheme = findDefaultScheme(commandContext, latestProcDef, oriSchemeMap);
		Map<String, DynamicObject> newSchemeMap = getNewSchemeMap(defScheme);
		Set<String> oriSchemeKeys = oriSchemeMap.keySet();
		Set<String> coverSchemeKeys = new HashSet<>();
		// The Guava results are live views, so they are copied into HashSets. The insert set must
		// support iterator removal, and its contents must not change when newSchemeMap is edited.
		Sets.intersection(oriSchemeKeys, newSchemeMap.keySet()).copyInto(coverSchemeKeys);
		Set<String> insertSchemeKeys = new HashSet<>();
		Sets.difference(newSchemeMap.keySet(), oriSchemeKeys).copyInto(insertSchemeKeys);
		addCoverRemoveInsertSchemeKeys(oriSchemeMap, newSchemeMap, oriSchemeKeys, coverSchemeKeys, insertSchemeKeys);
		if (!coverSchemeKeys.isEmpty()) {
			coverSchemes(commandContext, oriSchemeMap, newSchemeMap, coverSchemeKeys);
		}
		if (!insertSchemeKeys.isEmpty()) {
			insertSchemes(commandContext, newSchemeMap, insertSchemeKeys, defScheme);
		}
	}

	/**
	 * 查询流程定义下的原有方案，并返回默认方案
	 */
	private DynamicConfigSchemeEntity findDefaultScheme(CommandContext commandContext,
			ProcessDefinitionEntity latestProcDef, Map<String, DynamicConfigSchemeEntity> oriSchemeMap) {
		// Fills oriSchemeMap as a side effect. Duplicate numbers keep the last scheme read; with
		// several defaults the last one wins; null means no default exists.
		DynamicConfigSchemeEntity defScheme = null;
		QFilter[] filters = { new QFilter("processdefinitionid", "=", latestProcDef.getId()) };
		List<DynamicConfigSchemeEntity> oriSchemes = commandContext.getDynamicConfigSchemeEntityManager()
				.findByQueryFilters(filters);
		for (DynamicConfigSchemeEntity scheme : oriSchemes) {
			oriSchemeMap.put(scheme.getNumber(), scheme);
			if (scheme.isAcquiescence()) {
				defScheme = scheme;
			}
		}
		return defScheme;
	}

	/**
	 * 导入方案按编码分组，默认方案使用原默认方案的编码
	 */
	private Map<String, DynamicObject> getNewSchemeMap(DynamicConfigSchemeEntity defScheme) {
		// The imported default is stored under the existing default's number so it lands in the
		// cover set. With no existing default it is dropped.
		List<DynamicObject> newSchemes = exportScheme.getSchemes();
		Map<String, DynamicObject> newSchemeMap = new HashMap<>();
		for (DynamicObject scheme : newSchemes) {
			if (Boolean.TRUE.equals(scheme.getBoolean("isdefault"))) {
				if (defScheme != null) {
					newSchemeMap.put(defScheme.getNumber(), scheme);
				}
				continue;
			}
			// Non-default schemes are keyed by their own number; a later duplicate replaces an
			// earlier one.
			newSchemeMap.put(scheme.getString("number"), scheme);
		}
		return newSchemeMap;
	}

	/**
	 * 待新增方案中来源标识与原方案相同的，改为覆盖原方案
	 */
	private void addCoverRemoveInsertSchemeKeys(Map<String, DynamicConfigSchemeEntity> oriSchemeMap,
			Map<String, DynamicObject> newSchemeMap, Set<String> oriSchemeKeys, Set<String> coverSchemeKeys,
			Set<String> insertSchemeKeys) {
		// Runs only when there are existing schemes and pending inserts. Each pending scheme's
		// source key, or its number when the source key is empty, is matched against existing
		// schemes' source keys.
		if (oriSchemeKeys != null && !oriSchemeKeys.isEmpty() && !insertSchemeKeys.isEmpty()) {
			Iterator<String> iterator = insertSchemeKeys.iterator();
			DynamicObject schemeObject = null;
			String sourceKey = null;
			DynamicConfigSchemeEntity schemeEntity = null;
			while (iterator.hasNext()) {
				String key = iterator.next();
				schemeObject = newSchemeMap.get(key);
				sourceKey = schemeObject.getString(ManagementConstants.SOURCEKEY);
				if (WfUtils.isEmpty(sourceKey)) {
					sourceKey = key;
				}
				for (String oriKey : oriSchemeKeys) {
					schemeEntity = oriSchemeMap.get(oriKey);
					// The first existing scheme with an equal source key wins; an existing scheme
					// without a source key never matches.
					if (sourceKey.equals(schemeEntity.getSourceKey())) {
						coverSchemeKeys.add(oriKey);
						// Moves the imported object under the existing number so coverSchemes
						// finds it. If that number was already a cover key, its mapping is
						// replaced by this scheme.
						newSchemeMap.put(oriKey, newSchemeMap.remove(key));
						iterator.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * 覆盖原有方案
	 */
	private void coverSchemes(CommandContext commandContext, Map<String, DynamicConfigSchemeEntity> oriSchemeMap,
			Map<String, DynamicObject> newSchemeMap, Set<String> coverSchemeKeys) {
		DynamicConfigSchemeEntity oriScheme = null;
		DynamicObject scheme = null;
		// Each cover key pairs one existing scheme with the imported object stored under the same
		// number.
		for (String key : coverSchemeKeys) {
			oriScheme = oriSchemeMap.get(key);
			scheme = newSchemeMap.get(key);
			// A pair whose default flags differ is logged and skipped, so defaults only ever cover
			// defaults.
			if (!Boolean.valueOf(oriScheme.isAcquiescence()).equals(scheme.getBoolean("isdefault"))) {
				logger.debug(String.format("原方案 %s 与导入方案 %s 编码[%s]相同但'是否默认'状态不同，覆盖失败！",
						oriScheme.getId(), scheme.get("id"), oriScheme.getNumber()));
				continue;
			}
			// Both resource kinds are overwritten, or created when the existing one is missing,
			// before the scheme is saved. This lets new resource ids be persisted by the update
			// below.
			updateResource(commandContext, oriScheme, JSONRESOURCE, scheme.getLong("jsonresourceid"));
			updateResource(commandContext, oriScheme, JSONPATCH, scheme.getLong(ManagementConstants.JSONPATCHID));
			// For the default scheme, the condition, state and name are left unchanged; the
			// description is copied for every scheme.
			if (!oriScheme.isAcquiescence()) {
				updateCondition(commandContext, oriScheme, scheme.getLong(ManagementConstants.CONDITIONID));
				oriScheme.setState(scheme.getString("state"));
				oriScheme.setName(scheme.getLocaleString("name"));
			}
			oriScheme.setDescription(scheme.getLocaleString("description"));
			// The scheme is saved first. Its dynamic partial data and base-data references are
			// then rebuilt from its BPMN JSON, instance and operation caches are cleared, and a
			// modify-log entry is written.
			commandContext.getDynamicConfigSchemeEntityManager().update(oriScheme);
			disposeSchemeDynamicPartial(commandContext, oriScheme);
			recordBaseDataRef(commandContext, oriScheme);
			logger.debug(String.format("覆盖导入方案 -- 清除流程实例缓存和操作缓存！%s ", oriScheme.getId()));
			DynamicSchemeUtil.disposeCache(commandContext, oriScheme);
			DynamicSchemeUtil.disposeOperationCache(commandContext, oriScheme,
					new GetConfigSchemeBpmnModelCmd(oriScheme.getId()).execute(commandContext));
			saveModelModifyLog(oriScheme, commandContext);
		}
	}

	/**
	 * 用导入的资源覆盖原方案资源
	 */
	private void updateResource(CommandContext commandContext, DynamicConfigSchemeEntity oriScheme,
			String resourceType, Long newResourceId) {
		// The existing resource id comes from the scheme according to the selector. Any other
		// selector keeps 0.
		Long oriResourceId = 0L;
		if (JSONRESOURCE.equals(resourceType)) {
			oriResourceId = oriScheme.getJsonResourceId();
		} else if (JSONPATCH.equals(resourceType)) {
			oriResourceId = oriScheme.getJsonPatchId();
		}
		ResourceEntityManager resManager = commandContext.getResourceEntityManager();
		ResourceEntity resource = resManager.findById(oriResourceId);
		DynamicObject newResource = getResourceDataById(exportScheme.getResources(), newResourceId);
		// If the scheme has no stored resource, one is created from the package and its id set on
		// the scheme, which coverSchemes persists. Nothing is created when the package lacks it
		// either.
		if (resource == null) {
			if (newResource != null) {
				Long createdId = createResourceEntity(commandContext, newResource).getId();
				if (JSONPATCH.equals(resourceType)) {
					oriScheme.setJsonPatchId(createdId);
				} else {
					oriScheme.setJsonResourceId(createdId);
				}
			}
			return;
		}
		ILocaleString content = null;
		// Data falls back to the content string when empty. A missing imported resource is logged,
		// and the unchanged resource is still updated.
		if (newResource != null) {
			String data = newResource.getString(DATA);
			if (WfUtils.isEmpty(data)) {
				data = newResource.getString(CONTENT);
			}
			resource.setData(data);
			content = newResource.getLocaleString(CONTENT);
			resource.setContent(content);
		} else {
			logger.debug(String.format("资源文件为空！OriResourceId: %s, NewResourceId: %s",
					oriResourceId, newResourceId));
		}
		resManager.update(resource);
		// Multilingual words are repaired only for non-patch resources with non-empty content, and
		// only when the scheme's definition and model are found.
		if (content != null && !WfUtils.isEmpty(content.toString()) && !JSONPATCH.equals(resourceType)) {
			ProcessDefinitionEntity procDefEntity = commandContext.getProcessDefinitionEntityManager()
					.findById(oriScheme.getProcDefId());
			if (procDefEntity != null) {
				ModelEntity model = commandContext.getModelEntityManager().findById(procDefEntity.getModelId());
				if (model != null) {
					ExtractMultiLanguageWordsUtil.repairMultiLangResWords(oriResourceId,
							model.getName().getLocaleValue_zh_CN(), model.getId(), model.getVersion());
					// The relation maps the package's resource id to the existing resource that
					// now holds its data.
					recordResourceRelation(newResourceId, model, oriScheme.getProcDefId(), oriResourceId);
				}
			}
		}
	}

	/**
	 * 用导入的条件覆盖原方案应用条件
	 */
	private void updateCondition(CommandContext commandContext, DynamicConfigSchemeEntity oriScheme,
			Long conditionId) {
		// The stored rule is found by the scheme's condition id, and the exported rule by the id
		// the imported scheme carries. Without a match nothing changes.
		ConditionalRuleEntity oriCondition = commandContext.getConditionRuleEntityManager()
				.findById(oriScheme.getConditionId());
		for (DynamicObject condrule : exportScheme.getConditionalrules()) {
			if (!conditionId.equals(condrule.get("id"))) {
				continue;
			}
			oriCondition.setShowtext(condrule.getLocaleString("showtext"));
			oriCondition.setPlugin(condrule.getString("plugin"));
			oriCondition.setExpression(condrule.getString("expression"));
			oriCondition.setDescription(condrule.getLocaleString("description"));
			// The rule's show text and expression are mirrored onto the scheme, which coverSchemes
			// saves afterwards.
			oriScheme.setConditionText(oriCondition.getShowtext());
			oriScheme.setConditionExpression(oriCondition.getExpression());
			updateConditionals(oriCondition, condrule);
			commandContext.getConditionRuleEntityManager().update(oriCondition);
			break;
		}
	}

	/**
	 * Replaces the whole entry list with new entries bound to the stored rule's id, each with a
	 * null id. Unlike createCondition, this path also carries entityNumber and seq.
	 */
	private void updateConditionals(ConditionalRuleEntity oriCondition, DynamicObject condrule) {
		DynamicObjectCollection items = condrule.getDynamicObjectCollection(ENTRYENTITY);
		List<ConditionalEntity> conditionals = new ArrayList<>();
		for (DynamicObject item : items) {
			conditionals.add(new ConditionalEntityImpl(null, oriCondition.getId(), item.getString("leftbracket"),
					item.getString("paramnumber"), item.getString("operation"), item.getString("value"),
					item.getString("rightbracket"), item.getString("logic"), item.getString("valuetype"),
					item.getString("entityNumber"), item.getInt("seq")));
		}
		oriCondition.setEntryentity(conditionals);
	}

	/**
	 * Linear search by id; returns null when none matches. The id must be non-null.
	 */
	private DynamicObject getResourceDataById(List<DynamicObject> resources, Long id) {
		for (DynamicObject resource : resources) {
			if (id.equals(resource.get("id"))) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * 覆盖导入时新增方案（默认方案除外）
	 */
	private void insertSchemes(CommandContext commandContext, Map<String, DynamicObject> schemeMap,
			Set<String> insertSchemeKeys, DynamicConfigSchemeEntity defScheme) {
		// Adds imported schemes that have no counterpart. Defaults are skipped because a default
		// is only ever covered.
		for (String key : insertSchemeKeys) {
			DynamicObject scheme = schemeMap.get(key);
			if (scheme.getBoolean("isdefault")) {
				continue;
			}
			// The id is cleared so insert assigns a new one. The number is regenerated through
			// generateNumber.
			DynamicConfigSchemeEntity newScheme = new DynamicConfigSchemeEntityImpl(scheme).clone();
			newScheme.setId(null);
			newScheme.setNumber(generateNumber(commandContext, newScheme.getNumber()));
			Long procDefId = null;
			// Without an existing default, the scheme gets no parent or definition id, and its
			// condition is created with a null definition id.
			if (defScheme != null) {
				procDefId = defScheme.getProcDefId();
				newScheme.setParentSchemeId(defScheme.getId());
				newScheme.setProcDefId(procDefId);
			}
			// Resources are copied with isdefault false, so their exported deployment id is kept.
			DynamicObject jsonResource = createSchemeResource(commandContext, scheme, JSONRESOURCE,
					exportScheme.getResources(), null, false);
			DynamicObject patchResource = createSchemeResource(commandContext, scheme, JSONPATCH,
					exportScheme.getResources(), null, false);
			if (jsonResource != null) {
				newScheme.setJsonResourceId(jsonResource.getLong("id"));
			} else {
				logger.debug("JsonResource 资源文件为空！" + key);
			}
			if (patchResource != null) {
				newScheme.setJsonPatchId(patchResource.getLong("id"));
			} else {
				logger.debug("patchResource 资源文件为空！" + key);
			}
			DynamicObject conditionalRule = createCondition(commandContext, scheme.getLong(ManagementConstants.CONDITIONID),
					exportScheme.getConditionalrules(), procDefId);
			if (conditionalRule != null) {
				newScheme.setConditionId(conditionalRule.getLong("id"));
			} else {
				logger.debug("方案应用条件为空！" + key);
			}
			// Inserted first, because both follow-up steps load the scheme's BPMN JSON by its new
			// id.
			commandContext.getDynamicConfigSchemeEntityManager().insert(newScheme);
			disposeSchemeDynamicPartial(commandContext, newScheme);
			recordBaseDataRef(commandContext, newScheme);
		}
	}

	/**
	 * Rebuilds the scheme's BPMN JSON from its id and records its dynamic partial data.
	 */
	private void disposeSchemeDynamicPartial(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		String modelJson = new GetConfigSchemeBpmnJsonStringCmd(scheme.getId(), null).execute(commandContext);
		BpmnModelUtil.disposeDynamicPartial(modelJson, scheme);
	}

	/**
	 * Builds the JSON again by id and records which base data the scheme references under its
	 * definition and scheme ids.
	 */
	private void recordBaseDataRef(CommandContext commandContext, DynamicConfigSchemeEntity scheme) {
		String modelJson = new GetConfigSchemeBpmnJsonStringCmd(scheme.getId(), null).execute(commandContext);
		BpmnModelUtil.recordBaseDataRef(modelJson, scheme.getProcDefId(), scheme.getId());
	}

	/**
	 * 导入流程方案
	 * 
	 * @param exportScheme
	 *            ExportScheme
	 * @param commandContext
	 * @return
	 */
	private Map<String, Object> importScheme(ExportScheme exportScheme,
			CommandContext commandContext) {
		// Unlike execute, a null package here is logged and yields null.
		if (exportScheme == null) {
			logger.debug("获取导入流程动态方案为空");
			return null;
		}
		List<DynamicObject> processConfigs = exportScheme.getProcessConfigs();
		List<DynamicObject> deployments = exportScheme.getDeployments();
		List<DynamicObject> participantModelCfgs = exportScheme
				.getParticipantmodelcfgs();
		List<DynamicObject> billSubject = exportScheme.getBillSubject();
		// Only the first exported process definition is imported; its key names the lock.
		String key = (String) exportScheme.getProcessDefinitions().get(0)
				.get("key");
		// 防止重复导入方案
		DLock lock = DLock
				.create(String.format(LockConstants.SCHEME_IMPORT, key),
						String.format("import process %s", key))
				.fastMode();
		try {
			lock.lock(); // 尝试加锁
			// 开启事务
			TXHandle tx = TX.requiresNew();
			try {
				// 导入流程分类
				ProcessCategoryEntity category = ImportExportProcessUtil
						.insertProcessCategoryIfNeed(commandContext,
								exportScheme.getCategories());
				// 导入发布信息
				insertDeployments(commandContext, deployments);
				// Read after insertDeployments, which writes the newly generated id into the first
				// deployment object. This requires at least one exported deployment.
				Long newDeploymentId = (Long) deployments.get(0).get("id");
				Long modelId = insertOrUpdateModel(commandContext,
						newDeploymentId, category);

				// The model must exist first because the definition stores the model id. Schemes
				// and configs then read the id and resource id of the definition returned here.
				DynamicObject processDefinition = insertProcessDefinitions(
						commandContext, exportScheme, newDeploymentId, modelId,
						category);

				// 导入动态方案
				List<DynamicConfigSchemeEntity> configSchemeEntities = insertSchemes(
						exportScheme, commandContext, processDefinition,
						newDeploymentId);

				insertProcessConfigs(exportScheme, processConfigs,
						processDefinition, commandContext);
				insertParticipantModelCfgs(commandContext,
						participantModelCfgs);
				insertBillSubject(commandContext, billSubject);

				insertCommonBaseDatas(commandContext, exportScheme);

				Long newProcDefId = processDefinition.getLong("id");
				synchronizeResourceWords(commandContext, parameter,
						newProcDefId);
				// 导入流程模型ID和流程定义id保存到返回值
				Map<String, Object> map = new HashMap<>();
				// newProcDefId and procDefId hold the same value.
				map.put("newModelId", modelId);
				map.put("newProcDefId", newProcDefId);
				map.put("configSchemeEntities", configSchemeEntities);

				map.put("procDefId", newProcDefId);
				// Runs last. Its failures are only logged, so they never roll back the import.
				createProcessInfos(commandContext, newProcDefId);
				return map;
			} catch (Exception ex) {
				// 报错自动Rollback
				tx.markRollback();
				// 抛出业务异常
				throw new KDBizException(
						String.format(ResManager.loadKDString("导入流程方案失败，类名：%1$s，原因：%2$s。", "ImportSchemeCmd_2", "bos-wf-engine"),
								ex.getClass().getSimpleName(), ex.getMessage()));
			} finally {
				tx.close();
			}
		} finally {
			// Released after the transaction is closed, so the lock is held until the transaction
			// is over.
			if (lock != null) {
				lock.close();
			}
		}
	}

	/**
	 * Swallows every exception and logs the stack trace, keeping the import result.
	 */
	private void createProcessInfos(CommandContext commandContext, Long procDefId) {
		try {
			new InitProcessInfoEntityCmd(procDefId).execute(commandContext);
		} catch (Exception e) {
			logger.error(String.format("initProcessInfoEntity failed! %s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
		}
	}

	/**
	 * Roles, org types and key auditors are inserted in the caller's transaction.
	 */
	private void insertCommonBaseDatas(CommandContext commandContext, ExportScheme exportScheme) {
		ImportExportProcessUtil.insertRoles(commandContext, exportScheme.getRoles());
		ImportExportProcessUtil.insertCommonBaseData(exportScheme.getOrgType(), "wf_orgtype", true, true, false, ENTRYENTITY);

		ImportExportProcessUtil.insertKeyAuditors(commandContext, exportScheme.getKeyAuditor());

		// 导入移动端表单配置，使用独立事务
		TXHandle tx = TX.requiresNew();
		try {
			ImportExportProcessUtil.insertCommonBaseData(exportScheme.getMobileFormConfig(), "bos_mobileformconfig", true, true, false, ENTRYENTITY);
		} catch (Exception ex) {
			// 报错自动Rollback
			tx.markRollback();
			throw ex;
		} finally {
			tx.close();
		}
		// 导入移动端单据摘要配置
		ImportExportProcessUtil.insertMobileBillSummaryCfg(parameter != null && parameter.isCoverSummaryCfg(), exportScheme.getMobileBillSummaryCfg());

		ImportExportProcessUtil.insertCommonAuditComment(exportScheme.getCommonAuditComment(), "wf_commonauditcommenttree", true, false, false, null);
		// 导入审批意见分组和表达式扩展数据
		ImportExportProcessUtil.insertCommonBaseData(exportScheme.getAuditCommentGroup(), "wf_auditcommentgroup", true, false, false, null);
		ImportExportProcessUtil.insertCommonBaseData(exportScheme.getExpressionExtension(), "wf_expressionext", true, false, false, null);
	}

	/**
	 * Each missing piece ends the sync quietly: no parameter, no source id, or no source or target
	 * definition.
	 */
	private void synchronizeResourceWords(CommandContext commandContext, ImportSchemeParameter parameter, Long targetProcDefId) {

		if (parameter == null) {
			return;
		}

		String srcProcDefId = parameter.getSyncResWordsId();

		if (WfUtils.isEmpty(srcProcDefId)) {
			return;
		}

		ProcessDefinitionEntityManager definitionEntityManager = commandContext.getProcessDefinitionEntityManager();
		// A non-numeric source id throws here. Inside the import's try block, that rolls back the
		// whole import.
		ProcessDefinitionEntity srcDefinition = definitionEntityManager.findById(Long.valueOf(srcProcDefId), "resourceid");
		if (srcDefinition == null) {
			return;
		}

		Long srcResourceId = srcDefinition.getResourceId();

		ProcessDefinitionEntity targetDefinition = definitionEntityManager.findById(targetProcDefId, "resourceid");
		if (targetDefinition == null) {
			return;
		}

		Long targetResourceId = targetDefinition.getResourceId();
		// Copies words from the source definition's resource to the target definition's resource.
		ExtractMultiLanguageWordsUtil.synchronizeResourceWords(srcResourceId, targetResourceId);
	}

	/**
	 * 获取流程校验结果
	 * @param latestProcDef
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getProcessValidationResults(ProcessDefinitionEntity latestProcDef) {
		List<Long> processDefinitionIds = new ArrayList<>();
		processDefinitionIds.add(latestProcDef.getId());

		Map<String, Object> validateInformation = new HashMap<>();

		boolean validate = true;
		// Validation is on unless a parameter turns it off.
		if (parameter != null && !parameter.isValidate()) {
			validate = false;
		}

		if (validate) {
			// 校验导入的流程
			List<ValidationError> results = Context.getProcessEngineConfiguration().getRepositoryService()
					.validateProcesses(processDefinitionIds);

			if (results != null && !results.isEmpty()) {
				String stringResult = SerializationUtils.toJsonString(results);
				validateInformation.put("validateResults", stringResult);
			}

			// procDefId is set only when validation ran, so with validation off the map is empty.
			validateInformation.put("procDefId", latestProcDef.getId());
		}

		return validateInformation;
	}

	/**
	 * 导入或更新模型（忽略增量）
	 * @param commandContext CommandContext
	 * @param newDeploymentId Long
	 * @return id
	 */
	private Long insertOrUpdateModel(CommandContext commandContext,
			Long newDeploymentId, ProcessCategoryEntity category) {
		// 升级导入还是全新导入 -> 根据key查询模型是否存在
		List<DynamicObject> processDefinitions = exportScheme
				.getProcessDefinitions();
		// A model with the same key means an upgrade; the first model found is updated. Otherwise
		// a new model is inserted.
		String key = (String) processDefinitions.get(0).get("key");
		List<ModelEntity> models = commandContext.getModelEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("key", "=", key) });

		if (models != null && !models.isEmpty()) {
			return updateModel(exportScheme, commandContext, newDeploymentId,
					models.get(0));
		} else {
			return insertModel(exportScheme, commandContext, newDeploymentId,
					category);
		}
	}

	/**
	 * 成功导入模型（忽略增量）后记录原始多语言资源id和新资源id的关系
	 */
	private void recordResourceRelation(Long originalResourceId,
			ModelEntity newModel, Long newProcdefId, Long newResourceId) {
		// Always relates against the first exported definition and passes isCover along.
		List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
		DynamicObject processDefinition = processDefinitions.get(0);
		ImportExportProcessUtil.insertOrUpdateResRelation(processDefinition, originalResourceId, newModel, newProcdefId, newResourceId, isCover);
	}

	/**
	 * 导入时更新模型
	 * @param commandContext
	 * @param newDeploymentId
	 * @param model
	 */
	private Long updateModel(ExportScheme exportScheme,
			CommandContext commandContext, Long newDeploymentId,
			ModelEntity model) {
		// Reads the latest definition before insertProcessDefinitions adds the new one.
		ProcessDefinitionEntity processDefinitionEntity = Context
				.getProcessEngineConfiguration()//
				.getRepositoryService().getLatestProcessDefinitionByKey(
						model.getKey());
		// cover时不需要版本号升级
		if (processDefinitionEntity != null && !isCover) {
			// Advances two steps from the latest definition version, while the new definition
			// advances one. The model therefore stays one ahead, as in insertModel, where a first
			// import gives definition 0001 and model 0002.
			model.setVersion(VersionUtils.getNextVersion(VersionUtils
					.getNextVersion(processDefinitionEntity.getVersion())));
		}

		// 更新部署id，部署的id发生了变化
		if (WfUtils.isNotEmpty(newDeploymentId)) {
			model.setDeploymentId(newDeploymentId);
		}
		List<DynamicObject> processDefinitions = exportScheme
				.getProcessDefinitions();
		String businessId = "";
		if (processDefinitions != null
				&& processDefinitions.get(0) != null
				&& processDefinitions.get(0).getString("businessid") != null) {
			businessId = processDefinitions.get(0).getString(
					"businessid");
		}
		// A blank business id falls back to the model key.
		model.setBusinessId(StringUtils.isBlank(businessId) ? String.valueOf(model.getKey()) : businessId);
		if (processDefinitions != null
				&& processDefinitions.get(0).get("primarysubprocess") != null) {
			model.setPrimarySubprocess(processDefinitions.get(0).getString(
					"primarysubprocess"));
		}
		commandContext.getModelEntityManager().update(model);

		// 获取原先资源
		Long bpmnJosnId = model.getBPMNXMLID();
		ResourceEntity bpmnJosnResource = (ResourceEntity) new GetSingleEntityCmd<>(bpmnJosnId, "wf_resource")
				.execute(commandContext);

		// 将默认方案的json资源作为建模json
		Map<String, Object> defaultJSONs = getDefualtSchemeResource(exportScheme);
		String data = null;
		ILocaleString content = null;
		String currentLanguage = null;
		if (defaultJSONs != null) {
			// The default scheme's JSON is used as the model JSON after its orgUnitId is replaced
			// with the current request's org.
			JSONObject dataJsonObject = setOrgUnitId((String) defaultJSONs.get(DATA));
			data = dataJsonObject == null ? null : JSONObject.toJSONString(dataJsonObject);
			content = (ILocaleString) defaultJSONs.get(CONTENT);
			currentLanguage = (String) defaultJSONs.get(CURRENTLANGUAGE);
		}
		String defaultJSON = "";
		// When the data string is empty, the localized content is used instead.
		if (WfUtils.isEmpty(data) && content != null) {
			defaultJSON = content.getLocaleValue();
		} else {
			defaultJSON = data;
		}
		// Adds the exported start-up condition to the main process before the model is written
		// back as JSON.
		BpmnModel newBpmnModel = getNewBpmnModel(exportScheme, commandContext, defaultJSON);
		String newBpmnJson = GraphCodecUtils.convertBpmnModelToJSON(newBpmnModel);
		bpmnJosnResource.setData(newBpmnJson);
		bpmnJosnResource.setCurrentLanguage(currentLanguage);
		bpmnJosnResource.setContent(content);
		commandContext.getResourceEntityManager().update(bpmnJosnResource);
		Long modelId = model.getId();
		// 刷新流程资源的有中文符号的名称及修复多语言资源信息
		BpmnModelUtil.disposeDynamicPartial(newBpmnJson, modelId);
		ExtractMultiLanguageWordsUtil.repairMultiLangResWords(bpmnJosnId,
				model.getName().getLocaleValue_zh_CN(), modelId,
				model.getVersion());
		// The package's own graph resource id defaults to 0 when no process model was exported.
		// The relation is recorded with definition id 0.
		Long originalResourceId = 0L;
		List<DynamicObject> processModels = exportScheme.getProcessModel();
		if (processModels != null && !processModels.isEmpty()) {
			originalResourceId = processModels.get(0).getLong("bpmnxmlid");
		}
		recordResourceRelation(originalResourceId, model, 0L, bpmnJosnId);
		return modelId;
	}

	/**
	 * Parses the JSON and sets properties.orgUnitId to the request's org. Missing properties cause
	 * an exception that is caught and logged, and the parsed object is returned without the
	 * change.
	 */
	private JSONObject setOrgUnitId(String data) {
		JSONObject dataJsonObject = JSONObject.parseObject(data);
		try {
			JSONObject properties = (JSONObject) dataJsonObject.get("properties");
			properties.put("orgUnitId", Long.valueOf(RequestContext.get().getOrgId()));
		} catch (Exception e) {
			logger.warn(String.format("ImportSchemeCmd,setOrgUnitId:set org error:%s", WfUtils.getExceptionStacktrace(e)));
		}
		return dataJsonObject;
	}

	private BpmnModel getNewBpmnModel(ExportScheme exportScheme,
			CommandContext commandContext, String defaultJSON) {
		// Only the first exported config's condition rule is considered. It is matched by
		// comparing ids as strings.
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(defaultJSON);
		List<DynamicObject> processConfigs = exportScheme.getProcessConfigs();
		if (processConfigs == null || processConfigs.isEmpty()) {
			return bpmnModel;
		}
		String condruleId = processConfigs.get(0).getString(ManagementConstants.CONDITIONNAL_RULE_ID);
		List<DynamicObject> conditionalrules = exportScheme
				.getConditionalrules();
		for (DynamicObject conditionalrule : conditionalrules) {
			if (!condruleId.equals(conditionalrule.getString("id"))) {
				continue;
			}
			ConditionalRuleEntity conditionRuleEntity = commandContext
					.getConditionRuleEntityManager().create();
			// Ids on the rule and its entries are cleared, so the model's start-up rule carries
			// only content, not links to stored rows.
			conditionRuleEntity.setId(null);// 需要置空
			// 多语言字段，需要将语言类型也写有，否则会报没有与取根据语言类型取到文本
			conditionRuleEntity.setShowtext(conditionalrule.getLocaleString("showtext"));
			conditionRuleEntity.setDescription(conditionalrule.getLocaleString("description"));
			conditionRuleEntity.setExpression(conditionalrule.getString("expression"));
			conditionRuleEntity.setPlugin(conditionalrule.getString("plugin"));
			conditionRuleEntity.setType(conditionalrule.getString("type"));
			DynamicObjectCollection entryEntityObjects = conditionalrule.getDynamicObjectCollection(ENTRYENTITY);
			List<ConditionalEntity> entryentity = new ArrayList<>();
			for (DynamicObject entryEntityObject : entryEntityObjects) {
				ConditionalEntity conditionalEntity = new ConditionalEntityImpl();
				conditionalEntity.setId(null);
				conditionalEntity.setLeftbracket(entryEntityObject
						.getString("leftbracket"));
				conditionalEntity.setParamnumber(entryEntityObject
						.getString("paramnumber"));
				conditionalEntity.setOperation(entryEntityObject
						.getString("operation"));
				conditionalEntity.setValue(entryEntityObject.getString("value"));
				conditionalEntity.setRightbracket(entryEntityObject
						.getString("rightbracket"));
				conditionalEntity.setLogic(entryEntityObject.getString("logic"));
				conditionalEntity.setValuetype(entryEntityObject
						.getString("valuetype"));
				entryentity.add(conditionalEntity);
			}
			conditionRuleEntity.setEntryentity(entryentity);
			conditionRuleEntity.setElementid(conditionalrule
					.getString("elementid"));
			conditionRuleEntity.setProperty(conditionalrule
					.getString("property"));
			// The first matching rule becomes the main process's start-up condition.
			bpmnModel.getMainProcess().setStartupcondrule(conditionRuleEntity);
			break;
		}
		return bpmnModel;
	}

	/**
	 * 插入模型
	 * @param exportScheme
	 * @param commandContext
	 * @param newDeploymentId
	 * @return id
	 */
	private Long insertModel(ExportScheme exportScheme, CommandContext commandContext,
			Long newDeploymentId, ProcessCategoryEntity category) {

		// 将默认的方案的json资源作为建模json
        Map<String, Object> defaultJSONs = getDefualtSchemeResource(exportScheme);
        String data = null;
		ILocaleString content = null;
		String currentLanguage = null;
        if(defaultJSONs!=null){
        	data = (String) defaultJSONs.get(DATA);
        	content = (ILocaleString) defaultJSONs.get(CONTENT);
        	currentLanguage = (String) defaultJSONs.get(CURRENTLANGUAGE);
        }
        // The default scheme's data, or its content when the data is empty, is the source JSON for
        // both graph resources.
        String defaultJSON = "";
        if(WfUtils.isEmpty(data)  && content != null){
			defaultJSON = content.getLocaleValue();
        }else{
        	defaultJSON = data;
        }
        BpmnModel bpmnModel = getNewBpmnModel(exportScheme,
				commandContext, defaultJSON);
		// Creates two resources named "<key>.graph_json" and "<key>.graph_xml" from the same BPMN
		// model. Neither has a deployment id; only the JSON one receives content and language.
		ResourceEntity graphJson = commandContext.getResourceEntityManager().create();

		List<DynamicObject> processDefinitions = exportScheme.getProcessDefinitions();
		DynamicObject processDef = processDefinitions.get(0);
		String modelKey = (String) processDef.get("key");
		String businessId = (String) processDef.get("businessid");

		// 插入json资源
		String graphJsonName = String.format("%s.%s", modelKey, "graph_json");
		graphJson.setId(null);
		graphJson.setName(graphJsonName);
		graphJson.setDeploymentId(null);
		String graphJsonString = GraphCodecUtils.convertBpmnModelToJSON(bpmnModel);
		graphJson.setData(graphJsonString);
		graphJson.setGenerated(false);
		graphJson.setCurrentLanguage(currentLanguage);
		graphJson.setContent(content);
		commandContext.getResourceEntityManager().insert(graphJson);

		// 插入xml资源
		String graphXmlName = String.format("%s.%s", modelKey, "graph_xml");
		ResourceEntity graphXml = commandContext.getResourceEntityManager().create();
		graphXml.setId(null);
		graphXml.setName(graphXmlName);
		graphXml.setDeploymentId(null);
		graphXml.setData(GraphCodecUtils.convertBpmnModelToXML(bpmnModel));
		graphXml.setGenerated(false);
		commandContext.getResourceEntityManager().insert(graphXml);

		// 插入建模数据
		ModelEntity model = commandContext.getModelEntityManager().create();
		// Read only after graphJson was inserted, which is when it has an id.
		Long graphJsonId = graphJson.getId();
		model.setBPMNXMLID(graphJsonId);
		model.setGraphId(graphXml.getId());
		// New models start at version 0002, one ahead of the first definition version 0001.
		model.setVersion("0002");
		model.setDeploymentId(newDeploymentId);
		model.setPublish(true);

		// Org, creator, modifier and dates come from the current request and the engine clock, not
		// from the package.
		model.setOrgUnitId(RequestContext.get().getOrgId());
		model.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		model.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
		model.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		model.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		model.setKey(modelKey);
		model.setBusinessId(
				StringUtils.isBlank(businessId) ? modelKey : businessId);
		if (processDef.get("primarysubprocess") != null) {
			model.setPrimarySubprocess(processDef.getString("primarysubprocess"));
		}

		String modelName = processDef.getString("name");
		model.setName(modelName);
		model.setDescription(processDef.getString("description"));
		model.setCategory(category.getId());
		model.setEntraBill(processDef.getString("entrabill"));
		// The entry bill id falls back to entrabillid_id, and the application id to the one looked
		// up from that bill.
		String entraBillId = WfUtils.isEmpty(processDef.getString("entrabillid"))
				? processDef.getString("entrabillid_id") : processDef.getString("entrabillid");
		model.setEntraBillId(entraBillId);
		String applicationId = processDef.getString("applicationid");
		if (WfUtils.isEmpty(applicationId)) {
			applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
		}
		model.setApplicationId(applicationId);
		model.setOperation(processDef.getString("operation"));
		model.setType(processDef.getString("type"));
		// 防止插建模时，如果数据库已经存在该key重复抛错
		String entityNumber = processDef.getString("key");
		QFilter filters = new QFilter("key", "=", entityNumber);
		boolean exist = QueryServiceHelper.exists("wf_model", new QFilter[] { filters });
		if (exist) {
			String fields = commandContext.getModelEntityManager().getSelectFields();
			DynamicObject[] existModels = BusinessDataServiceHelper.load("wf_model", fields, new QFilter[] { filters }, null);
			for (int i = 0; i < existModels.length; i++) {
				DynamicObject existModel = existModels[i];
				commandContext.getModelEntityManager().delete((Long) existModel.get("id"));
			}
		}
		commandContext.getModelEntityManager().insert(model);
		Long modelId = model.getId();
		// 刷新流程资源的有中文符号的名称及修复多语言资源信息
		BpmnModelUtil.disposeDynamicPartial(graphJsonString, modelId);
		ExtractMultiLanguageWordsUtil.repairMultiLangResWords(graphJsonId, modelName, modelId, model.getVersion());
		// The package's graph resource id, 0 when absent, is related to the new JSON resource,
		// with definition id 0.
		Long originalResourceId = 0L;
		List<DynamicObject> processModels = exportScheme.getProcessModel();
		if (processModels != null && !processModels.isEmpty()) {
			originalResourceId = processModels.get(0).getLong("bpmnxmlid");
		}
		recordResourceRelation(originalResourceId, model, 0L, graphJsonId);
		return modelId;
	}
	
	/**
	 * 获取默认方案
	 *
	 * @param exportScheme
	 * @return
	 */
	private Map<String, Object> getDefualtSchemeResource(ExportScheme exportScheme) {
		// Takes the first default scheme's JSON resource id as a string. Comparing it with each
		// resource's key string matches on value regardless of numeric type; for example, 1001
		// matches a key that prints as 1001.
		List<DynamicObject> schemes = exportScheme.getSchemes();
		String jsonresourceid = "";
		Map<String, Object> datas = new HashMap<>();
		for (DynamicObject s : schemes) {
			if (s.getBoolean("isdefault")) {
				jsonresourceid = String.valueOf(s.get("jsonresourceid"));
				break;
			}
		}
		
		List<DynamicObject> resources = exportScheme.getResources();
		for (DynamicObject r : resources) {
			if (jsonresourceid.equals(r.getPkValue().toString())) {
				datas.put(DATA, r.getString(DATA));
				datas.put(CONTENT, r.getLocaleString(CONTENT));
				datas.put(CURRENTLANGUAGE, r.getString(CURRENTLANGUAGE));
				// Returns data, content and language of the first match, or null when no resource
				// matches.
				return datas;
			}
		}
		return null;
	}

	/**
	 * 导入流程发布信息
	 *
	 * @param commandContext
	 * @param deployments
	 */
	private void insertDeployments(CommandContext commandContext,
			List<DynamicObject> deployments) {
		if (deployments == null || deployments.isEmpty()) {
			return;
		}

		DeploymentEntityManager deployEntityManager = commandContext.getDeploymentEntityManager();
		// 序列值预获取
		long[] deploymentIds = ORM.create().genLongIds("wf_deployment", deployments.size());
		int i = 0;
		for (DynamicObject deployment : deployments) {
			deployment.set("id", deploymentIds[i]);
			// 设置部署名称，不要和原有的名称一样
			String deployName = "publish" + System.currentTimeMillis();
			deployment.set("name", deployName);
			deployment.set(ManagementConstants.DEPLOYMENT_TIME, Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			deployEntityManager.insert(deployEntityManager.create(deployment));
			++i;
		}

	}

	/**
	 * 插入流程定义
	 *
	 * @param commandContext
	 * @param scheme
	 * @param newDeploymentId
	 * @param modelId
	 */
	private DynamicObject insertProcessDefinitions(CommandContext commandContext, ExportScheme scheme,
			Long newDeploymentId, Long modelId, ProcessCategoryEntity category) {

		List<DynamicObject> processDefinitions = scheme.getProcessDefinitions();
		DynamicObject processDefinition = processDefinitions.get(0);
		String key = processDefinition.getString("key");

		ProcessDefinitionEntity processDefinitionEntity = Context
				.getProcessEngineConfiguration().getRepositoryService()
				.getLatestProcessDefinitionByKey(key);
		// 升级导入还是全新导入
		String procdefVersion = "";
		// An upgrade marks the old latest definition historical and takes its next version; a
		// first import starts at 0001.
		if (processDefinitionEntity != null) {
			procdefVersion = VersionUtils
					.getNextVersion(processDefinitionEntity.getVersion());
			processDefinitionEntity.setVersionState(ManagementConstants.HISTORICAL);
			commandContext.getProcessDefinitionEntityManager().update(
					processDefinitionEntity);
		} else {
			procdefVersion = "0001";
		}
		// 插入资源
		Long originalResourceId = processDefinition.getLong("resourceid");
		DynamicObject resourceObject = createSchemeResource(commandContext,
				originalResourceId, scheme.getResources(), newDeploymentId, true);
		Long resourcePK = null;
		String data = null;
		String content = null;
		if (resourceObject != null) {
			resourcePK = (Long) resourceObject.getPkValue();
			// The copy's data gets the current org in properties.orgUnitId. This data, or the
			// content when the data is empty, builds the BPMN model for event subscriptions.
			JSONObject dataJsonObject = setOrgUnitId(resourceObject.getString(DATA));
			data = JSONObject.toJSONString(dataJsonObject);
			resourceObject.set(DATA, data);
			content = resourceObject.getLocaleString(CONTENT).getLocaleValue();
		}

		// 提取流程属性中的多语言字段
		ModelEntity model = commandContext.getModelEntityManager().findById(modelId);

		// Words are repaired only when the model exists.
		if (model != null) {
			ExtractMultiLanguageWordsUtil.repairMultiLangResWords(resourcePK,
					model.getName().getLocaleValue_zh_CN(), modelId,
					model.getVersion());
		}
		ProcessDefinitionEntity definitionEntity = commandContext.getProcessDefinitionEntityManager().create();
		definitionEntity.setResourceId(resourcePK);
		definitionEntity.setVersionState(ManagementConstants.NEWEST);
		definitionEntity.setDeploymentId(newDeploymentId);
		definitionEntity.setModelId(modelId);

		String businessId = processDefinition.getString("businessid");
		businessId = StringUtils.isEmpty(businessId) ? key : businessId;
		definitionEntity.setBusinessId(businessId);

		// Org, creator, modifier, publisher name and dates come from the current request and
		// clock.
		definitionEntity.setOrgUnitId(RequestContext.get().getOrgId());
		definitionEntity.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		definitionEntity.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
		definitionEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		definitionEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());

		definitionEntity.setKey(processDefinition.getString("key"));
		definitionEntity.setCategory(processDefinition.getString("category"));
		definitionEntity.setCategoryName(category.getName());
		definitionEntity.setVersion(procdefVersion);
		definitionEntity.setGraphicalDefined(true);
		// The new definition starts as graphically defined, newest and disabled.
		definitionEntity.setEnable("disable");
		definitionEntity.setEntraBill(processDefinition.getString("entrabill"));
		String entraBillId = WfUtils.isEmpty(processDefinition.getString("entrabillid"))
				? processDefinition.getString("entrabillid_id") : processDefinition.getString("entrabillid");
		definitionEntity.setEntraBillId(entraBillId);
		String applicationId = processDefinition.getString("applicationid");
		if (WfUtils.isEmpty(applicationId)) {
			applicationId = WfUtils.getApplicationIdByBillId(entraBillId);
		}
		definitionEntity.setApplicationId(applicationId);
		definitionEntity.setOperation(processDefinition.getString("operation"));
		definitionEntity.setParentProcId(processDefinition.getLong("parentprocid"));
		definitionEntity.setType(processDefinition.getString("type"));
		definitionEntity.setCategoryId(category.getId());
		definitionEntity.setName(processDefinition.getLocaleString("name"));
		definitionEntity.setDescription(processDefinition.getLocaleString("description"));
		definitionEntity.setVersionDesc(processDefinition.getString(ManagementConstants.VERSION_DESCRIPTION));
		definitionEntity.setPublishName(WfUtils.findUserName(Long.valueOf(RequestContext.get().getUserId())));
		if (processDefinition.get("primarysubprocess") != null) {
			definitionEntity.setPrimarySubprocess(processDefinition.getString("primarysubprocess"));
		}
		// Follow-ups need the new definition id: the resource relation, start-event signal
		// subscriptions, one info row per process operation, and a cache refresh for the entry
		// bill's operations.
		commandContext.getProcessDefinitionEntityManager().insert(definitionEntity);
		recordResourceRelation(originalResourceId, model, definitionEntity.getId(), resourcePK);
		BpmnModel bpmnModel = disposeEventSubscription(commandContext, procdefVersion, data, content, definitionEntity);
		List<ProcessOperation> operations = insertProcessDefinitionInfoEntity(commandContext, definitionEntity, bpmnModel);
		WfCacheHelper.updateProcessDefWhenStateChange(commandContext, definitionEntity.getEntraBill(), operations);
		return definitionEntity.getDynamicObject();
	}

	private BpmnModel disposeEventSubscription(CommandContext commandContext, String procdefVersion, String data,
			String content, ProcessDefinitionEntity definitionEntity) {
		// Biz flows add their signal subscriptions through BizFlowUtil and skip the start-event
		// scan.
		BpmnModel bpmnModel = ProcessDefinitionUtil
				.getBpmnModel(WfUtils.isNotEmpty(data) ? data : content);
		if (BizFlowUtil.isBizFlow(bpmnModel)) {
			BizFlowUtil.addBizFlowSignalEventSubscriptions(commandContext,
					definitionEntity, bpmnModel.getMainProcess(), bpmnModel);
			return bpmnModel;
		}
		// Only the first start event is examined, and only its first event definition. The loop
		// ends at that event even when it has no definitions.
		for (FlowElement element : bpmnModel.getMainProcess()
				.getFlowElements()) {
			if (element instanceof StartEvent) {
				StartEvent startEvent = (StartEvent) element;
				if (CollectionUtil
						.isNotEmpty(startEvent.getEventDefinitions())) {
					EventDefinition eventDefinition = startEvent
							.getEventDefinitions().get(0);
					insertEventSubscription(commandContext, procdefVersion,
							definitionEntity, bpmnModel, startEvent,
							eventDefinition);
				}
				break;
			}
		}
		return bpmnModel;
	}

	private void insertEventSubscription(CommandContext commandContext,
			String procdefVersion, ProcessDefinitionEntity definitionEntity,
			BpmnModel bpmnModel, StartEvent startEvent,
			EventDefinition eventDefinition) {
		// Other event definition types create no subscription.
		if (eventDefinition instanceof SignalEventDefinition) {
			SignalEventDefinition signalEventDefinition = (SignalEventDefinition) eventDefinition;
			SignalEventSubscriptionEntity subscriptionEntity = commandContext
					.getEventSubscriptionEntityManager()
					.createSignalEventSubscription();
			Signal signal = bpmnModel.getSignal(signalEventDefinition
					.getSignalRef());
			// The event name is the declared signal's name, or the raw signal reference when the
			// model does not declare that signal.
			if (signal != null) {
				subscriptionEntity.setEventName(signal.getName());
			} else {
				subscriptionEntity.setEventName(signalEventDefinition
						.getSignalRef());
			}
			subscriptionEntity.setActivityId(startEvent.getId());
			subscriptionEntity.setProcessDefinitionId(definitionEntity.getId());
			subscriptionEntity.setVersion(procdefVersion);
			commandContext.getEventSubscriptionEntityManager().insert(
					subscriptionEntity);
		}
	}

	private List<ProcessOperation> insertProcessDefinitionInfoEntity(
			CommandContext commandContext,
			ProcessDefinitionEntity definitionEntity, BpmnModel bpmnModel) {
		BpmnDeploymentHelper bpmnDeploymentHelper = new BpmnDeploymentHelper();
		// With no operations, the null or empty result is returned as is and no rows are inserted.
		List<ProcessOperation> operations = bpmnDeploymentHelper
				.getAllProcessOperations(bpmnModel);
		if (operations == null || operations.isEmpty()) {
			return operations;
		}
		for (ProcessOperation po : operations) {
			ProcessDefinitionInfoEntity entity = getProcessDefinitionInfoEntity(
					po.getElement(), definitionEntity, po.getOp(),
					po.getEntityNumber());
			commandContext.getProcessDefinitionInfoEntityManager().insert(
					entity);
		}
		return operations;
	}

	private ProcessDefinitionInfoEntity getProcessDefinitionInfoEntity(
			BaseElement element, ProcessDefinitionEntity processDefinition,
			String operation, String entityNumber) {
		ProcessDefinitionInfoEntityImpl infoEntityImpl = new ProcessDefinitionInfoEntityImpl();
		// Operations without an element get a null activity id.
		infoEntityImpl.setActId(element == null ? null : element.getId());
		infoEntityImpl.setEntityNumber(entityNumber);
		infoEntityImpl.setOperation(operation);
		infoEntityImpl.setProcessDefinitionId(processDefinition.getId());
		return infoEntityImpl;
	}

	/**
	 * 插入方案和条件
	 *
	 * @param exportScheme
	 * @param commandContext
	 * @param newDeploymentId
	 * @return
	 */
	private List<DynamicConfigSchemeEntity> insertSchemes(ExportScheme exportScheme,
			CommandContext commandContext, DynamicObject processDefinition,
			Long newDeploymentId) {
		// 方案
		List<DynamicObject> schemes = exportScheme.getSchemes();
		// With no schemes this returns null, which importScheme stores as configSchemeEntities.
		if (schemes == null || schemes.isEmpty()) {
			return null;
		}

		Long parentSchemeId = null;
		List<DynamicConfigSchemeEntity> rets = new ArrayList<>();
		// 将父方案的ID记入子方案中
		for (int i = 0; i < schemes.size(); i++) {
			DynamicObject scheme = schemes.get(i);
			// 父方案
			if (scheme.getBoolean("isdefault")) {
				boolean isdefault = scheme.getBoolean("isdefault");
				DynamicConfigSchemeEntity parentScheme = insertScheme(
						commandContext, exportScheme, processDefinition,
						scheme, parentSchemeId, newDeploymentId, isdefault);
				parentSchemeId = parentScheme.getId();
				rets.add(parentScheme);
				break;
			}
		}
		// 子方案
		for (int k = 0; k < schemes.size(); k++) {
			DynamicObject scheme = schemes.get(k);
			if (!scheme.getBoolean("isdefault")) {
				DynamicConfigSchemeEntity scheme_ = insertScheme(commandContext,
						exportScheme, processDefinition, scheme,
						parentSchemeId, newDeploymentId, false);
				rets.add(scheme_);
			}
		}
		// 增加BPMN和流程方案的单据动态关联信息
		for (int j = 0; j < rets.size(); j++) {
			DynamicConfigSchemeEntity scheme = rets.get(j);
			Long schemeId = scheme.getId();
			String modelJson = new GetConfigSchemeBpmnJsonStringCmd(schemeId, null).execute(commandContext);
			BpmnModelUtil.disposeDynamicPartial(modelJson, scheme);
			BpmnModelUtil.recordBaseDataRef(modelJson, scheme.getProcDefId(), scheme.getId());
		}
		return rets;
	}

	/**
	 * 插入方案
	 *
	 * @param commandContext
	 * @param exportScheme
	 * @param processDefinition
	 * @param scheme
	 * @param parentSchemeId
	 * @param newDeploymentId
	 * @param isdefault
	 * @return
	 */
	private DynamicConfigSchemeEntity insertScheme(
			CommandContext commandContext, ExportScheme exportScheme,
			DynamicObject processDefinition, DynamicObject scheme,
			Long parentSchemeId, Long newDeploymentId, boolean isdefault) {
		// The definition object is the newly inserted one, so id, resourceid, key and version are
		// the new values.
		Long proDefId = processDefinition.getLong("id");
		DynamicConfigSchemeEntity schemeEntity = commandContext.getDynamicConfigSchemeEntityManager().create();
		// 条件
		DynamicObject rule = createCondition(commandContext, scheme.getLong(ManagementConstants.CONDITIONID), exportScheme.getConditionalrules(), proDefId);
		if (rule != null) {
			schemeEntity.setConditionId((Long) rule.getPkValue());
			schemeEntity.setConditionExpression(rule.getString("expression"));
		}

		schemeEntity.setParentSchemeId(parentSchemeId);
		schemeEntity.setProcDefId(proDefId);
		schemeEntity.setCreatorId(Long.valueOf(RequestContext.get().getUserId()));
		schemeEntity.setModifierId(Long.valueOf(RequestContext.get().getUserId()));
		schemeEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
		schemeEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());

		DynamicObject pathRes = createSchemeResource(commandContext, scheme, JSONPATCH, exportScheme.getResources(), newDeploymentId, false);
		schemeEntity.setJsonPatchId(pathRes == null ? null : (Long) pathRes.getPkValue());
		schemeEntity.setAcquiescence(isdefault);
		// The default scheme is enabled and uses the new definition's resource as its JSON. Its
		// number is derived from the key and new version, and its source key equals that number.
		if (isdefault) {
			schemeEntity.setState("enable");
			schemeEntity.setJsonResourceId(processDefinition.getLong("resourceid"));
			schemeEntity.setNumber(DynamicSchemeUtil.getDefaultSchemeNumber(processDefinition.getString("key"), processDefinition.getString("version")));
			schemeEntity.setSourceKey(schemeEntity.getNumber());
		} else {
			// Others start with an empty state, get a copy of their own JSON resource and a
			// generated number. Their source key falls back to the exported number, which lets a
			// later cover import match them.
			schemeEntity.setState("");
			// 插入资源
			DynamicObject jsonRes =createSchemeResource(commandContext, scheme, JSONRESOURCE,exportScheme.getResources(), newDeploymentId, false);
			schemeEntity.setJsonResourceId(jsonRes == null ? null : (Long) jsonRes.getPkValue());
			String schemeNumber = scheme.getString("number");
			schemeEntity.setNumber(generateNumber(commandContext, schemeNumber));
			String sourceKey = scheme.getString(ManagementConstants.SOURCEKEY);
			if (WfUtils.isEmpty(sourceKey)) {
				sourceKey = scheme.getString("number");
			}
			schemeEntity.setSourceKey(sourceKey);
		}
		schemeEntity.setName(scheme.getLocaleString("name"));
		schemeEntity.setDescription(scheme.getLocaleString("description"));
		schemeEntity.setConditionText(scheme.getLocaleString(ManagementConstants.CONDITIONTEXT));
		// Keeps the exported scheme id as the old scheme id.
		schemeEntity.setOldSchemeId(scheme.getLong("id"));
		commandContext.getDynamicConfigSchemeEntityManager().insert(schemeEntity);
		return schemeEntity;
	}

	private String generateNumber(CommandContext commandContext, String schemeNumber) {
		// Numbers made of word characters, then "_sync", then optional digits use the sync helper;
		// every other number uses the imported-number helper. Example: "abc_sync2" and "a_b_sync"
		// take the first branch, "abc" the second.
		if (schemeNumber.matches("((^[\\w]+)_sync)\\d*$")) {
			return DynamicSchemeUtil.getSynchronizeSchemeNumber(commandContext, schemeNumber);
		} else {
			return DynamicSchemeUtil.getImportedSchemeNumber(commandContext, schemeNumber);
		}
	}

	/**
	 * 创建跟随主流程的方案资源
	 */
	private DynamicObject createSchemeResource(CommandContext commandContext, Long schemeResId,
			List<DynamicObject> resources, Long newDeploymentId, boolean isdefault) {
		// Returns null for an empty resource list, an empty id or an unknown id; otherwise it
		// inserts a copy of the matching resource.
		if (resources == null || resources.isEmpty()) {
			return null;
		}
		if (WfUtils.isEmpty(schemeResId)) {
			return null;
		}
		DynamicObject resourceObject = findDefaultSchemeResource(resources, newDeploymentId, isdefault, schemeResId);
		if (resourceObject != null) {
			ResourceEntity resourceEntity = createResourceEntity(commandContext, resourceObject);
			return resourceEntity.getDynamicObject();
		} else {
			return null;
		}
	}

	/**
	 * 创建资源
	 *
	 * @param commandContext
	 * @param scheme
	 * @param resourceType
	 * @param resources
	 * @param newDeploymentId
	 * @return
	 */
	private DynamicObject createSchemeResource(CommandContext commandContext,
			DynamicObject scheme, String resourceType,
			List<DynamicObject> resources, Long newDeploymentId, boolean isdefault) {
		// 资源
		Long schemeResId = 0L;
		// The resource id is chosen by the selector; any other selector keeps 0, which the
		// emptiness check below is expected to reject.
		if (JSONRESOURCE.equals(resourceType)) {
			schemeResId = scheme.getLong("jsonresourceid");
		} else if (JSONPATCH.equals(resourceType)) {
			schemeResId = scheme.getLong(ManagementConstants.JSONPATCHID);
		}
		if (resources == null || resources.isEmpty()) {
			return null;
		}
		if (WfUtils.isEmpty(schemeResId)) {
			return null;
		}
		DynamicObject resourceObject = findDefaultSchemeResource(resources, newDeploymentId, isdefault, schemeResId);
		if (resourceObject == null) {
			return null;
		}
		ResourceEntity resourceEntity = createResourceEntity(commandContext, resourceObject);

		// Words are repaired only for non-patch copies with content. The model comes from the
		// scheme's exported processdefinitionid, and if no such definition exists here the copy is
		// returned without repair.
		ILocaleString content = resourceEntity.getContent();
		if (content != null && !WfUtils.isEmpty(content.toString())
				&& !JSONPATCH.equals(resourceType)) {
			Long procDefId = scheme.getLong("processdefinitionid");
			ProcessDefinitionEntity procDefEntity = commandContext.getProcessDefinitionEntityManager()
					.findById(procDefId);
			if (procDefEntity == null) {
				return resourceEntity.getDynamicObject();
			}
			ModelEntity model = commandContext.getModelEntityManager().findById(procDefEntity.getModelId());
			if(model!=null){
				ExtractMultiLanguageWordsUtil.repairMultiLangResWords(resourceEntity.getId(),
						model.getName().getLocaleValue_zh_CN(), model.getId(),
						model.getVersion());
				// Relates the package's resource id to the new copy.
				recordResourceRelation(resourceObject.getLong("id"), model, procDefId, resourceEntity.getId());
			}
		}
		return resourceEntity.getDynamicObject();
	}

	private DynamicObject findDefaultSchemeResource(List<DynamicObject> resources, Long newDeploymentId,
			boolean isdefault, Long schemeResId) {
		DynamicObject resourceObject = null;
		for (DynamicObject resource : resources) {
			// First primary-key match wins. With isdefault, the exported object's deployment id is
			// overwritten, and later readers of the same object see it.
			if (schemeResId.equals(resource.getPkValue())) {
				resourceObject = resource;
				if (isdefault) {
					resourceObject.set("deploymentid", newDeploymentId);
				}
				break;
			}
		}
		return resourceObject;
	}

	private ResourceEntity createResourceEntity(CommandContext commandContext, DynamicObject resourceObject) {
		ResourceEntity resourceEntity = commandContext.getResourceEntityManager().create();
		// The id is cleared so insert assigns one. Empty data falls back to the content string,
		// and the deployment id is taken from the exported object.
		resourceEntity.setId(null);
		resourceEntity.setName(resourceObject.getString("name"));
		resourceEntity.setDeploymentId(resourceObject.getLong("deploymentid"));

		String data = resourceObject.getString(DATA);
		if (WfUtils.isEmpty(data)) {
			data = resourceObject.getString(CONTENT);
		}
		resourceEntity.setData(data);
		resourceEntity.setGenerated(resourceObject.getBoolean("generated"));
		resourceEntity.setCurrentLanguage(resourceObject.getString(CURRENTLANGUAGE));
		resourceEntity.setContent(resourceObject.getLocaleString(CONTENT));
		commandContext.getResourceEntityManager().insert(resourceEntity);
		return resourceEntity;
	}

	private DynamicObject createCondition(CommandContext commandContext, Long conditionId,
			List<DynamicObject> conditionalrules, Long processDefinitionId) {
		// Returns null for no rules, an empty id, or an id matching no rule.
		if (conditionalrules == null || conditionalrules.isEmpty()) {
			return null;
		}
		if (WfUtils.isEmpty(conditionId)) {
			return null;
		}
		DynamicObject conditionalruleObject = null;
		for (DynamicObject conditionalrule : conditionalrules) {
			if (conditionId.equals(conditionalrule.getPkValue())) {
				conditionalruleObject = conditionalrule;
				break;
			}
		}
		if (conditionalruleObject != null) {
			DynamicObjectCollection conditions = conditionalruleObject
					.getDynamicObjectCollection(ENTRYENTITY);
			ConditionalRuleEntity conditionalRuleEntity = commandContext.getConditionRuleEntityManager().create();

			// Entries are copied without ids; the rule gets a new id and the given definition id,
			// which may be null.
			List<ConditionalEntity> detail = new ArrayList<>();
			for (DynamicObject condition : conditions) {
				ConditionalEntity conditionalEntity = new ConditionalEntityImpl();
				conditionalEntity.setLeftbracket(condition
						.getString("leftbracket"));
				conditionalEntity.setParamnumber(condition
						.getString("paramnumber"));
				conditionalEntity.setOperation(condition.getString("operation"));
				conditionalEntity.setValue(condition.getString("value"));
				conditionalEntity.setRightbracket(condition
						.getString("rightbracket"));
				conditionalEntity.setLogic(condition.getString("logic"));
				conditionalEntity.setValuetype(condition.getString("valuetype"));
				detail.add(conditionalEntity);
			}

			conditionalRuleEntity.setEntryentity(detail);

			conditionalRuleEntity.setId(null);
			conditionalRuleEntity.setProcdefid(processDefinitionId);
			conditionalRuleEntity.setType(conditionalruleObject
					.getString("type"));
			conditionalRuleEntity.setElementid(conditionalruleObject
					.getString("elementid"));
			conditionalRuleEntity.setValidtime(conditionalruleObject
					.getDate(ManagementConstants.VALIDTIME));
			conditionalRuleEntity.setExpression(conditionalruleObject
					.getString("expression"));
			conditionalRuleEntity.setPlugin(conditionalruleObject
					.getString("plugin"));
			conditionalRuleEntity.setVersion(conditionalruleObject
					.getString("version"));
			conditionalRuleEntity.setProperty(conditionalruleObject
					.getString("property"));
			conditionalRuleEntity.setShowtext(conditionalruleObject
					.getLocaleString("showtext"));
			conditionalRuleEntity.setDescription(conditionalruleObject
					.getLocaleString("description"));
			commandContext.getConditionRuleEntityManager().insert(conditionalRuleEntity);
			// The returned object holds the new rule's primary key, which callers store as a
			// condition or rule id.
			return conditionalRuleEntity.getDynamicObject();
		} else {
			return null;
		}
	}

	/**
	 * 插入流程配置
	 *
	 * @param exportScheme
	 * @param processConfigs
	 * @param processDefinition
	 * @param commandContext
	 */
	private void insertProcessConfigs(ExportScheme exportScheme, List<DynamicObject> processConfigs,
			DynamicObject processDefinition, CommandContext commandContext) {
		Long processDefinitionId = processDefinition.getLong("id");
		// 流程配置
		if (processConfigs == null || processConfigs.isEmpty()) {
			return;
		}
		// The process type is read from the new definition's stored resource.
		ResourceEntity resource = commandContext.getResourceEntityManager()
				.findById(Long.valueOf(processDefinition.getLong("resourceid")));
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(resource.getData());
		boolean isBizFlow = ModelType.BizFlow.name().equals(bpmnModel.getMainProcess().getProcessType());
		for (int i = 0; i < processConfigs.size(); i++) {
			ProcessConfigEntity config = null;
			DynamicObject processConfig = processConfigs.get(i);
			// Biz flows create one config per exported config. Other processes reuse a single
			// config for every entry, so the last exported entry's condition ends up on it.
			if (isBizFlow){
				config = commandContext.getProcessConfigEntityManager().create(bpmnModel, processDefinition,
						processConfig);
			} else {
				// 一个流程只能有一个processconfig
				config = commandContext.getProcessConfigEntityManager().getOrCreateProcessConfig(processDefinitionId);
			}
			updateProcessconfigCondition(exportScheme, commandContext, processDefinitionId, config, processConfig);
		}
	}

	/**
	 * 更新流程配置条件
	 */
	private void updateProcessconfigCondition(ExportScheme exportScheme, CommandContext commandContext,
			Long processDefinitionId, ProcessConfigEntity config, DynamicObject processConfig) {
		// A linked rule sets the start condition to its expression, or to its plugin when the
		// expression is empty. The config is saved even without a rule.
		DynamicObject rule = createCondition(commandContext,
				processConfig.getLong(ManagementConstants.CONDITIONNAL_RULE_ID), exportScheme.getConditionalrules(), processDefinitionId);
		if (rule != null) {
			config.setCondRuleId((Long) rule.getPkValue());
			String expression = rule.getString("expression");
			if (WfUtils.isNotEmpty(expression)) {
				config.setStartCondition(expression);
			} else {
				config.setStartCondition(rule.getString("plugin"));
			}
		}
		commandContext.getProcessConfigEntityManager().update(config);
	}

	/**
	 * 插入参与者模型配置
	 *
	 * @param commandContext
	 * @param participantModelCfgs
	 */
	private void insertParticipantModelCfgs(CommandContext commandContext, List<DynamicObject> participantModelCfgs) {
		if (participantModelCfgs == null || participantModelCfgs.isEmpty()) {
			return;
		}
		String cfgNumber;
		// Looked up by number; configs that already exist are never updated, and only missing ones
		// are inserted.
		for (int i = 0; i < participantModelCfgs.size(); i++) {
			DynamicObject participantModelCfg = participantModelCfgs.get(i);
			cfgNumber = (String) participantModelCfg.get("number");
			ParticipantModelCfgEntity participantModelCfgEntity = Context.getProcessEngineConfiguration().getRepositoryService()
					.getParticipantModelCfgEntityByCfgNumber(cfgNumber);
			if (participantModelCfgEntity == null) {
				ParticipantModelCfgEntity entity = commandContext.getParticipantModelCfgEntityManager().create();
				entity.setId(null);
				entity.setName(participantModelCfg.getString("name"));
				entity.setNumber(participantModelCfg.getString("number"));
				entity.setType(participantModelCfg.getString("type"));
				entity.setFormid(participantModelCfg.getString("formid"));
				entity.setParser(participantModelCfg.getString("parser"));
				entity.setApplicationid(participantModelCfg
						.getString("applicationid"));
				entity.setApplicationName(participantModelCfg
						.getString("applicationname"));
				commandContext.getParticipantModelCfgEntityManager().insert(entity);
			}
		}
	}

	/**
	 * 插入单据主题模型
	 *
	 * @param commandContext
	 * @param billSubject
	 */
	private void insertBillSubject(CommandContext commandContext, List<DynamicObject> billSubject) {
		if (billSubject == null || billSubject.isEmpty()) {
			return;
		}
		// Only the first exported bill subject is considered, and it is inserted only when no
		// subject model has its entity number.
		BillSubjectModelEntity billEntity = commandContext.getBillSubjectModelEntityManager().create();
		DynamicObject resource = billSubject.get(0);
		String entityNumber = resource.getString("entityNumber");
		QFilter filter = new QFilter("entityNumber", "=", entityNumber);
		boolean exist = QueryServiceHelper.exists("wf_billsubjectmodel", new QFilter[] { filter });
		if (!exist) {
			billEntity.setId(null);
			billEntity.setBillId(resource.getString("billId"));
			billEntity.setEntityNumber(resource.getString("entityNumber"));
			billEntity.setFormKey(resource.getString("formKey"));
			billEntity.setCreatorId(resource.getLong("creatorId"));
			billEntity.setCreateDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			billEntity.setModifierId(resource.getLong("modifierId"));
			billEntity.setModifyDate(Context.getProcessEngineConfiguration().getClock().getCurrentTime());
			billEntity.setBillName(resource.getLocaleString("billName"));
			// The display name falls back in turn to the subject show name, the bill subject name,
			// and then the bill subject itself.
			ILocaleString billSubjectName = resource.getLocaleString(ManagementConstants.SUBJECTSHOWNAME);
			if (WfUtils.isEmpty(billSubjectName)) {
				billSubjectName = resource.getLocaleString(ManagementConstants.BILLSUBJECTNAME);
			}
			if (WfUtils.isEmpty(billSubjectName)) {
				billSubjectName = resource.getLocaleString("billSubject");
			}
			billEntity.setBillSubjectName(billSubjectName);
			billEntity.setBillSubject(resource.getLocaleString("billSubject"));
			billEntity.setBillSubjectMob(resource
					.getLocaleString(ManagementConstants.BILLSUBJECTMOB));
			billEntity.setBillSubjectMobName(resource
					.getLocaleString(ManagementConstants.BILLSUBJECTMOBNAME));
			billEntity.setFormKeyName(resource.getLocaleString(ManagementConstants.FORMKEYNAME));
			billEntity.setSample(resource.getString(ManagementConstants.SAMPLE));
			billEntity.setBusinessFieldMappingInfo(resource
					.getString(ManagementConstants.BUSINESSFIELDMAPPINGINFO));
			commandContext.getBillSubjectModelEntityManager().insert(billEntity);
		}
	}

	/**
	 * 保存覆盖导入的方案修改日志
	 */
	private void saveModelModifyLog(
			DynamicConfigSchemeEntity dcsEntity,
			CommandContext commandContext) {
		Long schemeId = dcsEntity.getId();
		ModelModifyLogEntityManager mmlEntityManager = commandContext
				.getModifyLogEntityManager();
		ModelModifyLogEntity mmlEntity = mmlEntityManager
				.create();
		// Each covered scheme gets a log entry with a localized comment, the scheme and definition
		// ids, and the process number from the definition key.
		mmlEntity.setComment(ResManager.loadKDString("覆盖导入", "ImportSchemeCmd_3", "bos-wf-engine"));
		mmlEntity.setSchemeId(schemeId);
		Long procdefId = dcsEntity.getProcDefId();
		mmlEntity.setProcdefId(procdefId);

		ProcessDefinitionEntity pdEntity = commandContext
				.getProcessDefinitionEntityManager().findById(procdefId, "key");
		mmlEntity.setProcnum(pdEntity.getKey());
		mmlEntity.setType(ModelModifyLogUtils.DYNAMIC_CONFIG_SCHEME);

		// The revision comes from the manager's latest-version count for this scheme.
		Integer revision = mmlEntityManager.generateLatestVersion(schemeId);
		mmlEntity.setRevision(revision);
		mmlEntityManager.insert(mmlEntity);

	}
}
