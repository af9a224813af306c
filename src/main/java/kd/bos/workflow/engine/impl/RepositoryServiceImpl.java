/*
 * Serves as the workflow repository facade: models, process definitions, deployments, categories,
 * schemes, process and node templates, testing cases, delegation settings and flowchart data. Most
 * methods wrap their arguments in a command object, hand it to the inherited commandExecutor and
 * return that command's result, so each call runs as its own executor invocation. A few methods
 * build query builders from processEngineConfiguration's entity managers or read its message
 * configurations without a command. The message-template methods instead run their command inside
 * the current CommandContext when one is already open. Deployment goes from createDeployment,
 * which hands out a DeploymentBuilderImpl holding this service, to deploy, which runs DeployCmd on
 * such a builder.
 */
package kd.bos.workflow.engine.impl;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.api.model.NodeMacro;
import kd.bos.workflow.api.model.ProcPublishResult;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.api.model.ProcessNode;
import kd.bos.workflow.api.model.ProcessTemplate;
import kd.bos.workflow.bizflow.graph.model.CustomRelationDatas;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.workflow.bpmn.model.deploy.ExportScheme;
import kd.bos.workflow.bpmn.model.deploy.NodeTemplateModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFProcess;
import kd.bos.workflow.engine.impl.bpm.cmd.GetCustomRelationDatasCmd;
import kd.bos.workflow.engine.impl.calculator.ExpressionParseResult;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.ActivateProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.CalculateAuditPointCheckResultCmd;
import kd.bos.workflow.engine.impl.cmd.CountOrgTypesByStateCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteModelsCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteProcessCategoriesByIdsCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.FindEntitiesByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.GenerateModelAutoKeyNumberCMD;
import kd.bos.workflow.engine.impl.cmd.GetAuditPointInstanceValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.GetBpmnModelForSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.GetDeploymentProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.GetExportedProcessFileContentCmd;
import kd.bos.workflow.engine.impl.cmd.GetExpressionExtEntityByNumCmd;
import kd.bos.workflow.engine.impl.cmd.GetFlowchartJsonCmd;
import kd.bos.workflow.engine.impl.cmd.GetManangerCenterCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetMsgTemplateParseValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetMsgTemplateValuesCmd;
import kd.bos.workflow.engine.impl.cmd.GetNodeMacrosCmd;
import kd.bos.workflow.engine.impl.cmd.GetParticipantSettingCommentsByProcInstId;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionDataCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionInfoCountCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessDefinitionInfoDataCmd;
import kd.bos.workflow.engine.impl.cmd.GetProcessEntityNumbersCmd;
import kd.bos.workflow.engine.impl.cmd.GetSchemeIdByProcDefIdAndDymCmd;
import kd.bos.workflow.engine.impl.cmd.GetSubProcDefsByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.GetSubProcIdsClassifiedByDeployStateCmd;
import kd.bos.workflow.engine.impl.cmd.GetWorkflowModelsCmd;
import kd.bos.workflow.engine.impl.cmd.ImportProcessFileContentCmd;
import kd.bos.workflow.engine.impl.cmd.IsAllProcessDefinitionDisableCmd;
import kd.bos.workflow.engine.impl.cmd.IsAllProcessDefinitionEnableCmd;
import kd.bos.workflow.engine.impl.cmd.IsProcessDefinitionSuspendedCmd;
import kd.bos.workflow.engine.impl.cmd.SaveOrUpdateTaskCenterRuleCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.ValidateProcessByProceIdsCmd;
import kd.bos.workflow.engine.impl.cmd.deploy.DeployCmd;
import kd.bos.workflow.engine.impl.cmd.el.GetConditionsByExpressionCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.GetSingleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.DeleteAllRuntimeDatasByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcInstIdsByEntityNumberOrBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcInstIdsByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.execution.GetProcessInstanceCountByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.execution.IsProcessInstanceHandledCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetApprovalHistoryRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.history.GetAuditPointHistoryRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.cmd.management.BatchModifyProcDefOrgCmd;
import kd.bos.workflow.engine.impl.cmd.management.BatchModifyStrategyCmd;
import kd.bos.workflow.engine.impl.cmd.management.DisableOtherProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.FindChildrenProcessCategoriesCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetExportSchemeFileCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetExtendParticipantModelCfgsCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetLatestProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetParticipantModelCfgEntityByCfgNumberCmd;
import kd.bos.workflow.engine.impl.cmd.management.ImportSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.WorkflowRoleResetApproverCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.IsAllDelegateDisableCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.IsAllDelegateEnableCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetChildrenSchemesDecisionsCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemeEntitysByProcessdefineIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ImportSchemesCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.ValidateChildrenSchemesConditionsCmd;
import kd.bos.workflow.engine.impl.cmd.model.ActivateDelegationCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateByImportCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateByStrategyCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.AddNodeTemplateLogCmd;
import kd.bos.workflow.engine.impl.cmd.model.ApprovalHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.AuditPointHistoryRecord;
import kd.bos.workflow.engine.impl.cmd.model.BatchDelegationSettingsCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectFindCmd;
import kd.bos.workflow.engine.impl.cmd.model.BillSubjectUpdateCmd;
import kd.bos.workflow.engine.impl.cmd.model.CreateBlankProcessResourceCmd;
import kd.bos.workflow.engine.impl.cmd.model.CreateProcessEventCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteNodeTemplateByNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteProcessByModelIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeleteProcessByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.DeployModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.DiscardProcessesCmd;
import kd.bos.workflow.engine.impl.cmd.model.DuplicateAndSaveModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.ExportNodeTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByPkidCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetAllProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetDeployModelFileCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetEnableProcessCountCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetEventSubScrCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetHistoricCondRulesCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetModelByAppIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetModelByProcessCategoryIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetNodeTemplateExpendDatasCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetPageAttrCfgCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantDisplayValue;
import kd.bos.workflow.engine.impl.cmd.model.GetProcDefIdsByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcDefIdsByModelIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcdefByDIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessElementsCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessEventParamsCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessModelsByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetProcessNodesCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByDIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByModelIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetResourceByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetRootProcessCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetSchemeProcessElementsCmd;
import kd.bos.workflow.engine.impl.cmd.model.LoadAllProcessModelsCmd;
import kd.bos.workflow.engine.impl.cmd.model.LoadProcessModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.ProcessCagetoryNameUpdateCmd;
import kd.bos.workflow.engine.impl.cmd.model.PublishModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.PublishProcessCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.SaveProcessModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.SwitchNodeTemplateEnableCmd;
import kd.bos.workflow.engine.impl.cmd.model.SyncToModelCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateLatestProcessDefaultSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateNodeTemplateBaiscInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.UpdateNodeTemplateInfoCmd;
import kd.bos.workflow.engine.impl.cmd.model.ValidateUniqueModelByKeyCmd;
import kd.bos.workflow.engine.impl.cmd.model.generate.CreateEmptyModel;
import kd.bos.workflow.engine.impl.cmd.model.generate.GenerateAuditProcessByJSON;
import kd.bos.workflow.engine.impl.cmd.model.generate.ModelExtend;
import kd.bos.workflow.engine.impl.cmd.operationlog.GetOperationLogListCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CopyProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CreateModelByTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.CreateProcessesByTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplateCategoryCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.DeleteProcTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.EnableProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.ExportProcTemplatePresetSQL;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateCategoryTreeCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateChangeRecordsCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateExportFileCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplatePresetSQLCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcTemplateReleaseLogCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetProcessTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.GetReferencedProcTplIdsCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.ImportProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveAsProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.SaveProcessesAsTemplatesCmd;
import kd.bos.workflow.engine.impl.cmd.proctpl.UpdateProcTemplateCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchAuditByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.task.IsTaskHandledCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ConvertProcessInstanceToCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.ConvertSchemeToCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.CountHisActivitiInstanceByBusinessKey;
import kd.bos.workflow.engine.impl.cmd.testing.DeleteAllTestingPlanRunningDatasCmd;
import kd.bos.workflow.engine.impl.cmd.testing.DeleteTestingCaseDatas;
import kd.bos.workflow.engine.impl.cmd.testing.GetTestingPlanEntitysByTestingCaseIdCmd;
import kd.bos.workflow.engine.impl.cmd.testing.RunTestingCaseCmd;
import kd.bos.workflow.engine.impl.cmd.testing.RunTestingPlanCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetBizViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetPreComputerViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetViewFlowchatDataByProcDefIdCmd;
import kd.bos.workflow.engine.impl.flowchart.cmd.GetViewFlowchatDataCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ExpressionExtEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DeploymentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.NodeTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessEventEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventSubscriptionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.repository.DeploymentBuilderImpl;
import kd.bos.workflow.engine.impl.scheme.model.ImportSchemeParameter;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;
import kd.bos.workflow.engine.impl.util.QueryWrapper;
import kd.bos.workflow.engine.impl.util.TaskHandleState;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.DeploymentBuilder;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.validation.ValidationError;

/**
 * Holds no fields of its own; commandExecutor and processEngineConfiguration come from
 * ServiceImpl, so every method here depends on the configuration passed to the constructor.
 * Methods share no state between calls, and only saveAndPublish and the overload chains call other
 * methods of this class.
 */
public class RepositoryServiceImpl extends ServiceImpl implements RepositoryService {

