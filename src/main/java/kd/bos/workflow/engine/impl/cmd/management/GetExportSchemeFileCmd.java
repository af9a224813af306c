/*
 * Assembles an export package for one process definition by loading its related records into an
 * ExportScheme, which then becomes a deploy file. It first loads the definition, its model, its
 * deployment, its category with one parent level, the participant model configs and the source
 * bill subject. The dynamic config schemes then decide whether resources, process configs,
 * conditional rules and the base data they reference are gathered too. Lookups that find nothing
 * mostly log a warning and continue, so the package can be partial. Afterwards an after-export
 * event may be dispatched, and a lifecycle listener is deferred until the command context closes.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.util.ImportExportProcessUtil;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetExportSchemeFileCmd implements Serializable, Command<DeployFile> {

	private static final long serialVersionUID = 8850274338038367017L;

	protected static Log logger = LogFactory.getLog(GetExportSchemeFileCmd.class);

	/**
	 * The only input; execute rejects it when WfUtils treats it as empty.
	 */
	private long processDefinitionId;

	/**
	 * Appended after key_version to form the exported file name.
	 */
	private static final String FILE_SUFFIX = ".scheme";

	public GetExportSchemeFileCmd(long processDefinitionId) {
		super();
		this.processDefinitionId = processDefinitionId;
	}

	@Override
	public DeployFile execute(CommandContext commandContext) {
		// The primitive id is boxed for this check, and the error message is loaded through
		// ResManager so it is localised.
		if (WfUtils.isEmpty(processDefinitionId)) {
			throw new WFIllegalArgumentException(
					ResManager.loadKDString("流程定义processDefinitionID不能为空。",
							"GetExportSchemeFileCmd_1", "bos-wf-engine",
							new Object[] {}));
		}
		return getExportScheme(processDefinitionId, commandContext);
	}

	private DeployFile getExportScheme(Long processDefinitionId,CommandContext commandContext) {
		// Every loader below appends into this one object. Call order matters: the model id comes
		// from the definition load, and the definition returned by loadDeployments feeds the
		// category, bill subject and file name steps. loadSchemes returns null when no scheme
		// exists, which skips the whole resource, config, rule and base-data block.
		ExportScheme deploy = new ExportScheme();

		// wf_processdefinition - 流程定义（模型）表
		Long modelId=loadProcessDefinitions(processDefinitionId, deploy);
		
		// wf_model - 流程模型
		loadProcessModel(modelId, deploy);
		
		// wf_deployment - wf_processdefinition表外键deploymentid
		DynamicObject processDefinition = loadDeployments(processDefinitionId, deploy);

		// 流程分类，打包子分类及其父分类
		loadCategory(deploy, processDefinition);
		
		// wf_participantmodelconfig - 扩展参与类型
		loadParticipantModelCfgs(commandContext, deploy);

		// 来源单据
		loadBillSubject(deploy, processDefinition);

		// scheme
		Map<String, List<Long>> resourceAndConditionRuleIds = 
		        loadSchemes(commandContext, deploy);
		
		// 如果存在动态配置方案，则获取对应的资源wf_resource、流程配置、条件规则等
		if (resourceAndConditionRuleIds != null && resourceAndConditionRuleIds.size() > 0) {
            // These keys must match the ones loadSchemes writes; resourceIds holds both the patch
            // and the JSON resource id of each scheme.
            List<Long> resourceIds = resourceAndConditionRuleIds.get("resourceIds");
            // This list is extended by loadProcessConfigs before loadConditionalRules reads it, so
            // rules referenced by the schemes and by the process configs are both exported.
            List<Long> conditionalRuleIds = resourceAndConditionRuleIds.get("conditionalRuleIds");
            // wf_resource - 流程资源
            loadResources(deploy, resourceIds);
    
            // 载入流程配置，并收集其条件规则id
            loadProcessConfigs(processDefinitionId, commandContext, deploy, conditionalRuleIds);
    
            // wf_conditionalrule - 流程条件规则参数表，相应资源信息
            DynamicObject[] conditionalRules = loadConditionalRules(deploy, conditionalRuleIds);
            
            // 转成实体，为获取实体内数据做准备
            List<Long> jsonResourceId = resourceAndConditionRuleIds.get("jsonResourceId");
            // Only the JSON resource ids are loaded again here, apart from the exported resources,
            // as the input scanned for referenced base data.
            DynamicObject[] jsonResources = BusinessDataReader.load(jsonResourceId.toArray(), EntityMetadataCache.getDataEntityType("wf_resource"), false);

            //方案涉及的基础数据
            loadBaseDatasForScheme(deploy, jsonResources, conditionalRules);
		}
		
		 // 流程key
		String key = processDefinition.getString("key");
        //流程版本
        String version = processDefinition.getString("version");
        
		// The after-export event is raised only when the engine configuration enables the event
		// dispatcher; its payload is the definition id serialised as JSON.
		if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
		    Map<String, Object> params = new HashMap<>();
	        params.put("processDefinitionId", processDefinitionId);
		    new EventTriggerCmd(ModelEventTypeConstants.AFTEREXPORTSCHEMEEVENT, SerializationUtils.toJsonString(params))
		    .execute(commandContext);
		}

        // The listener runs when the command context closes, not during this call. Any exception
        // from the lifecycle export listener is logged and swallowed, so it cannot fail the
        // export.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER){
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecycleExportSchemeListener( processDefinitionId );
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        });
        // Example: key "leave" and version "3" give the file name "leave_3.scheme".
        return deploy.toDeployFile(String.format("%s_%s%s", key, version, FILE_SUFFIX));
	}

    private Map<String, List<Long>> loadSchemes(CommandContext commandContext, ExportScheme deploy) {
        // The field list comes from the context's dynamic config scheme manager, and schemes are
        // selected by this command's definition id.
        String fields = commandContext.getDynamicConfigSchemeEntityManager().getSelectFields();
        QFilter filters = new QFilter("processdefinitionid", "=", processDefinitionId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("wf_processdynamicconfig", fields, new QFilter[] {filters}, null);
        // Stays null when no scheme is found, which tells the caller to skip the scheme-dependent
        // loads.
        Map<String, List<Long>> resourceAndConditionRuleIds = null;
        if (schemes == null || schemes.length == 0) {
            logger.warn("读取动态配置方案信息异常");
        } else {
            resourceAndConditionRuleIds = new HashMap<String, List<Long>>();
            int size = schemes.length;
            List<Long> jsonResourceId = new ArrayList<Long>(1);
            // Each scheme adds two resource ids, its JSON patch and its JSON resource, hence twice
            // the scheme count as capacity. jsonResourceId also gets every JSON resource id and
            // grows past its initial capacity of one.
            List<Long> resourceIds = new ArrayList<Long>(size * 2);
            List<Long> conditionalRuleIds = new ArrayList<Long>(size);
            for (int i=0; i < size; i++) {
                DynamicObject scheme = schemes[i];
                deploy.getSchemes().add(scheme);
                //流程资源id
                resourceIds.add(Long.valueOf(scheme.getLong(ManagementConstants.JSONPATCHID)));
                resourceIds.add(Long.valueOf(scheme.getLong("jsonresourceid")));
                jsonResourceId.add(Long.valueOf(scheme.getLong("jsonresourceid")));
                // 条件规则id
                conditionalRuleIds.add(Long.valueOf(scheme.getLong(ManagementConstants.CONDITIONID)));
            }
            
            resourceAndConditionRuleIds.put("resourceIds", resourceIds);
            resourceAndConditionRuleIds.put("jsonResourceId", jsonResourceId);
            resourceAndConditionRuleIds.put("conditionalRuleIds", conditionalRuleIds);
        }
        return resourceAndConditionRuleIds;
    }

    private DynamicObject[] loadResources(ExportScheme deploy, List<Long> resourceIds) {
        // All listed resources are loaded by id in one call, using the wf_resource type from the
        // metadata cache.
        DynamicObject[] resources = BusinessDataReader.load(resourceIds.toArray(), EntityMetadataCache.getDataEntityType("wf_resource"), Boolean.FALSE);
        if (resources != null && resources.length > 0) {
            for (int j=0; j < resources.length; j++) {
                DynamicObject resource = resources[j];
                deploy.getResources().add(resource);
            }
        } else {
            logger.warn("读取流程资源信息异常");
        }
        return resources;
    }

    private Long loadProcessDefinitions(Long processDefinitionId, ExportScheme deploy) {
        // Returns 0 when the definition is missing; loadProcessModel then looks up id 0 and only
        // logs a warning.
        Long modelId = 0L;
        DynamicObject[] processDefs = BusinessDataReader.load(new Long[] {processDefinitionId}, EntityMetadataCache.getDataEntityType("wf_processdefinition"),
                false);
        if (processDefs != null && processDefs.length > 0) {
        	// Only the first loaded definition supplies the model id, though every loaded one is
        	// added.
        	modelId = processDefs[0].getLong("modelid");
            for (int j=0; j < processDefs.length; j++) {
                DynamicObject processDef = processDefs[j];
                deploy.getProcessDefinitions().add(processDef);
            }
        } else {
            logger.warn(String.format("读取流程模型信息异常，根据流程定义id[%s]找不到相对应的流程定义！", processDefinitionId));
        }
        return modelId;
    }

    private void loadProcessModel(Long modelId, ExportScheme deploy) {
        DynamicObject[] models = BusinessDataReader.load(new Long[] {modelId}, EntityMetadataCache.getDataEntityType("wf_model"),
                false);
        if (models != null && models.length > 0) {
            for (int i=0; i<models.length; i++) {
            	DynamicObject model = models[i];
            	deploy.getProcessModel().add(model);
            }
        } else {
            logger.warn(String.format("读取流程模型信息异常，根据流程模型id[%s]找不到相对应的流程模型！", modelId));
        }
    }

    private void loadProcessConfigs(Long processDefinitionId, CommandContext commandContext,
            ExportScheme deploy, List<Long> conditionalRuleIds) {
        String processConfigFields = commandContext.getProcessConfigEntityManager().getSelectFields();
        // Configs are selected by the definition id, and each adds its conditional rule id to the
        // caller's list.
        QFilter processConfigFilters = new QFilter("procdefid", "=", processDefinitionId);
        DynamicObject[] processConfigs =
                BusinessDataServiceHelper.load("wf_processconfig", processConfigFields, new QFilter[] {processConfigFilters}, null);
        if (processConfigs != null && processConfigs.length > 0) {
            for (int j=0; j < processConfigs.length; j++) {
                DynamicObject processConfig = processConfigs[j];
                // This mutates the list passed in, which loadConditionalRules reads next.
                conditionalRuleIds.add(Long.valueOf(processConfig.getLong(ManagementConstants.CONDITIONNAL_RULE_ID)));
                deploy.getProcessConfigs().add(processConfig);
            }
        } else {
            logger.warn("读取流程配置信息为空");
        }
    }

    /**
     * Loads every collected rule id in one call; the returned array also feeds the base-data scan.
     */
    private DynamicObject[] loadConditionalRules(ExportScheme deploy, List<Long> conditionalRuleIds) {
        DynamicObject[] conditionalRules = BusinessDataReader.load(conditionalRuleIds.toArray(), EntityMetadataCache.getDataEntityType("wf_conditionalrule"),
                false);
        if (conditionalRules != null && conditionalRules.length > 0) {
            for (int j=0; j < conditionalRules.length; j++) {
                DynamicObject conditionalrule = conditionalRules[j];
                deploy.getConditionalrules().add(conditionalrule);
            }
        } else {
            logger.warn("读取流程条件规则信息异常");
        }
        return conditionalRules;
    }

    private DynamicObject loadDeployments(Long processDefinitionId, ExportScheme deploy) {
        // The definition is loaded again with true as the last argument, unlike
        // loadProcessDefinitions, and this instance is returned for the later steps.
        DynamicObject[] processDefinitions = BusinessDataReader.load(new Long[] {processDefinitionId}, EntityMetadataCache.getDataEntityType("wf_processdefinition"),
                true);
        DynamicObject processDefinition = processDefinitions[0];
        // Its deploymentid links to the wf_deployment record exported next.
        long deploymentId = processDefinition.getLong("deploymentid");
        DynamicObject[] deployments = BusinessDataReader.load(new Long[] {deploymentId}, EntityMetadataCache.getDataEntityType("wf_deployment"),
                false);
        if (deployments != null && deployments.length > 0) {
            for (int j=0; j < deployments.length; j++) {
                DynamicObject deployment = deployments[j];
                deploy.getDeployments().add(deployment);
            }
        } else {
            logger.warn("读取流程发布信息异常");
        }
        return processDefinition;
    }

    private void loadCategory(ExportScheme deploy, DynamicObject processDefinition) {
        // The category id stays 0 when there is no definition.
        Long categoryid = 0L;
        if (processDefinition != null) {
            categoryid = (Long)processDefinition.get("categoryid");
        }
        Long parentCategoryid = 0L;
        DynamicObject[] categories = BusinessDataReader.load(new Long[] {categoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"),
                false);
        // 唯一场景
        if (categories == null || categories.length != 1) {
            // Anything other than exactly one category counts as an error, and then no parent is
            // looked up.
            logger.warn("读取流程子类别信息异常");
        } else {
            deploy.getCategories().add(categories[0]);
            // Only a leaf category sets the parent id, and only one level up is exported: a leaf
            // 11 with parentid 10 adds 11, then 10.
            if (categories[0].getBoolean("isleaf")) {
                parentCategoryid = categories[0].getLong("parentid");
            }
        }

        // The parent lookup runs only when WfUtils.isNotEmpty accepts the id, which stays 0 unless
        // set above.
        if (WfUtils.isNotEmpty(parentCategoryid)) {
            categories = BusinessDataReader.load(new Long[] {parentCategoryid}, EntityMetadataCache.getDataEntityType("wf_processcagetory"),
                    false);
            if (categories == null || categories.length != 1) {
                logger.warn("读取流程父类别信息异常");
            } else {
                deploy.getCategories().add(categories[0]);
            }
        }
    }

    private void loadParticipantModelCfgs(CommandContext commandContext, ExportScheme deploy) {
        String participantModelConfigFields = commandContext.getParticipantModelCfgEntityManager().getSelectFields();
        // A one-element filter array holding null is passed, so no condition built from this
        // definition is applied to the participant configs.
        QFilter[] participantFilters = new QFilter[1];
        participantFilters[0] = null;
        DynamicObject[] participantModelConfigs =
                BusinessDataServiceHelper.load("wf_participantmodelconfig", participantModelConfigFields, participantFilters);
        if (participantModelConfigs != null && participantModelConfigs.length > 0) {
            for (int i=0; i < participantModelConfigs.length; i++) {
                DynamicObject participantModelConfig = participantModelConfigs[i];
                deploy.getParticipantmodelcfgs().add(participantModelConfig);
            }
        }
    }
    
    private void loadBillSubject(ExportScheme deploy, DynamicObject processDefinition) {
        // The bill subject is matched on entity number against the definition's entrabill value
        // and loaded with the listed fields only; nothing is added when none matches.
        DynamicObject billSubject = BusinessDataServiceHelper.loadSingle("wf_billsubjectmodel", 
                "id,billId,billName,billSubject,entityNumber,formKey,formKeyName,businessFieldMappingInfo", 
                new QFilter[] { new QFilter("entityNumber", "=", processDefinition.getString("entrabill")) });
        if (billSubject != null) {
            deploy.getBillSubject().add(billSubject);
        }
    }

	/**
	 * 组装方案涉及到的角色/组织/关键审批人/配置表单/扩展的符合配置数据
	 */
	private void loadBaseDatasForScheme(ExportScheme deploy, DynamicObject[] resources,
			DynamicObject[] conditionalRules) {
		// 流程角色组
		ImportExportProcessUtil.loadBaseDataForScheme("wf_role", resources, conditionalRules, true, null, deploy.getRoles());
		// 组织类型
		ImportExportProcessUtil.loadBaseDataForScheme("wf_orgtype", resources, conditionalRules, true, null, deploy.getOrgType());
		// 关键审批人主数据
		ImportExportProcessUtil.loadBaseDataForScheme("wf_keyauditor", resources, conditionalRules, true, null, deploy.getKeyAuditor());
		//  配置表单
		ImportExportProcessUtil.loadMobileBillSummaryForScheme("bos_mobileformconfig", resources, deploy.getMobileFormConfig());
		// 移动审批单据汇总配置
        ImportExportProcessUtil.loadMobileBillSummaryForScheme("wf_mbillsummary_cfg", resources, deploy.getMobileBillSummaryCfg());
        // 常用评论
        Set<Long> commonAuditCommentIds = ImportExportProcessUtil.loadCommonAuditCommentForScheme("wf_commonauditcommenttree", resources, deploy.getCommonAuditComment());
        // 审批评论分组
		ImportExportProcessUtil.loadAuditCommentGroupForSchemeOrModel("wf_auditcommentgroup", commonAuditCommentIds, deploy.getAuditCommentGroup());
		//表达式扩展
		ImportExportProcessUtil.loadBaseDataForScheme("wf_expressionext", resources, conditionalRules, false, "mc_",
				deploy.getExpressionExtension());
	}
}
