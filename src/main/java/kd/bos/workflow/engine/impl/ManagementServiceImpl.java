/*
 * Exposes workflow management operations as one service: job moves, process instance suspend,
 * activate, abandon and jump, dynamic config schemes, batch settings, base data references,
 * delegate settings and workflow roles. Each method packs its parameters into a command object and
 * hands it to the commandExecutor inherited from ServiceImpl, then returns the command's result,
 * sometimes cast or unboxed. The class declares no fields, so calls share no state here. Two
 * activation methods wrap their command in a per-id distributed lock. One update method runs two
 * commands in a fixed order, and executeCommand lets callers run their own commands after null
 * checks.
 */
package kd.bos.workflow.engine.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cmd.job.RevokEvtAbnormalInstanceCmd;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.basedata.DelegateSettingInfo;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.bpm.cmd.GetBpmStartupItemsCmd;
import kd.bos.workflow.engine.impl.bpm.cmd.UpdateBpmStartupConditionCmd;
import kd.bos.workflow.engine.impl.bpm.model.BpmStartupItem;
import kd.bos.workflow.engine.impl.cmd.CleanMultiLangDirtyDataCmd;
import kd.bos.workflow.engine.impl.cmd.DeleteDelegateSettingsCmd;
import kd.bos.workflow.engine.impl.cmd.SaveAndEnableDelegateSettingsCmd;
import kd.bos.workflow.engine.impl.cmd.SuspendOrActiveProcessCmd;
import kd.bos.workflow.engine.impl.cmd.UpdateWorkflowRoleCmd;
import kd.bos.workflow.engine.impl.cmd.job.MoveDeadLetterJobToExecutableJobCmd;
import kd.bos.workflow.engine.impl.cmd.job.MoveJobToDeadLetterJobCmd;
import kd.bos.workflow.engine.impl.cmd.job.MoveTimerToExecutableJobCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceAndRuleByUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByDeadLetterJobCmd;
import kd.bos.workflow.engine.impl.cmd.management.ActivateProcessInstanceByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillPageByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.management.DecideUserBelongToRoleCmd;
import kd.bos.workflow.engine.impl.cmd.management.ExistBaseDataRefCmd;
import kd.bos.workflow.engine.impl.cmd.management.ExistEnableDynamicFormMappingCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetBillSubjectModelCountCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetBillSubjectModelDataCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetEnableDynamicFormMappingEntitiesCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetJumpNodesCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetProcessDefinitionEntityBySchemeIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.GetSchemeIdsByProcessInfoIdsCmd;
import kd.bos.workflow.engine.impl.cmd.management.InitBaseDataRefRecordCmd;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.cmd.management.JumpToNodeCmd;
import kd.bos.workflow.engine.impl.cmd.management.RecordBaseDataRefCmd;
import kd.bos.workflow.engine.impl.cmd.management.RemoveProcessDefinitionCacheByIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.RevokDeadLetterEventJobCmd;
import kd.bos.workflow.engine.impl.cmd.management.SetEnableStatusForOrgTypeCmd;
import kd.bos.workflow.engine.impl.cmd.management.SuspendProcessInstanceAndRuleByUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.UpgradeProcessConfigByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.GetEnableDelegateSettingEntitiesCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ValidateDelegateSettingCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CountConfigSchemeByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CreateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.DeleteDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.FixProcInstSchemeIdByProcDefIdCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnJsonStringCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeBpmnModelCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeByFiltersCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetConfigSchemeByProcInstId;
import kd.bos.workflow.engine.impl.cmd.management.scheme.GetDynamicConfigSchemesByProcDefId;
import kd.bos.workflow.engine.impl.cmd.management.scheme.IsLatestProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.LogDynamicConfigSchemeRecordCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.RemoveBpmnModelCacheCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.UpdateDynamicConfigSchemeCmd;
import kd.bos.workflow.engine.impl.cmd.management.scheme.UpdateStartUpConditionalRuleCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.RecoverProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.monitor.ValidateApiCmd;
import kd.bos.workflow.engine.impl.cmd.system.InsertBaseChangeLogsCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.persistence.entity.basedata.BaseDataRefRecordEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicFormMappingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.IModelModifyLog;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.system.BaseChangeLogsEntity;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingProperty;
import kd.bos.workflow.engine.management.batchsetting.cmd.BatchSettingAdvancedPropertiesCmd;
import kd.bos.workflow.engine.management.batchsetting.cmd.BatchSettingGeneralPropertiesCmd;
import kd.bos.workflow.engine.management.batchsetting.cmd.FindToBeInitializedProcDefIdsCmd;
import kd.bos.workflow.engine.management.batchsetting.task.AbstractBatchSettingTask;
import kd.bos.workflow.engine.runtime.Job;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class ManagementServiceImpl extends ServiceImpl implements ManagementService
{

	/**
	 * Casts the executor's result to Job, which assumes the command yields a Job; a null result
	 * passes through the cast unchanged.
	 */
	public Job moveTimerToExecutableJob(final Long jobId)
	{
		return (Job) commandExecutor.execute(new MoveTimerToExecutableJobCmd(jobId));
	}

	public Job moveJobToDeadLetterJob(final Long jobId)
	{
		return (Job) commandExecutor.execute(new MoveJobToDeadLetterJobCmd(jobId));
	}

	/**
	 * retries is not range-checked here, so zero or negative values reach the command exactly as
	 * given.
	 */
	public Job moveDeadLetterJobToExecutableJob(final Long jobId, final int retries)
	{
		return (Job) commandExecutor.execute(new MoveDeadLetterJobToExecutableJobCmd(jobId, retries));
	}

	/**
	 * Generic entry point for callers that hold their own Command. The null check fails fast with
	 * WFIllegalArgumentException instead of handing null to the executor.
	 */
	public <T> T executeCommand(final Command<T> command)
	{
		if (command == null)
		{
			throw new WFIllegalArgumentException("The command is null");
		}
		return commandExecutor.execute(command);
	}

	/**
	 * Same as the single-argument form, but the caller also supplies a CommandConfig. config is
	 * checked before command, so when both are null the message names the config.
	 */
	public <T> T executeCommand(final CommandConfig config, final Command<T> command)
	{
		if (config == null)
		{
			throw new WFIllegalArgumentException("The config is null");
		}
		if (command == null)
		{
			throw new WFIllegalArgumentException("The command is null");
		}
		return commandExecutor.execute(config, command);
	}

	@Override
	public String revokeSuspendProcessInstancesByIds(Long deadLetterJobId, Long processInstanceId) {
		// Both ids go into a single command, and the String it produces is returned as is.
		return commandExecutor.execute(new RecoverProcessInstanceCmd(deadLetterJobId, processInstanceId));
	}

	@Override
	public String validateApi(Long deadLetterJobId, String validateType) {
		return commandExecutor.execute(new ValidateApiCmd(deadLetterJobId, validateType));
	}

	/**
	 * The three validateApi overloads differ only in the extra data ValidateApiCmd receives:
	 * nothing, a skip-node id plus a replacement process id, or an AddSignInfo.
	 */
	@Override
	public String validateApi(Long deadLetterJobId, String validateType, String skipNodeId, String replaceProcessId) {
		return commandExecutor.execute(new ValidateApiCmd(deadLetterJobId, validateType, skipNodeId, replaceProcessId));
	}
	
	@Override
	public String validateApi(Long deadLetterJobId, String validateType, AddSignInfo addSignInfo) {
		return commandExecutor.execute(new ValidateApiCmd(deadLetterJobId, validateType, addSignInfo));
	}

	@Override
	public void removeProcessDefinitionCacheById(Long procDefId, Long schemeId) {
		commandExecutor.execute(new RemoveProcessDefinitionCacheByIdCmd(procDefId, schemeId));
	}

	@Override
	public List<Map<String, Object>> getBillPageByType(final String modelId, final String modelType) {
		return commandExecutor.execute(new BillPageByTypeCmd(modelId, modelType));
	}

	@Override
	public boolean isLatestProcessDefinition(final Long processDefinitionId) {
		// booleanValue() unboxes the command's Boolean, so a null result raises
		// NullPointerException here instead of returning false.
		return commandExecutor.execute(new IsLatestProcessDefinitionCmd(processDefinitionId)).booleanValue();
	}
	
	@Override
	public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByProcDefId(Long procDefId, boolean isQueryFromCache) {
		// isQueryFromCache goes through unchanged, so the command, not this method, decides what
		// the flag does.
		return commandExecutor.execute(new GetDynamicConfigSchemesByProcDefId(procDefId, isQueryFromCache));
	}
	
	@Override
	public List<DynamicConfigSchemeEntity> getDynamicConfigSchemeByFilters(QFilter[] filters){
		return commandExecutor.execute(new GetConfigSchemeByFiltersCmd(filters));
	}
	
	@Override
	public void updateDynamicConfigScheme(DynamicConfigSchemeEntity schemeEntity) {
		commandExecutor.execute(new UpdateDynamicConfigSchemeCmd(schemeEntity));
	}

	@Override
	public BpmnModel getDynamicConfigSchemeBpmnModel(Long schemeId) {
		return commandExecutor.execute(new GetConfigSchemeBpmnModelCmd(schemeId));
	}
	
	@Override
	public String getDynamicConfigSchemeModelString(Long schemeId) {
		// Passes null as the command's second constructor argument. A caller that needs to set
		// that argument has to build the command itself and run it through executeCommand.
		return commandExecutor.execute(new GetConfigSchemeBpmnJsonStringCmd(schemeId, null));
	}

	@Override
	public void deleteDynamicConfigScheme(Long schemeId) {
		commandExecutor.execute(new DeleteDynamicConfigSchemeCmd(schemeId));
	}
	
	/**
	 * Runs two commands in sequence, the update first and then the record log. If the update
	 * throws, the log command never runs. opType reaches only the update, initialMarkers and
	 * funcKeys reach only the log, and condition goes to both.
	 */
	@Override
	public void updateDynamicConfigScheme(DynamicConfigSchemeEntity schemeEntity, String condition, String initialMarkers, String opType, Set<String> funcKeys) {
		commandExecutor.execute(new UpdateDynamicConfigSchemeCmd(schemeEntity, condition, opType));
		commandExecutor.execute(new LogDynamicConfigSchemeRecordCmd(schemeEntity, condition, initialMarkers, funcKeys));
	}
	
	@Override
	public DynamicConfigSchemeEntity getConfigSchemeByProcInstId(Long procInstId) {
		return commandExecutor.execute(new GetConfigSchemeByProcInstId(procInstId));
	}

	@Override
	public DynamicConfigSchemeEntity createDefaultConfigScheme(Long procDefId, boolean isRollback) {
		// Always passes true as the second constructor argument, with isRollback as the third.
		// createDynamicConfigScheme uses a different five-argument constructor instead.
		return commandExecutor.execute(new CreateDynamicConfigSchemeCmd(procDefId, true, isRollback));
	}
	
	@Override
	public Long getConfigSchemeCountByFilters(QFilter[] filters) {
		return commandExecutor.execute(new CountConfigSchemeByFiltersCmd(filters));
	}

	@Override
	public DynamicConfigSchemeEntity createDynamicConfigScheme(Long originalSchemeId, String schemeNo, String condition, ILocaleString schemeName, ILocaleString schemeDescription) {
		// The new scheme is built from originalSchemeId together with the caller's number,
		// condition, localized name and localized description.
		return commandExecutor.execute(new CreateDynamicConfigSchemeCmd(originalSchemeId, schemeNo, condition, schemeName, schemeDescription));
	}
	
	@Override
	public void fixProcInstSchemeIdByProcDefId(Set<Long> procDefIds) {
		commandExecutor.execute(new FixProcInstSchemeIdByProcDefIdCmd(procDefIds));
	}

	@Override
	public DynamicObjectCollection getBillSubjectModelData(String formKey, int startRow, int pageRowCnt, final List<QFilter> filters, String sortString) {
		return commandExecutor.execute(new GetBillSubjectModelDataCmd(formKey, startRow, pageRowCnt, filters, sortString));
	}

	@Override
	public long getBillSubjectModelCount(String formKey, List<QFilter> filters, boolean queryAuth) {
		// The filter list is copied into an array sized to it, so a null list throws
		// NullPointerException before any command runs. The third constructor argument is the
		// constant true, and longValue() unboxes the count.
		return commandExecutor.execute(new GetBillSubjectModelCountCmd(formKey, filters.toArray(new QFilter[filters.size()]), true)).longValue();
	}
	
	@Override
	public boolean isUserBelongToRole(final Long userId, final String roleNumber) {
		// The result is unboxed as in isLatestProcessDefinition, so a null answer from the command
		// throws instead of meaning false.
		return commandExecutor.execute(new DecideUserBelongToRoleCmd(userId, roleNumber)).booleanValue();
	}

	@Override
	public void jumpToNode(long instanceId, String sourceActivityId, String destActivityId) {
		// The command constructor takes the destination before the source, the reverse of this
		// method's parameter order. This overload fixes isBack to false.
		commandExecutor.execute(new JumpToNodeCmd(instanceId, destActivityId, sourceActivityId, false));
	}

	@Override
	public void jumpToNode(long instanceId, String sourceActivityId, boolean isBack, String destActivityId, ILocaleString localeString) {
		// Uses the same destination-before-source swap as the other overloads and adds a localized
		// string for the command.
		commandExecutor.execute(new JumpToNodeCmd(instanceId, destActivityId, sourceActivityId, isBack, localeString));
	}

	@Override
	public void jumpToNode(long instanceId, String sourceActivityId, boolean isBack, String destActivityId) {
		// Like the overload above, but without the localized string; isBack comes from the caller.
		commandExecutor.execute(new JumpToNodeCmd(instanceId, destActivityId, sourceActivityId, isBack));
	}

	@Override
	public List<Map<String, Object>> getJumpNodes(final Long procInstId) {
		return commandExecutor.execute(new GetJumpNodesCmd(procInstId));
	}

	@Override
	public void abandonProInstance(long instanceId) {
		// Uses the single-argument command constructor, so no cause or abandon type is supplied.
		commandExecutor.execute(new AbandonProcessCmd(instanceId));
	}
	
	@Override
	public void abandonProcessInstance(long instanceId, ILocaleString cause) {
		// Fixes the abandon type to "forceAbort".
		commandExecutor.execute(new AbandonProcessCmd(instanceId, cause, "forceAbort"));		
	}
	
	@Override
	public void abandonProcessInstance(long instanceId, ILocaleString cause, String type) {
		// When WfUtils.isNotEmpty rejects type, it falls back to "forceAbort" and behaves like the
		// two-argument overload. Any other value, such as "x", passes through as given.
		type = WfUtils.isNotEmpty(type) ? type : "forceAbort";
		commandExecutor.execute(new AbandonProcessCmd(instanceId, cause, type));		
	}

	@Override
	public void activateProcessInstanceByDeadLetterJob(final Long deadLetterJobId) {
		// The lock key embeds the dead-letter job id. Concurrent activations of the same job
		// therefore contend for one key, while different job ids use different keys.
		final DLock lock = DLock.create(String.format("wf/activatedeadjob/%s", deadLetterJobId)
				, "ACTIVATEDEADLETTERJOB[" + deadLetterJobId + "]").fastMode();
		// try-with-resources closes the lock on every exit path, including an exception thrown by
		// the command.
		try (DLock varlock = lock) {
			// tryLock waits up to the 60000L limit. If another holder keeps the key past that
			// limit, lockObtained is false.
			boolean lockObtained = varlock.tryLock(60000L);
			// Without the lock the method simply returns: no command runs and the caller gets no
			// exception or flag saying the activation was skipped.
			if (lockObtained) {
				commandExecutor.execute(new ActivateProcessInstanceByDeadLetterJobCmd(deadLetterJobId, true));
			}
		}
	}

	@Override
	public void activateProcessInstanceByProcessInstanceId(final Long procInstId) {
		// Uses the same locking pattern as activateProcessInstanceByDeadLetterJob but keys on the
		// process instance id under a different prefix. An activation by instance id therefore
		// never waits on one by dead-letter job id, even for related records.
		final DLock lock = DLock.create(String.format("wf/activateprocinst/%s", procInstId)
				, "ACTIVATEPROCINSTID[" + procInstId + "]").fastMode();
		try (DLock varlock = lock) {
			boolean lockObtained = varlock.tryLock(60000L);
			if (lockObtained) {
				commandExecutor.execute(new ActivateProcessInstanceByProcessInstanceIdCmd(procInstId, true));
			}
		}
	}

	@Override
	public void suspendProcessInstanceByProcessInstanceId(final Long procInstId) {
		// Suspension reuses SuspendOrActiveProcessCmd with true and, unlike the activate methods
		// above, takes no distributed lock.
		commandExecutor.execute(new SuspendOrActiveProcessCmd(procInstId, true));
	}

	@Override
	public void removeBPMNModelCacheByScheme(final Long schemeId) {
		// Exactly one of the two constructor arguments is non-null: the scheme id here, and the
		// process instance id in removeBPMNModelCacheByProcessInstance.
		commandExecutor.execute(new RemoveBpmnModelCacheCmd(null, schemeId));
	}

	@Override
	public void removeBPMNModelCacheByProcessInstance(final Long processInstanceId) {
		commandExecutor.execute(new RemoveBpmnModelCacheCmd(processInstanceId, null));
	}

	@Override
	public void setEnableStatusForOrgType(final Object[] primaryKeys, final boolean isEnable) {
		// The primary keys and the flag go through unchanged, so one call enables or disables
		// every listed key at once.
		commandExecutor.execute(new SetEnableStatusForOrgTypeCmd(primaryKeys, isEnable));
	}

	@Override
	public List<BpmStartupItem> findBpmStartupItemsByProcDefId(final Long procDefId) {
		return commandExecutor.execute(new GetBpmStartupItemsCmd(procDefId));
	}

	@Override
	public void updateBpmStartupCondition(final Long procDefId, final List<BpmStartupItem> items) {
		commandExecutor.execute(new UpdateBpmStartupConditionCmd(procDefId, items));
	}

	@Override
	public void batchSettingGeneralProperties(List<Long> procDefIds, List<BatchSettingProperty> properties,
			AbstractBatchSettingTask task) {
		// procDefIds, properties and task go to the command unchanged, so the command and the
		// caller share the same task object.
		commandExecutor.execute(new BatchSettingGeneralPropertiesCmd(procDefIds, properties, task));
	}
	
	@Override
	public void batchSettingAdvancedProperties(String elementType, Map<Long, List<Long>> procDefIdSchemeIds, List<BatchSettingProperty> properties,
			AbstractBatchSettingTask task) {
		// Unlike the general variant, this takes a map from Long ids to lists of Long ids instead
		// of a flat id list, plus an elementType string.
		commandExecutor.execute(new BatchSettingAdvancedPropertiesCmd(elementType, procDefIdSchemeIds, properties, task));
	}

	@Override
	public List<Long> findToBeInitializedProcDefIds(boolean first) {
		// first is the command's only input and is passed through as is.
		return commandExecutor.execute(new FindToBeInitializedProcDefIdsCmd(first));
	}
	
	@Override
	public void initProcessInfoByProcDefId(Long procDefId, String oldVersion) {
		// oldVersion is forwarded untouched, with no check that it is non-null or non-empty.
		commandExecutor.execute(new InitProcessInfoEntityCmd(procDefId, oldVersion));
	}

	@Override
	public Set<Long> getSchemeIdsByProcessInfoIds(List<Long> procDefIds) {
		return commandExecutor.execute(new GetSchemeIdsByProcessInfoIdsCmd(procDefIds));
	}

	@Override
	public ProcessConfigEntity upgradeProcessConfigByProcDefId(Long procDefId) {
		return commandExecutor.execute(new UpgradeProcessConfigByProcDefIdCmd(procDefId));
	}
	
	@Override
	public void updateStartUpConditionalRule(Long procDefId, ConditionalRuleEntity condRule, boolean enable, String scheduleDate) {
		// scheduleDate is passed as a plain String with no parsing or format check here.
		commandExecutor.execute(new UpdateStartUpConditionalRuleCmd(procDefId, condRule, enable, scheduleDate));
	}
	
	@Override
	public BaseChangeLogsEntity insertBaseChangeLogsEntity(Long instanceId, String logType, String eventType,
			ILocaleString title, ILocaleString content, String createUser) {
		// All six values are passed to the command in the same order, and the inserted entity it
		// returns is handed back.
		return commandExecutor.execute(new InsertBaseChangeLogsCmd(instanceId, logType, eventType, title, content, createUser));
	}

	@Override
	public String revokDeadLetterEventJob(Long deadLetterJobId) {
		// Overload without retries. The overload at the end of the class also passes a retries
		// count.
		return commandExecutor.execute(new RevokDeadLetterEventJobCmd(deadLetterJobId));
	}

	@Override
	public void suspendProcessInstanceAndRuleByUserId(Long userId, ILocaleString suspendReason) {
		// Suspends and activates by user id as two separate commands, one per method and each in
		// its own executor call.
		commandExecutor.execute(new SuspendProcessInstanceAndRuleByUserIdCmd(userId, suspendReason));
	}

	@Override
	public void activateProcessInstanceAndRuleByUserId(Long userId) {
		commandExecutor.execute(new ActivateProcessInstanceAndRuleByUserIdCmd(userId));		
	}
	
	@Override
	public List<ModelModifyLogEntity> compareVersionDifference(String currentVersion, String targetVersion, IModelModifyLog originalEntity, Set<String> logignoreNodes) {
		// logignoreNodes goes to the comparison command unchanged alongside the two version
		// strings and the original entity.
		return commandExecutor.execute(new CompareVersionDifferenceCmd(currentVersion, targetVersion, originalEntity, logignoreNodes));
	}

	@Override
	public ProcessDefinitionEntity getProcessDefinitionEntityBySchemeId(Long schemeId) {
		return commandExecutor.execute(new GetProcessDefinitionEntityBySchemeIdCmd(schemeId));
	}

	@Override
	@Deprecated
	public void recordBaseDataRef(Long procDefId, Long schemeId, String category, Long refId, String type, String model) {
		// Deprecated six-argument form. The seven-argument overload below takes a number, a Long
		// category and a localized name in place of the String category and model.
		commandExecutor.execute(new RecordBaseDataRefCmd(procDefId, schemeId, category, refId, type, model));
	}

	@Override
	public void recordBaseDataRef(Long procDefId, Long schemeId, String number, Long category, String name, ILocaleString name2, String type) {
		commandExecutor.execute(new RecordBaseDataRefCmd(procDefId, schemeId, number, category, name, name2, type));
	}
	@Override
	public List<BaseDataRefRecordEntity> getBaseDataRefEntities(String type, Long id) {
		// Although the command is named ExistBaseDataRefCmd, the caller receives the list of
		// matching reference entities, not a boolean.
		return commandExecutor.execute(new ExistBaseDataRefCmd(type, id));
	}

	@Override
	public void initBaseDataRef(Long procDefId, Long schemeId) {
		commandExecutor.execute(new InitBaseDataRefRecordCmd(procDefId, schemeId));
	}

	@Override
	public void validateDelegateSetting(Long curDelegateId, Long assignorId, Long trusteeId) {
		// No result is returned, so the command can only report an invalid setting by throwing.
		commandExecutor.execute(new ValidateDelegateSettingCmd(curDelegateId, assignorId, trusteeId));
	}

	@Override
	public List<DelegateSettingEntity> getEnableDelegateSettingEntities(Long curDelegateId) {
		return commandExecutor.execute(new GetEnableDelegateSettingEntitiesCmd(curDelegateId));
	}

	@Override
	public List<DelegateSettingEntity> findDelegateSettingEntitiesByIds(List<Long> delegateIds) {
		 // Runs an inline command instead of a command class. The lambda receives the executor's
		 // context c and queries its delegate-setting entity manager with one "id in" filter built
		 // from delegateIds.
		 return commandExecutor.execute(c->{
				return c.getDelegateSettingEntityManager().findByQueryFilters(new QFilter[] {new QFilter("id", "in", delegateIds)});
		 });
	}


	@Override
	public Boolean cleanMultiLangDirtyData(String entityNumber) {
		// Returns the command's Boolean without unboxing, so a null result reaches the caller as
		// null rather than throwing.
		return commandExecutor.execute(new CleanMultiLangDirtyDataCmd(entityNumber));
	}

	@Override
	public List<DynamicFormMappingEntity> getEnableDynamicFormMappingEntitiesByEntityNumbers(
			Set<String> entityNumberSet) {
		// The whole set of entity numbers goes to one command, so lookups for many entities take a
		// single executor call.
		return commandExecutor.execute(new GetEnableDynamicFormMappingEntitiesCmd(entityNumberSet));
	}

	@Override
	public WorkflowRoleResult updateWorkflowRoleApi(List<WorkflowRole> workflowRoles) {
		return commandExecutor.execute(new UpdateWorkflowRoleCmd(workflowRoles));
	}

	@Override
	public Boolean isExistEnableDynamicFormMapping(String appId, String entityNumber) {
		// As with cleanMultiLangDirtyData, the Boolean is returned boxed, so null stays possible
		// for callers.
		return commandExecutor.execute(new ExistEnableDynamicFormMappingCmd(appId, entityNumber));
	}

	@Override
	public Map<String, Object> saveAndEnableDelegateSettings(List<DelegateSettingInfo> delegateSettings) {
		// The returned map is whatever the save-and-enable command builds; this method adds no
		// keys.
		return commandExecutor.execute(new SaveAndEnableDelegateSettingsCmd(delegateSettings));
	}

	@Override
	public void deleteDelegateSettings(List<Long> deleteIds) {
		// deleteIds goes through unchanged, and nothing is returned, so failures can surface only
		// as exceptions from the command.
		commandExecutor.execute(new DeleteDelegateSettingsCmd(deleteIds));
			
	}
	
	@Override
	public String revokEvtAbnormalInstanceJob(List<Long> instanceJobs) {
		// The whole id list goes to RevokEvtAbnormalInstanceCmd in one executor call, and its
		// String result is returned.
		return commandExecutor.execute(new RevokEvtAbnormalInstanceCmd(instanceJobs));
	}

	@Override
	public String revokDeadLetterEventJob(Long deadLetterJobId, int retries) {
		// Retries-aware overload of revokDeadLetterEventJob; the retries count reaches the command
		// unchanged.
		return commandExecutor.execute(new RevokDeadLetterEventJobCmd(deadLetterJobId, retries));
	}

}