	/**
	 * Forwards the engine configuration to ServiceImpl, which supplies the executor and entity
	 * managers used by every method below.
	 */
	public RepositoryServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * Builds the DeploymentBuilderImpl inside an anonymous Command, so even the construction goes
	 * through commandExecutor. The builder is given this service instance, which lets it reach
	 * deploy(DeploymentBuilderImpl) below.
	 */
	@Override
	public DeploymentBuilder createDeployment() {
		return commandExecutor.execute(new Command<DeploymentBuilder>() {

			@Override
			public DeploymentBuilder execute(CommandContext commandContext) {
				return new DeploymentBuilderImpl(RepositoryServiceImpl.this);
			}

		});
	}

	public Deployment deploy(DeploymentBuilderImpl deploymentBuilder) {
		return commandExecutor.execute(new DeployCmd(deploymentBuilder));
	}

	/**
	 * Reads the definition through GetDeploymentProcessDefinitionCmd, not through the generic
	 * single-entity command used for "wf_processdefinition" in getProcessdefineById.
	 */
	@Override
	public ProcessDefinition getProcessDefinition(Long processDefinitionId) {
		return commandExecutor.execute(new GetDeploymentProcessDefinitionCmd(processDefinitionId));
	}

	/**
	 * Runs GetBpmnModelCmd with a definition id and an instance id only; the overload below also
	 * passes a scheme id to the same command class.
	 */
	@Override
	public BpmnModel getBpmnModel(Long processDefinitionId,Long processInstanceId) {
		return commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId,processInstanceId));
	}
	
	/**
	 * Three-argument form of GetBpmnModelCmd with schemeId placed between the definition id and
	 * the instance id; the argument order must match that constructor, as all three are Long and a
	 * swap would still compile.
	 */
	@Override
    public BpmnModel getBpmnModel(Long processDefinitionId,Long schemeId,Long processInstanceId) {
        return commandExecutor.execute(new GetBpmnModelCmd(processDefinitionId,schemeId,processInstanceId));
    }

	@Override
	public CustomRelationDatas getCustomRelationDatas(String entityNumber, String businessKey) {
		return commandExecutor.execute(new GetCustomRelationDatasCmd(entityNumber, businessKey));
	}
	
	/**
	 * The command's boxed result is unboxed with longValue(), so a null result would throw
	 * NullPointerException here, not at the caller.
	 */
	@Override
	public long countOrgTypesByState(List<Long> procDefIdList, boolean state) {
		return commandExecutor.execute(new CountOrgTypesByStateCmd(procDefIdList, state)).longValue();
	}
	
	/**
	 * Unboxes the command's Boolean with booleanValue(); a null result throws NullPointerException
	 * here.
	 */
	@Override
	public boolean isProcessDefinitionSuspended(Long processDefinitionId) {
		return commandExecutor.execute(new IsProcessDefinitionSuspendedCmd(processDefinitionId)).booleanValue();
	}
	

	/**
	 * Same unboxing as above, over a list of definition ids checked by
	 * IsAllProcessDefinitionEnableCmd.
	 */
	@Override
	public boolean isAllProcessDefinitionEnable(List<Long> processDefinitionIds) {
		return commandExecutor.execute(new IsAllProcessDefinitionEnableCmd(processDefinitionIds)).booleanValue();
	}

	/**
	 * Checked by a separate command from the enable check above, so the two results are computed
	 * independently for the same id list.
	 */
	@Override
	public boolean isAllProcessDefinitionDisable(List<Long> processDefinitionIds) {
		return commandExecutor.execute(new IsAllProcessDefinitionDisableCmd(processDefinitionIds)).booleanValue();
	}

	/**
	 * SuspendProcessDefinitionCmd returns a list; the two trailing nulls fill the remaining
	 * constructor arguments, and only the first element is returned.
	 */
	@Override
	public ProcessDefinitionEntity suspendProcessDefinitionById(Long processDefinitionId) {
		List<ProcessDefinitionEntity> processDefinitions = commandExecutor.execute(
				new SuspendProcessDefinitionCmd(processDefinitionId, null,null));
		// An empty list makes get(0) throw IndexOutOfBoundsException, and a null list throws
		// NullPointerException; other elements of a longer list are dropped.
		return processDefinitions.get(0);
	}

	/**
	 * Mirrors the suspend call with the same two null trailing arguments, but discards whatever
	 * the command returns.
	 */
	@Override
	public void activateProcessDefinitionById(Long processDefinitionId) {
		commandExecutor.execute(new ActivateProcessDefinitionCmd(processDefinitionId, null,null));
	}

	/**
	 * Deletes a batch through DeleteModelsCmd, whereas deleteModel below removes one id with the
	 * generic DeleteEntityCmd on "wf_model"; the two paths run different commands.
	 */
	@Override
	public void deleteModels(Long[] modelIds) {
		commandExecutor.execute(new DeleteModelsCmd(modelIds));
	}
	
	@Override
	public boolean isAllDelegateEnable(List<Long> delegateIds) {
		return commandExecutor.execute(new IsAllDelegateEnableCmd(delegateIds)).booleanValue();
	}

	@Override
	public boolean isAllDelegateDisable(List<Long> delegateIds) {
		return commandExecutor.execute(new IsAllDelegateDisableCmd(delegateIds)).booleanValue();
	}
	
	/**
	 * The Model argument is cast to ModelEntity before the command is built, so any other Model
	 * implementation throws ClassCastException here. The resources map is passed through and the
	 * command's result map returned.
	 */
	@Override
	public Map<String, Object> saveModel(Model model, Map<String, Object> resources) {
		return commandExecutor.execute(new SaveModelCmd((ModelEntity) model, resources));
	}

	/**
	 * Uses the generic entity delete keyed by entity number "wf_model", not the batch
	 * DeleteModelsCmd used by deleteModels.
	 */
	@Override
	public void deleteModel(Long modelId) {
		commandExecutor.execute(new DeleteEntityCmd(modelId, "wf_model"));
	}
	
	/**
	 * Runs a dedicated model query command rather than the generic FindEntitiesByFiltersCmd
	 * offered just below.
	 */
	@Override
	public List<ModelEntity> findModelsByFilters(QFilter[] qFilters) {
		return commandExecutor.execute(new GetWorkflowModelsCmd(qFilters));
	}
	
	/**
	 * Generic lookup by entity number and filters; the diamond lets the command's element type
	 * follow the caller's T.
	 */
	@Override
	public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] qFilters) {
		return commandExecutor.execute(new FindEntitiesByFiltersCmd<>(entityNumber, qFilters));
	}
	
	/**
	 * Same lookup with a field list and an orderBy string passed through to the command as they
	 * are.
	 */
	@Override
    public <T extends Entity> List<T> findEntitiesByFilters(String entityNumber, QFilter[] qFilters,String fields,String orderBy) {
        return commandExecutor.execute(new FindEntitiesByFiltersCmd<>(entityNumber, qFilters,fields,orderBy));
    }

	/**
	 * Counts rows of "wf_model" matching the prebuilt query builder; the builder is usually
	 * obtained from createModelQuery below.
	 */
	@Override
	public Long getModelCountByQuery(EntityQueryBuilder<ModelEntity> modelQuery) {
		return commandExecutor.execute(new CountEntityCmd("wf_model", modelQuery));
	}
	
	/**
	 * Loads a single "wf_model" row by id through the generic single-entity command; the diamond
	 * makes the command yield the Model return type.
	 */
	@Override
	public Model getModel(Long modelId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(modelId, "wf_model"));
	}

	/**
	 * Same generic single-entity load, keyed by "wf_resource".
	 */
	@Override
	public ResourceEntity getResourceById(Long resourceId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(resourceId, "wf_resource"));
	}
	
	/**
	 * Looks a resource up by its model id and a type string rather than by the resource's own id.
	 */
	@Override
	public ResourceEntity getResourceByModelIdAndType(Long modelId, String type) {
		return commandExecutor.execute(new GetResourceByModelIdAndTypeCmd(modelId, type));
	}

	/**
	 * Resolves the resource belonging to a process definition id; getResourceByDeploymentId below
	 * does the same starting from a deployment id.
	 */
	@Override
	public ResourceEntity getResourceByProcDefId(Long procDefId) {
		return commandExecutor.execute(new GetResourceByProcDefIdCmd(procDefId));
	}

	/**
	 * Fetches one participant by id through GetParticipantCmd, while getParticipantByTaskId
	 * returns a list for a process instance and activity.
	 */
	@Override
	public ParticipantModelEntity getParticipantById(Long participantId) {
		return commandExecutor.execute(new GetParticipantCmd(participantId));
	}

	/**
	 * Publishes the given models and discards the command's result; the overload below returns it.
	 */
	@Override
	public void publish(Long[] modelIds) {
		commandExecutor.execute(new PublishModelCmd(modelIds));
	}
	
	/**
	 * Same PublishModelCmd with per-model deployment properties keyed by string; the Long produced
	 * by the command is returned.
	 */
	@Override
	public Long publish(Long[] modelIds, Map<String, Map<String, Object>> deploymentProperties) {
		return commandExecutor.execute(new PublishModelCmd(modelIds, deploymentProperties));
	}
	
	/**
	 * Publishes a single model through PublishProcessCmd and returns its ProcPublishResult, unlike
	 * the array-based publish overloads.
	 */
	@Override
	public ProcPublishResult publishProcess(Long modelId, Map<String, Object> deploymentProperty) {
		return commandExecutor.execute(new PublishProcessCmd(modelId, deploymentProperty));
	}

	/**
	 * Runs two separate executor calls, so the save and the publish are not one command. The save
	 * must come first because the id is read from the model after saveModel returns; a model whose
	 * id is still null would be published as a one-element array holding null.
	 */
	@Override
	public void saveAndPublish(Model model, Map<String, Object> resources) {
		saveModel(model, resources);
		publish(new Long[] { model.getId() });
	}

	/**
	 * Stores a bill subject and returns the Long produced by BillSubjectCmd.
	 */
	@Override
	public Long saveBillSubject(BillSubjectModelEntity subjectModelEntity) {
		return commandExecutor.execute(new BillSubjectCmd(subjectModelEntity));
	}

	/**
	 * Finds a bill subject by a string bill id; findBillSubjectByPkid below runs a different
	 * command with a string primary key.
	 */
	@Override
	public BillSubjectModelEntity findBillSubject(String billId) {
		return commandExecutor.execute(new BillSubjectFindCmd(billId));
	}

	/**
	 * Updates through a separate command and returns nothing, unlike saveBillSubject which returns
	 * a Long.
	 */
	@Override
	public void updateBillSubject(BillSubjectModelEntity subjectModelEntity) {
		commandExecutor.execute(new BillSubjectUpdateCmd(subjectModelEntity));
	}
	
	/**
	 * Returns every historic conditional rule the command finds for the rules id, as a list.
	 */
	@Override
	public List<HistoricConditionalRuleEntity> getHistoricConditionalRules(Long rulesId) {
		return commandExecutor.execute(new GetHistoricCondRulesCmd(rulesId));
	}

	/**
	 * Current rule loaded generically from "wf_conditionalrule"; the historic versions come from
	 * getHistoricConditionalRules above.
	 */
	@Override
	public ConditionalRuleEntity getConditionalRuleById(Long rulesId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(rulesId, "wf_conditionalrule"));
	}

	/**
	 * Saves or updates any Entity subtype through one generic command and returns the entity it
	 * yields.
	 */
	@Override
	public Entity saveOrUpdateEntity(Entity entity) {
		return commandExecutor.execute(new SaveEntityCmd<>(entity));
	}
	

	/**
	 * Caller supplies both the id and the entity number, so a wrong number deletes from a
	 * different entity type.
	 */
	@Override
	public void deleteEntity(Long entityId, String entityTypeNumber) {
		commandExecutor.execute(new DeleteEntityCmd(entityId, entityTypeNumber));
	}

	/**
	 * Marked deprecated in favour of the fields overload below. It uses the raw GetSingleEntityCmd
	 * and casts to T unchecked, so a wrong T only fails with ClassCastException where the caller
	 * uses the value.
	 */
	@Override
	@Deprecated
	public <T extends Entity> T findEntityById(Long entityId, String entityTypeNumber) {
		return (T) commandExecutor.execute(new GetSingleEntityCmd(entityId, entityTypeNumber));
	}

	/**
	 * Same unchecked cast as above, with the fields string passed through to the command.
	 */
	@Override
	public <T extends Entity> T findEntityById(Long entityId, String entityTypeNumber, String fields) {
		return (T) commandExecutor.execute(new GetSingleEntityCmd(entityId, entityTypeNumber, fields));
	}

	/**
	 * Deletes one "wf_processconfig" row by id through the generic delete command.
	 */
	@Override
	public void deleteProcessConfigById(Long configId) {
		commandExecutor.execute(new DeleteEntityCmd(configId, "wf_processconfig"));
	}

	/**
	 * Builds the query outside the command from the configuration's entity manager, filtering only
	 * on "procdefid". Returns the first match or null when none match; further matches are
	 * ignored.
	 */
	@Override
	public ProcessConfigEntity getProcessConfigByProcDefId(Long procDefId) {
		EntityQueryBuilder<ProcessConfigEntity> eb = 
				processEngineConfiguration.getProcessConfigEntityManager().createQueryBuilder();
		eb.addFilter("procdefid", procDefId);
		List<ProcessConfigEntity> configs = commandExecutor.execute(new FindEntityCmd<>(eb, "wf_processconfig"));
		if(CollectionUtil.isNotEmpty(configs))
			return configs.get(0);
		
		return null;
	}

	/**
	 * Start and limit page the rows, and the filter list and orderBy are passed through; the
	 * matching count comes from getProcessDefinitionCount.
	 */
	@Override
	public DynamicObjectCollection getProcessDefinitionData(int start, int limit, List<QFilter> qfilters,
			String orderBy) {
		return commandExecutor.execute(new GetProcessDefinitionDataCmd(start, limit, qfilters, orderBy));
	}

	/**
	 * No-argument form; the overload below lets the caller say whether bizflow processes are
	 * included.
	 */
	@Override
	public Set<String> getProcessEntityNumbers() {
		return commandExecutor.execute(new GetProcessEntityNumbersCmd());
	}

	@Override
	public Set<String> getProcessEntityNumbers(boolean isContainBizFlow) {
		return commandExecutor.execute(new GetProcessEntityNumbersCmd(isContainBizFlow));
	}

	/**
	 * Converts the filter list to an array for the command, so a null list throws
	 * NullPointerException and an empty list yields an empty array. The boxed result is
	 * auto-unboxed into the long return.
	 */
	@Override
	public long getProcessDefinitionCount(List<QFilter> qfilters) {
		return commandExecutor.execute(new GetManangerCenterCountCmd(qfilters.toArray(new QFilter[qfilters.size()])));
	}

	/**
	 * Takes a raw filter SQL fragment with its positional parameters;
	 * getProcessDefinitionInfoCount below takes the same pair, so data and count should be called
	 * with identical arguments.
	 */
	@Override
	public DynamicObjectCollection getProcessDefinitionInfoData(int start, int limit, String filterSql,
			List<Object> sqlParams) {
		return commandExecutor.execute(new GetProcessDefinitionInfoDataCmd(start, limit, filterSql, sqlParams));
	}

	/**
	 * Count partner of getProcessDefinitionInfoData; the command's result is auto-unboxed into
	 * long.
	 */
	@Override
	public long getProcessDefinitionInfoCount(String filterSql, List<Object> sqlParams) {
		return commandExecutor.execute(new GetProcessDefinitionInfoCountCmd(filterSql, sqlParams));
	}

	/**
	 * Generates a key number from the model parameters map and auto-unboxes it into int.
	 */
	@Override
	public int getModelKeyAutoNumber(Map<String, String> modelParams) {
		return commandExecutor.execute(new GenerateModelAutoKeyNumberCMD(modelParams));
	}

	/**
	 * Copies the model with the given id, applying the duplicate properties, and returns the Long
	 * produced by the copy command.
	 */
	@Override
	public Long dulicateAndSaveModel(Long fromModelId, Map<String, Object> duplicateProperties) {
		return commandExecutor.execute(new DuplicateAndSaveModelCmd(fromModelId, duplicateProperties));
	}

	/**
	 * Looks a definition up by deployment id together with its definition key.
	 */
	@Override
	public ProcessDefinitionEntity getProcessdefineByDeploymentId(Long id, String processDefinitionKey) {
		return commandExecutor.execute(new GetProcdefByDIdCmd(id, processDefinitionKey));
	}

	/**
	 * Queries "wf_processdefinition" with a single id equality filter. Returns null when nothing
	 * matches and otherwise the first row; a null list from the command would throw
	 * NullPointerException at isEmpty().
	 */
	@Override
	public ProcessDefinitionEntity getProcessdefineById(Long id) {
		List<ProcessDefinitionEntity> procdefs = commandExecutor.execute(new FindEntityCmd<>(new QFilter[] { new QFilter("id", "=", id) }, "wf_processdefinition"));
		return procdefs.isEmpty() ? null : procdefs.get(0);
	}

	/**
	 * Generic single-entity load from "wf_deployment".
	 */
	@Override
	public DeploymentEntity getDeploymentById(Long deploymentId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(deploymentId, "wf_deployment"));
	}

	/**
	 * Starts from a deployment id, where getResourceByProcDefId starts from a definition id.
	 */
	@Override
	public ResourceEntity getResourceByDeploymentId(Long deploymentId) {
		return commandExecutor.execute(new GetResourceByDIdCmd(deploymentId));
	}

	/**
	 * Keyed by process instance id and activity id together, and returns all participants the
	 * command finds.
	 */
	@Override
	public List<ParticipantModelEntity> getParticipantByTaskId(Long procInstId, String activityId) {
		return commandExecutor.execute(new GetParticipantByTaskCmd(procInstId, activityId));
	}

	/**
	 * All six arguments go to GetPageAttrCfgCmd unchanged; the result is typed only as Object.
	 */
	@Override
	public Object getPageAttrCfg(String businessKey, Long procDefId, Long procInstanceId, String taskActivityId, String pageNumber, Boolean pcShow) {
		return commandExecutor.execute(new GetPageAttrCfgCmd(businessKey, procDefId, procInstanceId, taskActivityId, pageNumber, pcShow));
	}
	
	/**
	 * Runs the same command with the same "wf_processcagetory" number as getProcateById below, so
	 * both return the same row for the same id.
	 */
	@Override
	public ProcessCategoryEntity getCateGory(Long cateGoryId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(cateGoryId, "wf_processcagetory"));
	}

	/**
	 * Searches event subscriptions by definition id and a name.
	 */
	@Override
	public EventSubscriptionEntity getEventSubScrByProcdefId(Long id, String name) {
		return commandExecutor.execute(new GetEventSubScrCmd(id, name));
	}

	/**
	 * Returns the command's Boolean auto-unboxed, so a null result throws NullPointerException.
	 */
	@Override
	public boolean validateUniqueModelByKey(String key) {
		return commandExecutor.execute(new ValidateUniqueModelByKeyCmd(key));
	}

	/**
	 * Looks a bill subject up by a primary-key string.
	 */
	@Override
	public BillSubjectModelEntity findBillSubjectByPkid(String pkId) {
		return commandExecutor.execute(new FindBillSubjectByPkidCmd(pkId));
	}

	/**
	 * Returns the model's subprocess ids grouped under string keys by deploy state, as built by
	 * the command.
	 */
	@Override
	public Map<String, List<Long>> getSubProcIdsClassifiedByDeployState(Long modelId) {
		return commandExecutor.execute(new GetSubProcIdsClassifiedByDeployStateCmd(modelId));
	}

	/**
	 * The historic flag is passed to the command together with the instance and activity ids.
	 */
	@Override
	public List<ApprovalHistoryRecord> getApprovalHistoryRecords(Long procInstId, String activityId, boolean historic) {
		return commandExecutor.execute(new GetApprovalHistoryRecordsCmd(procInstId, activityId, historic));
	}

	/**
	 * Audit-point records for an instance and activity; unlike getApprovalHistoryRecords there is
	 * no historic flag.
	 */
	@Override
	public List<AuditPointHistoryRecord> getAuditPointHistoryRecords(Long procInstId, String activityId) {
		return commandExecutor.execute(new GetAuditPointHistoryRecordsCmd(procInstId, activityId));
	}

	/**
	 * Fields and orderBy are passed through to the comment query for the given instance.
	 */
	@Override
	public List<CommentEntity> getParticipantSettingCommentsByProcInstId(Long procInstId, String fields, String orderBy) {
		return commandExecutor.execute(new GetParticipantSettingCommentsByProcInstId(procInstId, fields, orderBy));
	}

	/**
	 * Saves or updates in one command; nothing is returned.
	 */
	@Override
	public void saveOrUpdateTaskCenterRule(TaskCenterRuleEntity taskCenterRuleEntity) {
		commandExecutor.execute(new SaveOrUpdateTaskCenterRuleCmd(taskCenterRuleEntity));
	}
	
	/**
	 * Returns a query builder without going through the executor; the builder is created with the
	 * engine configuration and is then typically passed to a count or find method.
	 */
	@Override
	public EntityQueryBuilder<DeploymentEntity> createDeploymentQuery() {
		return processEngineConfiguration.getDeploymentEntityManager().createQueryBuilder(processEngineConfiguration);
	}

	/**
	 * Builder for process definitions, created the same way as createDeploymentQuery, outside any
	 * command.
	 */
	@Override
	public EntityQueryBuilder<ProcessDefinitionEntity> createProcessDefinitionQuery() {
		return processEngineConfiguration.getProcessDefinitionEntityManager()
				.createQueryBuilder(processEngineConfiguration);
	}

	/**
	 * The builder returned here is the kind getModelCountByQuery accepts.
	 */
	@Override
	public EntityQueryBuilder<ModelEntity> createModelQuery() {
		return processEngineConfiguration.getModelEntityManager().createQueryBuilder(processEngineConfiguration);
	}

	/**
	 * Builds the query outside the command with a single equality filter on "applicationid" and
	 * runs it against "wf_processcagetory".
	 */
	@Override
	public List<ProcessCategoryEntity> getProcateByApplicationId(String applicationId) {
		EntityQueryBuilder<ProcessCategoryEntity> eb = 
				processEngineConfiguration.getProcessCategoryEntityManager().createQueryBuilder();
		eb.addFilter("applicationid", applicationId);
		return commandExecutor.execute(new FindEntityCmd<>(eb, "wf_processcagetory"));
	}
	
	/**
	 * Multi-id variant written as a lambda command. It builds an "in" filter over "applicationid"
	 * inside the command and queries the category entity manager from that command's context, not
	 * from processEngineConfiguration.
	 */
	@Override
	public List<ProcessCategoryEntity> getProcateByApplicationIds(List<String> applicationIds) {
		
		return commandExecutor.execute(commandContext -> {
			QFilter[] filter = new QueryWrapper().in("applicationid", applicationIds).getQFilters();
			return commandContext.getProcessCategoryEntityManager().findByQueryFilters(filter);
		});		
	}

	/**
	 * Passes a null form id; the overload below supplies one.
	 */
	@Override
	public List<ProcessCategoryEntity> getProcateByParentId(Long parentId) {
		return commandExecutor.execute(new FindChildrenProcessCategoriesCmd(parentId, null));
	}

	@Override
	public List<ProcessCategoryEntity> getProcateByParentId(Long parentId, String formId) {
		return commandExecutor.execute(new FindChildrenProcessCategoriesCmd(parentId, formId));
	}

	@Override
	public ProcessCategoryEntity getProcateById(Long procateId) {
		return commandExecutor.execute(new GetSingleEntityCmd<>(procateId, "wf_processcagetory"));
	}

	/**
	 * Counts categories under parentId whose number equals the given value. The third
	 * CountEntityCmd argument is false here, unlike the two-argument use in getModelCountByQuery,
	 * and the result is unboxed with longValue().
	 */
	@Override
	public long getProcessCategoryCountByNumber(Long parentId, String number) {
		EntityQueryBuilder<ProcessCategoryEntity> builder = 
				processEngineConfiguration.getProcessCategoryEntityManager().createQueryBuilder();
		builder.addFilter("number", "=", number);
		builder.addFilter("parentid", "=", parentId);
		return this.commandExecutor.execute(new CountEntityCmd("wf_processcagetory", builder, false)).longValue();
	}

	/**
	 * Same pattern as the count by number, matching the name field instead.
	 */
	@Override
	public long getProcessCategoryCountByName(Long parentId, String name) {
		EntityQueryBuilder<ProcessCategoryEntity> builder = 
				processEngineConfiguration.getProcessCategoryEntityManager().createQueryBuilder();
		builder.addFilter("name", "=", name);
		builder.addFilter("parentid", "=", parentId);
		return this.commandExecutor.execute(new CountEntityCmd("wf_processcagetory", builder, false)).longValue();
	}

	/**
	 * Bulk delete by id list; the Void result of the command is returned as it is.
	 */
	@Override
	public Void deleteProcessCategoriesByIds(List<Long> ids) {
		return commandExecutor.execute(new DeleteProcessCategoriesByIdsCmd(ids));
	}

	/**
	 * Takes the category entity itself rather than an id.
	 */
	@Override
	public void deleteProcessCategory(ProcessCategoryEntity processCategoryEntity) {
		commandExecutor.execute(new DeleteProcessCategoryCmd(processCategoryEntity));
	}

	/**
	 * Fetches the root category through a dedicated command with no arguments.
	 */
	@Override
	public ProcessCategoryEntity getRootProcessCategory() {
		return commandExecutor.execute(new GetRootProcessCategoryCmd());
	}

	/**
	 * Resolves the latest definition for a definition key.
	 */
	@Override
	public ProcessDefinitionEntity getLatestProcessDefinitionByKey(String processDefinitionKey) {
		return commandExecutor.execute(new GetLatestProcessDefinitionCmd(processDefinitionKey));
	}

	/**
	 * Returns model rows for an application id as a DynamicObject array.
	 */
	@Override
	public DynamicObject[] getModelByAppId(String appId) {
		return commandExecutor.execute(new GetModelByAppIdCmd(appId));
	}

	/**
	 * Two-flag form; the overload below also passes isCoverSummaryCfg, a Boolean that can
	 * therefore be null.
	 */
	@Override
	public void deployModel(DeployModel deployModel, boolean isCover) {
		commandExecutor.execute(new DeployModelCmd(deployModel, isCover));
	}

	@Override
	public void deployModel(DeployModel deployModel, boolean isCover, Boolean isCoverSummaryCfg) {
		commandExecutor.execute(new DeployModelCmd(deployModel, isCover, isCoverSummaryCfg));
	}
	
	/**
	 * Builds a deploy file for one model id; deployModel is the import side taking a DeployModel.
	 */
	@Override
	public DeployFile getDeployModel(long modelId) {
		return commandExecutor.execute(new GetDeployModelFileCmd(modelId));
	}
	
	/**
	 * Builds a deploy file for one node template number.
	 */
	@Override
	public DeployFile getExportNodeTemplate(String nodeTemplateNumber) {
		return commandExecutor.execute(new ExportNodeTemplateCmd(nodeTemplateNumber));
	}

	/**
	 * Imports a single exported scheme; isCover is passed to the command and the command's result
	 * map returned.
	 */
	@Override
	public Map<String, Object> importScheme(ExportScheme schemeResource, boolean isCover) {
		return commandExecutor.execute(new ImportSchemeCmd(schemeResource, isCover));
	}
	
	/**
	 * Batch import for the given application id, returning the validation errors produced by the
	 * command.
	 */
	@Override
	public List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters, String appId) {
		return commandExecutor.execute(new ImportSchemesCmd(parameters, appId));
	}
	
	/**
	 * Same batch import as above, but passes a fixed application identifier instead of a
	 * caller-supplied one.
	 */
	@Override
	public List<ValidationError> importSchemes(List<ImportSchemeParameter> parameters) {
		// 默认使用内建的云id
		return commandExecutor.execute(new ImportSchemesCmd(parameters,"a479ec06000000ac"));
	}

	/**
	 * Export side of importScheme, keyed by a definition id.
	 */
	@Override
	public DeployFile getExportScheme(long defId) {
		return commandExecutor.execute(new GetExportSchemeFileCmd(defId));
	}

	/**
	 * Returns every category row through one command with no filter.
	 */
	@Override
	public DynamicObject[] getAllProcessCategory() {
		return commandExecutor.execute(new GetAllProcessCategoryCmd());
	}

	/**
	 * Unboxes the id with longValue() before building the command, so a null id throws
	 * NullPointerException here.
	 */
	@Override
	public DynamicObject[] getModelByProcessCategoryId(Long processCategoryId) {
		return commandExecutor.execute(new GetModelByProcessCategoryIdCmd(processCategoryId.longValue()));
	}

	/**
	 * Returns the extended participant model configurations found by the command.
	 */
	@Override
	public List<ParticipantModelCfgEntity> getExtendParticipantModelCfgs() {
		return commandExecutor.execute(new GetExtendParticipantModelCfgsCmd());
	}

    /**
     * Reads the message service configurations straight from the engine configuration; no command
     * runs.
     */
    @Override
    public List<MessageServiceConfig> getMessageConfigs() {
        return this.processEngineConfiguration.getMessageServiceConfigs();
    }

    /**
     * Looks one configuration up by its configuration number.
     */
    @Override
	public ParticipantModelCfgEntity getParticipantModelCfgEntityByCfgNumber(String cfgNumber) {
		return commandExecutor.execute(new GetParticipantModelCfgEntityByCfgNumberCmd(cfgNumber));
	}

	/**
	 * Parses a condition expression into a list of maps, one map per condition the command
	 * returns.
	 */
	@Override
	public List<Map<String, Object>> getConditionsByExpression(String conditionExpression) {
		return commandExecutor.execute(new GetConditionsByExpressionCmd(conditionExpression));
	}

	/**
	 * Looks an expression extension up by number.
	 */
	@Override
	public ExpressionExtEntity findExpressionExtEntityByNumber(String number) {
		return commandExecutor.execute(new GetExpressionExtEntityByNumCmd(number));
	}

	/**
	 * Passes the definition entity itself to the command and returns its Void result.
	 */
	@Override
	public Void disableOtherProcess(ProcessDefinitionEntity processDefinition) {
		return commandExecutor.execute(new DisableOtherProcessCmd(processDefinition));
	}

	/*
	 * 检验是否存在冲突的单据方案条件
	 */
	@Override
	public Map<String, String> validateChildrenSchemesConditions(Long defSchemeId, Map<String, Object> condRule) {
		// Both the parent scheme id and the condition rule map go to the validation command; the
		// result maps strings to strings as the command builds them.
		return commandExecutor.execute(new ValidateChildrenSchemesConditionsCmd(defSchemeId, condRule));
	}

	@Override
	public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeEntitysByProcessdefineId(Long processdefineId) {
		// Returns the dynamic config schemes linked to a definition id.
		return commandExecutor.execute(new GetDynamicConfigSchemeEntitysByProcessdefineIdCmd(processdefineId));
	}

	/**
	 * Runs the same command as deleteProcessInstanceInfoByProcInstId near the end of this class;
	 * this form returns the Void result.
	 */
	@Override
	public Void deleteAllRuntimeDatasByProcessInstanceId(Long processInstanceId) {
		return commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(processInstanceId));
	}

	/**
	 * Returns the command's handle state for the instance without unboxing, so a null result
	 * passes through to the caller.
	 */
	@Override
	public  ProcessInstanceHandleState isProcessInstanceHandled(Long processInstanceId) {
		return  commandExecutor.execute(new IsProcessInstanceHandledCmd(processInstanceId));
	}

	/**
	 * Task ids here are strings, unlike the Long ids used for instances.
	 */
	@Override
	public TaskHandleState isTaskHandled(String taskId) {
		return commandExecutor.execute(new IsTaskHandledCmd(taskId));
	}

	/**
	 * Replaces an approver; isSelectedRows and rowIds are passed through to the command together,
	 * and its string result returned.
	 */
	@Override
	public String resetApprover(DynamicObject originalApprover, DynamicObject approver, List<Long> rowIds, Boolean isSelectedRows) {
		return commandExecutor.execute(new WorkflowRoleResetApproverCmd(originalApprover, approver, rowIds, isSelectedRows));
	}
	
	/**
	 * Evaluates an audit-point expression against the variable scope and returns the command's
	 * result map.
	 */
	@Override
	public Map<String,Object> calculateAuditPointCheckResult(String expression, VariableScope variableScope, String key){
		return commandExecutor.execute(new CalculateAuditPointCheckResultCmd(expression, variableScope, key));
	}

    /**
     * Subprocess definitions matching the filters, found by a dedicated command.
     */
    @Override
    public List<ProcessDefinitionEntity> findSubProcDefsByFilters(QFilter[] qFilters) {
        return commandExecutor.execute(new GetSubProcDefsByFiltersCmd(qFilters)) ;
    }

	/**
	 * Bill-based form: the bill is identified by business key and entity number. The overload
	 * below takes the loaded DynamicObject instead, and both use the same command class.
	 */
	@Override
	public String getBillExpressionParsedValue(String businessKey, String entityNumber, String failedReasonExpression, VariableScope variableScope) {
		return commandExecutor.execute(new GetAuditPointInstanceValuesCmd(businessKey, entityNumber, failedReasonExpression, variableScope));
	}

	@Override
	public String getBillExpressionParsedValue(DynamicObject dynamicObject, String expression,
			VariableScope variableScope) {
		return commandExecutor.execute(new GetAuditPointInstanceValuesCmd(dynamicObject, expression, variableScope));
	}

	/**
	 * The message-template methods share one pattern: if a CommandContext is already open on this
	 * thread, the command runs directly in it; otherwise it goes through commandExecutor, which
	 * supplies a context.
	 */
	@Override
	public String getMsgTemplateValuesCmd(String expression, DynamicObject dynamicObject, VariableScope variableScope,
			Map<String, Object> param) {
		
		CommandContext commandContext = Context.getCommandContext();
		// When this method is called from inside another command, running directly in the open
		// context keeps the work in that command instead of starting a new executor invocation.
		if(commandContext == null)
			return commandExecutor.execute(new GetMsgTemplateValuesCmd(expression, dynamicObject, variableScope, param));
		else
			return new GetMsgTemplateValuesCmd(expression, dynamicObject, variableScope, param).execute(commandContext);
	}

	@Override
	public String getMsgTemplateValuesCmd(String businessKey, String entityNumber, String expression,
			VariableScope variableScope) {
		
		CommandContext commandContext = Context.getCommandContext();
		// Same context check as above, for the overload that identifies the bill by business key
		// and entity number.
		if(commandContext == null)
			return commandExecutor.execute(new GetMsgTemplateValuesCmd(businessKey, entityNumber, expression, variableScope));
		else
			return new GetMsgTemplateValuesCmd(businessKey, entityNumber, expression, variableScope).execute(commandContext);
	}
	
	@Override
	public ExpressionParseResult getMsgTemplateParseValuesCmd(String expression, DynamicObject dynamicObject, VariableScope variableScope,
			Map<String, Object> param) {
		
		CommandContext commandContext = Context.getCommandContext();
		// Same context check; this family returns an ExpressionParseResult rather than a plain
		// string.
		if(commandContext == null)
			return commandExecutor.execute(new GetMsgTemplateParseValuesCmd(expression, dynamicObject, variableScope, param));
		else
			return new GetMsgTemplateParseValuesCmd(expression, dynamicObject, variableScope, param).execute(commandContext);
	}
	
	@Override
	public ExpressionParseResult getMsgTemplateParseValuesCmd(String expression, DynamicObject dynamicObject, VariableScope variableScope,
			Map<String, Object> param, boolean userFormat) {
		
		CommandContext commandContext = Context.getCommandContext();
		// Adds the userFormat flag to the parse command; otherwise identical to the overload
		// above.
		if(commandContext == null)
			return commandExecutor.execute(new GetMsgTemplateParseValuesCmd(expression, dynamicObject, variableScope, param, userFormat));
		else
			return new GetMsgTemplateParseValuesCmd(expression, dynamicObject, variableScope, param, userFormat).execute(commandContext);
	}

	@Override
	public ExpressionParseResult getMsgTemplateParseValuesCmd(String businessKey, String entityNumber, String expression,
			VariableScope variableScope) {
		CommandContext commandContext = Context.getCommandContext();
		// Business-key form of the parse command, with the same open-context check.
		if(commandContext == null)
			return commandExecutor.execute(new GetMsgTemplateParseValuesCmd(businessKey, entityNumber, expression, variableScope));
		else
			return new GetMsgTemplateParseValuesCmd(businessKey, entityNumber, expression, variableScope).execute(commandContext);
	}

	/**
	 * Both flags are passed with the model ids; nothing is returned.
	 */
	@Override
	public void discardProcesses(List<Long> modelIds, boolean disableProcDefinition, boolean terminalProcInst) {
		commandExecutor.execute(new DiscardProcessesCmd(modelIds, disableProcDefinition, terminalProcInst));

	}

	/**
	 * Saves a process model and returns the Long produced by the command; loadProcessModel below
	 * reads one back by entity id.
	 */
	@Override
	public Long saveProcessModel(ProcessModel processModel) {
		return commandExecutor.execute(new SaveProcessModelCmd(processModel));
	}

	@Override
	public ProcessModel loadProcessModel(Long modelEntityId) {
		return commandExecutor.execute(new LoadProcessModelCmd(modelEntityId));
	}
	
	@Override
	public void updateLatestProcessDefaultScheme(Long modelId){
		commandExecutor.execute(new UpdateLatestProcessDefaultSchemeCmd(modelId));
	}

	/**
	 * Returns the command's string result for a blank resource of the given process type.
	 */
	@Override
	public String createBlankProcessResource(String processType, Map<String, Object> property) {
		return commandExecutor.execute(new CreateBlankProcessResourceCmd(processType, property));

	}

	/**
	 * The second argument is a single string that may name an application or a cloud, as passed to
	 * the command.
	 */
	@Override
	public List<ProcessModel> loadAllProcessModels(String processType, String appOrCloudId) {
		return commandExecutor.execute(new LoadAllProcessModelsCmd(processType, appOrCloudId));
	}

	/**
	 * Returns process models found for the given object entity number.
	 */
	@Override
	public List<ProcessModel> getProcessesByEntityNumber(String objectEntityNumber) {
		return commandExecutor.execute(new GetProcessModelsByEntityNumberCmd(objectEntityNumber));
	}

	@Override
	public List<ProcessNode> getProcessNodes(String processType) {
		return commandExecutor.execute(new GetProcessNodesCmd(processType));
	}

	/**
	 * Three overloads of GetNodeMacrosCmd pick the source: this one a saved model's id, the next a
	 * graph JSON string, the last a process type with node JSON.
	 */
	@Override
	public List<NodeMacro> getNodeMacros(Long modelEntityId, String macroType) {
		return commandExecutor.execute(new GetNodeMacrosCmd(modelEntityId, macroType));
	}

	/**
	 * Both parameters are strings, and the macro type is last, so swapping the graph JSON and
	 * macro type still compiles.
	 */
	@Override
	public List<NodeMacro> getNodeMacros(String graphJson, String macroType) {
		return commandExecutor.execute(new GetNodeMacrosCmd(graphJson, macroType));
	}

	/**
	 * The three strings go to the command in this order: process type, node JSON, macro type.
	 */
	@Override
	public List<NodeMacro> getNodeMacros(String processType, String nodeJson, String macroType) {
		return commandExecutor.execute(new GetNodeMacrosCmd(processType, nodeJson, macroType));
	}

	//将流程转换为流程模板，生成相应的流程模板实体数据并保存
	@Override
	public Map<Long, Long> saveProcessesAsTemplates(String appId, List<Long> procModelEntityIds, Map<String, String> entityMap, Map<String, String> roleMap) {
		// The entity and role maps are passed through with the model ids; the returned map pairs
		// Long ids as the command builds it.
		return commandExecutor.execute(new SaveProcessesAsTemplatesCmd(appId, procModelEntityIds, entityMap, roleMap));
	}
	
	//获取流程模板数据列表
	@Override
	public List<ProcessTemplate> getProcessTemplatesByAppId(String applicationId){
		// Returns the templates found for the application id.
		return commandExecutor.execute(new GetProcessTemplatesCmd(applicationId));
	}

	//根据流程模板生成流程
	@Override
	public Map<Long, Long> createProcessesByTemplates(String applicationId, List<Long> procTemplateIds, Map<String, String> entityMap, Map<String, String> roleMap) {
		// Reverse of saveProcessesAsTemplates, taking template ids and the same kind of entity and
		// role maps.
		return commandExecutor.execute(new CreateProcessesByTemplatesCmd(applicationId, procTemplateIds,entityMap, roleMap));
	}

	/**
	 * Flowchart JSON for a business key and definition id; the flowchart init-data methods below
	 * return maps instead.
	 */
	@Override
	public String getFlowchartJson(String businessKey, Long procDefId) {
		return commandExecutor.execute(new GetFlowchartJsonCmd(businessKey, procDefId));
	}

	/**
	 * Returns export content as a string; importProcessFileContent below accepts such content.
	 */
	@Override
	public String getExportedProcessFileContent(Long procModelEntityId) {
		return commandExecutor.execute(new GetExportedProcessFileContentCmd(procModelEntityId));
	}

	@Override
	public Map<String, Object> importProcessFileContent(String content, String processType) {
		// Two-argument form; the overload below also passes forceNew.
		return commandExecutor.execute(new ImportProcessFileContentCmd(content, processType));
	}

	@Override
	public Map<String, Object> importProcessFileContent(String content, String processType, boolean forceNew) {
		return commandExecutor.execute(new ImportProcessFileContentCmd(content, processType, forceNew));
	}

	/**
	 * Process info from a business object and operation; the overload below uses a code and
	 * version string.
	 */
	@Override
	public WFProcess getProcessInfo(DynamicObject business, String operation) {
		return commandExecutor.execute(new GetProcessInfoCmd(business, operation));
	}

	@Override
	public WFProcess getProcessInfo(String procCode, String ver) {
		return commandExecutor.execute(new GetProcessInfoCmd(procCode, ver));
	}

	/**
	 * Both element lookups take a parameter map passed unchanged; the scheme variant runs a
	 * different command.
	 */
	@Override
	public List<WFFlowElement> getProcessElements(Map<String, Object> params) {
		return commandExecutor.execute(new GetProcessElementsCmd(params));
	}
	
	@Override
	public List<WFFlowElement> getSchemeProcessElements(Map<String, Object> params) {
		return commandExecutor.execute(new GetSchemeProcessElementsCmd(params));
	}

	/**
	 * Adds a node template and returns nothing.
	 */
	@Override
	public void addNodeTemplate(NodeTemplate nodeTemplate) {
		commandExecutor.execute(new AddNodeTemplateCmd(nodeTemplate));

	}
	
	/**
	 * Updates fields of the node template with the given number from the key–value map.
	 */
	@Override
	public void updateNodeTemplateInfo(String nodeTemplateNumber, Map<String, Object> nodeTemplateKeyAndValue) {
		commandExecutor.execute(new UpdateNodeTemplateInfoCmd(nodeTemplateNumber, nodeTemplateKeyAndValue));

	}

	/**
	 * BPMN model for a definition with a variable scope, through a separate command from
	 * getBpmnModel.
	 */
	@Override
	public BpmnModel getBpmnModelForScheme(Long processDefinitionId, VariableScope variableScope) {
		return commandExecutor.execute(new GetBpmnModelForSchemeCmd(processDefinitionId, variableScope));
	}

	/**
	 * Validates stored processes by id; the overload below validates an in-memory BPMN model with
	 * a conditional rule.
	 */
	@Override
	public List<ValidationError> validateProcesses(List<Long> processIds) {
		return commandExecutor.execute(new ValidateProcessByProceIdsCmd(processIds));
	}
	
	@Override
	public List<ValidationError> validateProcesses(BpmnModel bpmnModel, ConditionalRuleEntity conditionalRuleEntity) {
		return commandExecutor.execute(new ValidateProcessByBpmnModelCmd(bpmnModel, conditionalRuleEntity));
	}

	/**
	 * Generic count over any entity number with a filter array.
	 */
	@Override
	public Long getEntityCountByFilter(String entityTypeName, QFilter[] qFilters) {
		return commandExecutor.execute(new CountEntityCmd(entityTypeName, qFilters));
	}

	/**
	 * Returns decisions for child schemes of a scheme and item id, grouped in the map the command
	 * builds.
	 */
	@Override
	public Map<String, List<String>> getChildrenSchemesDecisions(Long schemeId,String itemId) {
		return commandExecutor.execute(new GetChildrenSchemesDecisionsCmd(schemeId,itemId));
	}

	/**
	 * Removes the data of one testing case.
	 */
	@Override
	public void deleteTestingCaseDatas(Long testCaseId) {
		commandExecutor.execute(new DeleteTestingCaseDatas(testCaseId));
	}

	/**
	 * Builds a testing plan entity from a historic process instance id.
	 */
	@Override
	public TestingPlanEntity convertProcessInstanceToCase(Long historicProcInstId) {
		return commandExecutor.execute(new ConvertProcessInstanceToCaseCmd(historicProcInstId));
	}
	
	/**
	 * Scheme-based conversion; the business key is a Long here, unlike the string keys used
	 * elsewhere in this class.
	 */
	@Override
	public TestingPlanEntity convertSchemeToCase(Long schemeId,Long businessKey,Map<String, Object> businessVariables) {
		return commandExecutor.execute(new ConvertSchemeToCaseCmd(schemeId,businessKey,businessVariables));
	}

	/**
	 * Runs several cases in one command; republish is passed through and a HandleResult returned.
	 */
	@Override
	public HandleResult runTestingCase(List<Long> testingCaseIds, boolean republish) {
		return commandExecutor.execute(new RunTestingCaseCmd(testingCaseIds, republish));
	}

	/**
	 * Runs one plan and discards any result.
	 */
	@Override
	public void runTestingPlan(Long testingPlanId, boolean republish) {
		commandExecutor.execute(new RunTestingPlanCmd(testingPlanId, republish));
	}
	
	/**
	 * Returns the command's Void result after removing a plan's running data.
	 */
	@Override
	public Void deleteAllTestingPlanRunningDatasByTestingPlanId(Long testingPlanId) {
		return commandExecutor.execute(new DeleteAllTestingPlanRunningDatasCmd(testingPlanId));
	}

	@Override
	public List<TestingPlanEntity> getTestingPlanEntitysByTestingCaseId(Long testingCaseId) {
		return commandExecutor.execute(new GetTestingPlanEntitysByTestingCaseIdCmd(testingCaseId));
	}

	/**
	 * Counts historic activity instances for a business key.
	 */
	@Override
	public Long countHisActivitiInstanceByBusinessKey(String businessKey) {
		return commandExecutor.execute(new CountHisActivitiInstanceByBusinessKey(businessKey));
	}

	/**
	 * Returns the command's Boolean without unboxing.
	 */
	@Override
	public Boolean syncDynResourceDataToModel(Long schemeId) {
		return commandExecutor.execute(new SyncToModelCmd(schemeId));
	}
	
	/**
	 * Applies one permission strategy to every listed process key in a single command and returns
	 * its string result.
	 */
	@Override
	public String batchModifyStrategy(List<String> processKeys, String permissionStrategy) {
		return commandExecutor.execute(new BatchModifyStrategyCmd(processKeys, permissionStrategy));
	}

	/**
	 * updateModel is passed with the new org id and definition ids.
	 */
	@Override
	public Void batchModifyProcDefOrg(List<Long> ids, Long newOrgId, boolean updateModel) {
		return commandExecutor.execute(new BatchModifyProcDefOrgCmd(ids, newOrgId, updateModel));
	}

	/**
	 * Paged operation log using a raw filter SQL fragment with positional parameters.
	 */
	@Override
	public DynamicObjectCollection getOperationLogList(int start, int limit, String filterSql, List<Object> sqlParams, String orderBy) {
		return commandExecutor.execute(new GetOperationLogListCmd(start, limit, filterSql, sqlParams, orderBy));
	}
	
	/**
	 * Lambda command over the operation log entity manager; note that the manager call takes
	 * orderBy before filters, the reverse of this method's parameter order.
	 */
	@Override
	public DynamicObjectCollection getHiOperationLogList(int start, int limit, List<QFilter> filters, String orderBy) {
		return commandExecutor.execute((CommandContext commandContext) -> {
			return commandContext.getOperationLogEntityManager().getHiOperationLogList(start, limit, orderBy, filters);
		});
	}
	
	/**
	 * Resolves a scheme id for a definition and a loaded bill object.
	 */
	@Override
	public Long getSchemeIdByProcDefIdAndDym(Long processDefinitionId, DynamicObject dyBill) {
		return commandExecutor.execute(new GetSchemeIdByProcDefIdAndDymCmd(processDefinitionId, dyBill));
	}
	
	/**
	 * All five arguments go to the display-value command; the map is keyed by Long ids as the
	 * command builds it.
	 */
	@Override
	public Map<Long, ILocaleString> getParticipantDisplayValue(DynamicObjectCollection claims, VariableScope execution, ILocaleString defaultDisplay, String entityNumber, String businessKey) {
		return commandExecutor.execute(new GetParticipantDisplayValue(claims, execution, defaultDisplay, entityNumber, businessKey));
	}

	/**
	 * Audits the bills for the business keys in one command, with the param map passed through.
	 */
	@Override
	public Map<String, Object> batchAuditByBusinesskeys(List<String> businessKeys, Map<String, Object> param) {
		return commandExecutor.execute(new BatchAuditByBusinessKeysCmd(businessKeys, param));
	}

	/**
	 * No-argument form; the overload below restricts the count by a type string.
	 */
	@Override
	public Long getEnableProcessCount() {
		return commandExecutor.execute(new GetEnableProcessCountCmd());
	}

	@Override
	public Long getEnableProcessCountByType(String type) {
		return commandExecutor.execute(new GetEnableProcessCountCmd(type));
	}

	/**
	 * Category tree for process templates, built by a command with no arguments.
	 */
	@Override
	public TreeNode getProcTemplateCategoryTree() {
		return commandExecutor.execute(new GetProcTemplateCategoryTreeCmd());
	}

	/**
	 * confirm is passed to the command; its string result is returned to the caller.
	 */
	@Override
	public String deleteProcTemplateCategory(Long categoryId, boolean confirm) {
		return commandExecutor.execute(new DeleteProcTemplateCategoryCmd(categoryId, confirm));
	}

	/**
	 * Saves template data and returns the id produced by the command.
	 */
	@Override
	public Long saveProcTemplate(DynamicObject procTemplateData) {
		return commandExecutor.execute(new SaveProcTemplateCmd(procTemplateData));
	}

	/**
	 * Updates a template from a model string.
	 */
	@Override
	public void updateProcTemplate(Long procTemplateId, String modelStr) {
		commandExecutor.execute(new UpdateProcTemplateCmd(procTemplateId, modelStr));
	}

	@Override
	public void deleteProcTemplates(List<Long> procTemplateIds) {
		commandExecutor.execute(new DeleteProcTemplatesCmd(procTemplateIds));
	}

	/**
	 * Creates a model from a template, seeded with the given model entity, and returns the
	 * command's Long.
	 */
	@Override
	public Long createModelByTemplate(Long procTemplateId, ModelEntity modelEntity) {
		return commandExecutor.execute(new CreateModelByTemplateCmd(procTemplateId, modelEntity));
	}

	/**
	 * Returns the id list produced by the enable command.
	 */
	@Override
	public List<Long> enableProcTemplate(List<Long> procTemplateIds) {
		return commandExecutor.execute(new EnableProcTemplateCmd(procTemplateIds));
	}

	/**
	 * Copy and save-as take the same template data but run different commands.
	 */
	@Override
	public Long copyProcTemplate(DynamicObject procTemplateData) {
		return commandExecutor.execute(new CopyProcTemplateCmd(procTemplateData));
	}

	@Override
	public Long saveAsProcTemplate(DynamicObject procTemplateData) {
		return commandExecutor.execute(new SaveAsProcTemplateCmd(procTemplateData));
	}

	/**
	 * Returns whichever of the given template ids the command reports as referenced.
	 */
	@Override
	public List<Long> getReferencedProcTplIds(List<Long> procTemplateIds) {
		return commandExecutor.execute(new GetReferencedProcTplIdsCmd(procTemplateIds));
	}

	/**
	 * Writes to the given zip path and returns the File produced by the command.
	 */
	@Override
	public File exportProcTemplatePresetSQL(String app, String zipFilePath, List<Long> procTemplateIds) {
		return commandExecutor.execute(new ExportProcTemplatePresetSQL(app, zipFilePath, procTemplateIds));
	}

	/**
	 * Preset SQL for one template as a string, without writing a file.
	 */
	@Override
	public String getProcTemplatePresetSQL(String appId, Long procTemplateId) {
		return commandExecutor.execute(new GetProcTemplatePresetSQLCmd(appId, procTemplateId));
	}

	@Override
	public DeployFile getProcTemplateExportFile(Long procTplId) {
		return commandExecutor.execute(new GetProcTemplateExportFileCmd(procTplId));
	}

	/**
	 * isCoverSummaryCfg is a Boolean and may be null, passed through as is.
	 */
	@Override
	public void importProcTemplate(ProcTemplateExportModel procTplExportModel, boolean isCover, Boolean isCoverSummaryCfg) {
		commandExecutor.execute(new ImportProcTemplateCmd(procTplExportModel, isCover, isCoverSummaryCfg));
	}

	/**
	 * Release log for a template id and version number.
	 */
	@Override
	public ProcTemplateReleaseLogEntity getProcTemplateReleaseLog(Long procTplId, Integer version) {
		return commandExecutor.execute(new GetProcTemplateReleaseLogCmd(procTplId, version));
	}

	/**
	 * Change records under one release log id.
	 */
	@Override
	public List<ModelModifyLogEntity> getProcTemplateChangeRecords(Long releaseLogId) {
		return commandExecutor.execute(new GetProcTemplateChangeRecordsCmd(releaseLogId));
	}

	/**
	 * Returns the command's Boolean without unboxing.
	 */
	@Override
	public Boolean processCagetoryNameUpdate() {
		return commandExecutor.execute(new ProcessCagetoryNameUpdateCmd());
	}

    /**
     * Applies the enable flag to every listed node template number in one command.
     */
    @Override
    public String switchNodeTemplateEnable(List<String> nodeTemplateNumbers, Boolean isEnabled) {
        return commandExecutor.execute(new SwitchNodeTemplateEnableCmd(nodeTemplateNumbers, isEnabled));
    }

    /**
     * Map-based input; the overload below takes a NodeTemplateEntity, and both pass the
     * development type first.
     */
    @Override
    public String addNodeTemplateByStrategy(String developmentType, Map<String, Object> nodeInformationMap) {
        return commandExecutor.execute(new AddNodeTemplateByStrategyCmd(developmentType, nodeInformationMap));
    }

	@Override
    public String addNodeTemplateByStrategy(String developmentType, NodeTemplateEntity nodeTemplateEntity) {
        return commandExecutor.execute(new AddNodeTemplateByStrategyCmd(developmentType, nodeTemplateEntity));
    }
	
    /**
     * Updates basic info from a single map.
     */
    @Override
    public void updateNodeTemplateBaiscInfo(Map<String, Object> basicInformationMap) {
        commandExecutor.execute(new UpdateNodeTemplateBaiscInfoCmd(basicInformationMap));
    }

    @Override
    public void deleteNodeTemplateByNumber(List<String> numbers) {
        commandExecutor.execute(new DeleteNodeTemplateByNumberCmd(numbers));
    }

	/**
	 * All eight delegation arguments are forwarded in order to one command; the dates and flags
	 * are not checked here.
	 */
	@Override
	public void batchDelegationSettings(DynamicObject assignor, DynamicObject trustee, String scope, Date startDate,
			Date endDate, Boolean sendMsgToAssignor, Boolean receiveTodoTask, DynamicObjectCollection entryCollection) {
		commandExecutor.execute(new BatchDelegationSettingsCmd(assignor, trustee, scope, startDate, endDate,
				sendMsgToAssignor, receiveTodoTask, entryCollection));
	}

	/**
	 * Activates one delegation setting by id.
	 */
	@Override
	public void activateDelegationSettings(Long delegateId) {
		commandExecutor.execute(new ActivateDelegationCmd(delegateId));
	}

	/**
	 * Imports node templates, applying the treatment strategy map.
	 */
	@Override
	public void addNodeTemplateByImport(Map<String, String> treatmentStrategyMap, List<NodeTemplateModel> nodeTemplateModelList) {
		commandExecutor.execute(new AddNodeTemplateByImportCmd(treatmentStrategyMap, nodeTemplateModelList));
	}
	
	/**
	 * Records a change with the old and current entities and an operation type string.
	 */
	@Override
	public void addNodeTemplateChangeLog(NodeTemplateEntity nodeTemplateEntityOld, NodeTemplateEntity nodeTemplateEntityCur, String operationType) {
		commandExecutor.execute(new AddNodeTemplateLogCmd(nodeTemplateEntityOld, nodeTemplateEntityCur, operationType));
	}

	/**
	 * Delegates with a null bill object to the two-argument overload.
	 */
	@Override
	public Map<String, Object> getFlowchartInitDataByProcDefId(Long procDefId) {
		return getFlowchartInitDataByProcDefId(procDefId, null);
	}

	@Override
	public Map<String, Object> getFlowchartInitDataByProcDefId(Long procDefId, DynamicObject billObj) {
		return commandExecutor.execute(new GetViewFlowchatDataByProcDefIdCmd(procDefId, billObj));
	}

	/**
	 * Defaults preCompute, immediate and mobile all to false, then goes to the four-argument
	 * dispatcher.
	 */
	@Override
	public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst) {
		return getFlowchartInitDataByProcInstId(false, false, hisProcInst, false);
	}

	/**
	 * Reorders its arguments for the dispatcher, which takes preCompute and immediate first and
	 * mobile last; for example (inst, true, false, false) becomes (false, false, inst, true).
	 */
	@Override
	public Map<String, Object> getFlowchartInitDataByProcInstId(HistoricProcessInstanceEntity hisProcInst, Boolean isMobile, Boolean isPreCompute, Boolean isImmediate) {
		return getFlowchartInitDataByProcInstId(isPreCompute, isImmediate, hisProcInst, isMobile);
	}

	/**
	 * Mobile defaults to false.
	 */
	@Override
	public Map<String, Object> getFlowchartInitDataByProcInstId(Boolean isPreCompute, Boolean isImmediate, HistoricProcessInstanceEntity hisProcInst) {
		return getFlowchartInitDataByProcInstId(isPreCompute, isImmediate, hisProcInst, false);
	}
	
	/**
	 * Picks one of three flowchart commands. Example: (false, false, inst, true) with inst's
	 * process type equal to the BizFlow name runs GetBizViewFlowchatDataCmd(inst, true); with any
	 * other type, GetViewFlowchatDataCmd(inst).
	 */
	public Map<String, Object> getFlowchartInitDataByProcInstId(Boolean isPreCompute, Boolean isImmediate, HistoricProcessInstanceEntity hisProcInst, Boolean isMobile){
	    // Precompute is checked first, so isMobile is ignored on that path. Unboxing a null
	    // isPreCompute throws NullPointerException. The BizFlow name is the receiver of equals, so
	    // a null process type falls through to the generic command.
	    if(isPreCompute)
            return commandExecutor.execute(new GetPreComputerViewFlowchatDataCmd(isPreCompute, isImmediate, hisProcInst));
        else if(ProcessType.BizFlow.name().equals(hisProcInst.getProcessType()))
            return commandExecutor.execute(new GetBizViewFlowchatDataCmd(hisProcInst, isMobile));
        else
            return commandExecutor.execute(new GetViewFlowchatDataCmd(hisProcInst));
	}

	/**
	 * Node template expansion data for a stencil type.
	 */
	@Override
	public List<NodeTemplate> getNodeTemplateExpendDatas(String stencilType) {
		return commandExecutor.execute(new GetNodeTemplateExpendDatasCmd(stencilType));
	}
	
	/**
	 * Creates a process event from a number, a name and a JSON parameter array.
	 */
	@Override
	public ProcessEventEntity createProcessEvent(String eventNumber, String eventName, JSONArray eventParams) {
		return commandExecutor.execute(new CreateProcessEventCmd(eventNumber, eventName, eventParams));
	}
	
	@Override
	public JSONArray getProcessEventParams(Long id) {
		return commandExecutor.execute(new GetProcessEventParamsCmd(id));
	}

    /**
     * Builds an audit process from JSON into the current model id, with the canvas info map passed
     * through.
     */
    @Override
    public ModelExtend generateAuditProcessByJSON(String processJson, Long curModelId, Map<String, String> canvasInfoMap) {
        return commandExecutor.execute(new GenerateAuditProcessByJSON(processJson, curModelId, canvasInfoMap));
    }

    @Override
    public Long createEmptyModel(String entityNumber) {
        return commandExecutor.execute(new CreateEmptyModel(entityNumber));
    }
    
    /**
     * Lambda command with an "in" filter on id over dynamic config schemes.
     */
    @Override
    public List<DynamicConfigSchemeEntity> findSchemeByIds(List<Long> ids) {
        return commandExecutor.execute((CommandContext commandContext) -> {
            QFilter qFilter = new QFilter("id", "in", ids);
            return commandContext.getDynamicConfigSchemeEntityManager().findByQueryFilters(qFilter.toArray());
        });
    }
    
    /**
     * Same "in" lookup as findSchemeByIds, over process definitions.
     */
    @Override
    public List<ProcessDefinitionEntity> findProcDefByIds(List<Long> ids) {
        return commandExecutor.execute((CommandContext commandContext) -> {
            QFilter qFilter = new QFilter("id", "in", ids);
            return commandContext.getProcessDefinitionEntityManager().findByQueryFilters(qFilter.toArray());
        });
    }
	
	@Override
	public List<Long> getProcDefIdsByEntityNumber(String entityNumber) {
		return commandExecutor.execute(new GetProcDefIdsByEntityNumberCmd(entityNumber));
	}

	/**
	 * Paged instance ids for one definition; getProcessInstanceCountByProcDefId gives the matching
	 * total.
	 */
	@Override
	public List<Long> getProcInstIdsByProcDefId(int start, int limit, Long procDefId) {
		return commandExecutor.execute(new GetProcInstIdsByProcDefIdCmd(start, limit, procDefId));
	}

	@Override
	public Long getProcessInstanceCountByProcDefId(Long procDefId) {
		return commandExecutor.execute(new GetProcessInstanceCountByProcDefIdCmd(procDefId));
	}
	
	/**
	 * Paged form keyed by entity number or business key; the count method below takes the same
	 * pair.
	 */
	@Override
	public List<Long> getProcInstIdsByEntityNumberOrBusinessKey(int start, int limit, String entityNumber, String businessKey) {
		return commandExecutor.execute(new GetProcInstIdsByEntityNumberOrBusinessKeyCmd(start, limit, entityNumber, businessKey));
	}

	@Override
	public Long getProcessInstanceCountByEntityNumberOrBusinessKey(String entityNumber, String businessKey) {
		return commandExecutor.execute(new GetProcessInstanceCountByEntityNumberOrBusinessKeyCmd(entityNumber, businessKey));
	}

	@Override
	public List<Long> getProcDefIdsByModelId(Long modelId) {
		return commandExecutor.execute(new GetProcDefIdsByModelIdCmd(modelId));
	}

	/**
	 * Runs the same command as deleteAllRuntimeDatasByProcessInstanceId but discards its result.
	 */
	@Override
	public void deleteProcessInstanceInfoByProcInstId(Long procInstId) {
		commandExecutor.execute(new DeleteAllRuntimeDatasByProcessInstanceIdCmd(procInstId));
	}

	/**
	 * Deletes by definition id and returns nothing; the model-id form below returns the command's
	 * Boolean, auto-unboxed.
	 */
	@Override
	public void deleteProcessByProcDefId(Long procDefId) {
		commandExecutor.execute(new DeleteProcessByProcDefIdCmd(procDefId));
	}

	@Override
	public boolean deleteProcessByModelId(Long modelId) {
		return commandExecutor.execute(new DeleteProcessByModelIdCmd(modelId));
	}

}
