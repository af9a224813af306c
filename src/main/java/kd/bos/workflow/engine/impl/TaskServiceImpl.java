/*
 * Exposes the workflow task service by wrapping each call in a command object and running it
 * through the commandExecutor inherited from ServiceImpl. Switches in WfConfigurationUtil choose
 * between command variants for approval records, withdrawal, process-assistant counts and
 * message-center queries, and a model type held in ThreadLocalVariables selects no-code-flow
 * commands. Several queries turn the engine-not-configured KDException into an empty result, and
 * two transfer methods turn other failures into a title and details map. A few methods run inline
 * lambdas or reuse a command context the caller already has open.
 */
package kd.bos.workflow.engine.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditPoint;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.SensitiveFieldInfo;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.component.approvalrecord.ApprovalAttachmentInfo;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.GetBillConvertOpParameter;
import kd.bos.workflow.engine.billconv.GetBillDrawOpParameter;
import kd.bos.workflow.engine.billconv.GetTargetEntityNumberByTasdkIdCmd;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.billpage.BillPageAttributeConfig;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.extitf.ExternalInterfaceUtil;
import kd.bos.workflow.engine.history.HistoricTaskInstance;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.BatchUpdateIdentityLinkDataCmd;
import kd.bos.workflow.engine.impl.cmd.BatchUpdateTaskHandleLogDataCmd;
import kd.bos.workflow.engine.impl.cmd.ExistTaskCenterRuleEntityCmd;
import kd.bos.workflow.engine.impl.cmd.GetAfterPreComputorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.GetApproverByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.GetApproversMapByBusinessKeysCmd;
import kd.bos.workflow.engine.impl.cmd.GetBusinessKeyByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.GetChildProcessInstancesCmd;
import kd.bos.workflow.engine.impl.cmd.GetNextPreComputorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskCommentsByIdCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskCommentsCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskHandleLogBetweentTimeCmd;
import kd.bos.workflow.engine.impl.cmd.GetTaskIdentityLinkEntityBetweenTimeCmd;
import kd.bos.workflow.engine.impl.cmd.entity.CountEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.DeleteEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.FindEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.NewEntityCmd;
import kd.bos.workflow.engine.impl.cmd.entity.SaveEntityCmd;
import kd.bos.workflow.engine.impl.cmd.execution.AddJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.execution.RemoveJointAuditParticipantsCmd;
import kd.bos.workflow.engine.impl.cmd.model.FindBillSubjectByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.FullViewFlowcharCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.GetPrecomputatorWithHistoryCmd;
import kd.bos.workflow.engine.impl.cmd.precomputation.impl.DefaultPrecomputatorCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.CalculateProcInstCycleCmd;
import kd.bos.workflow.engine.impl.cmd.procinst.GetParentProcessInstanceInfoCmd;
import kd.bos.workflow.engine.impl.cmd.startup.AddressProcessCmd;
import kd.bos.workflow.engine.impl.cmd.startup.EnterSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetSensitiveFieldChangeCmd;
import kd.bos.workflow.engine.impl.cmd.startup.GetWfAssignPersonsCmd;
import kd.bos.workflow.engine.impl.cmd.task.AbandonBizFlowByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddCommentEntityCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddOneYunzhijiaCompletedChildTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddProcessRelationPersonCmd;
import kd.bos.workflow.engine.impl.cmd.task.AddTrdCommentEntityCmd;
import kd.bos.workflow.engine.impl.cmd.task.AdminTransferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.AgentTaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.AllApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowCirculateCmd;
import kd.bos.workflow.engine.impl.cmd.task.AllTasksAllowTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApplyRuleToExistTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordInclCoordinateCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordOptimizationCmd;
import kd.bos.workflow.engine.impl.cmd.task.ApprovalRecordSupportAllCmd;
import kd.bos.workflow.engine.impl.cmd.task.AssignNextParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchComplateCustomTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteCompositeTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.BatchCompleteTask;
import kd.bos.workflow.engine.impl.cmd.task.BatchDeleteTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.CanWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ClearFolderDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.CloseTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.CompleteTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.CreateCustomTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.ExecuteFolderCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindCommentsByProcessInstanceIdAndActivityIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByActivityInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskByIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskCategorysByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.FindTaskHandleLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApplyTasksDataForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalDecisionOptionsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetApprovalRecordItemsByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditAllowModifiedFieldsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointInstancesByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointResultsByTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAuditPointValueCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAutoCoordinatorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetAutoCoorinateUsersBytaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBillExecutionInBizFlowCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBillPageAttributeConfigCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBizIdentifyKeyByEntityNumberCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetBpmnExectionLogCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCenterRulesByUserId;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCommentForPrintCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetContentParserCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinateCommentsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetCoordinatorRecordCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetFeedbackInfosByProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHiParticipantByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHiParticipantByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoricTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoricTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetHistoryTasksForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetIdentityLinksByParentTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLastNodesCommentsByBusinesskeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLastNodesCommentsByBusinesskeysCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetLatestHiTaskIdByBusinessKeyAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetMCNavigationDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNameFormatByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextMandatoryNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextNodeByBusinesskeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserAndScopeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNextUseableUserTaskNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetNodeParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsByTaskIdOrProcessInstanceIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetOperationLogsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetPageVariablesByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParameterForYzjChatCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetParticipantInfoByTaskIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetProcessAttachmentsInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetProcessSubjectByBusinessKeyCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetRejectNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetRejectedPreNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSecUserInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSignParticipantAndApproverCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetSubjectValueCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCBillInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCNavigationTreeDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTCTaskInfoCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterCustomCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterCustomDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterOperationsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterTransferCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterTransferDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCenterUnionDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCommentsByDisplayCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskCommentsByTimeAndCreateDateCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskExecutionByIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskHandleLogEntitiesByTaskIdAndTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByBusinessKeyAndUserIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByCellIdAndProcInstIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskIdByProcessInstanceIdAndActivityIdAndUserId;
import kd.bos.workflow.engine.impl.cmd.task.GetTaskSuspensionStateCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByFilterCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByIdsBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksByProcessInstanceCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetTasksForApiCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetToHandleTasksMessageCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetUrlByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetUserOpenIdsByIdsCmd;
import kd.bos.workflow.engine.impl.cmd.task.GetWebPageUrlByTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.JudgeForkTaskCanRejectCmd;
import kd.bos.workflow.engine.impl.cmd.task.ParticipantScope;
import kd.bos.workflow.engine.impl.cmd.task.RepairCommentCmd;
import kd.bos.workflow.engine.impl.cmd.task.RepairTaskBusinessFieldCmd;
import kd.bos.workflow.engine.impl.cmd.task.RevoteCompositeTaskIdCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetDynParticipantVariCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpAgentTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskCustomHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SetUpTaskHandleContextCmd;
import kd.bos.workflow.engine.impl.cmd.task.SkipTaskAndContinueCmd;
import kd.bos.workflow.engine.impl.cmd.task.SuspendTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.TashHandleParam;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearByAdminCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignClearCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskAddSignCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculateForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCirculationCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateReplyCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateRequestWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCoordinateWithdrawNewCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskCustomHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskFindVariable;
import kd.bos.workflow.engine.impl.cmd.task.TaskGetRejectInnerNodesCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskHandleContext;
import kd.bos.workflow.engine.impl.cmd.task.TaskListCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRejectToInnerNodeCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskRemindersForBatchCmd;
import kd.bos.workflow.engine.impl.cmd.task.TaskTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.TasksTransferCmd;
import kd.bos.workflow.engine.impl.cmd.task.UpdateHicommentsData;
import kd.bos.workflow.engine.impl.cmd.task.UpdateTrdRelatedProcComment;
import kd.bos.workflow.engine.impl.cmd.task.UserTaskComplete;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferCoordinateTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTansferTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.api.GetProcessDataForApiCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.api.GetProcessDataForApiListCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetMessageCenterDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.messagecenter.GetMessageCenterDataListCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable.GetProcessDataCountByMultipleTablesCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.multipletable.GetProcessDataListByMultipleTablesCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataCountBySingleTableCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.newapi.singletable.GetProcessDataListBySingleTableCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.nocodeflow.GetProcessDataListForNoCodeFlowCmd;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataListCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTaskDataCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetDelegateTransferRecordsData;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.delegatesetting.GetTaskCenterDelegateDataCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowApprovalRecords;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetProcessInstanceCount;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowGetProcessInstanceInfo;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowProcessGetAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeFlowSaveBillSubjectModelCmd;
import kd.bos.workflow.engine.impl.cmd.task.nocodeflow.NoCodeTaskCountByTypeCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.GetProcessAssistantGetCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssisantGetEntityNumbers;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetApplyTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetCountCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetHandledTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessAssistantGetTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.processassistant.ProcessGetAssistantApplyedTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.updateTaskInfoAndParticipantCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.BatchWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.upgrade.UpgradeWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.UnsubmitBillDealProcessCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawExecutionCmd;
import kd.bos.workflow.engine.impl.cmd.task.withdraw.executor.WfWithdrawTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.dynprocess.GetDynProcessContentCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricAttachmentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.FeedbackEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.GetToHandleGroupCount;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterNavigationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskCenterRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.task.AddYunzhijiaTaskParam;
import kd.bos.workflow.engine.task.AuditPointResult;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.BusinessKeyQueryParams;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.Task;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;
import kd.bos.workflow.service.impl.ThreadLocalVariables;

/**
 * Declares no fields of its own, so each method's behaviour is fixed by the command it builds and
 * by the configuration switches it reads at the moment it is called; the executor and engine
 * configuration come from ServiceImpl.
 */
public class TaskServiceImpl extends ServiceImpl implements TaskService {

	/**
	 * Defers entirely to the ServiceImpl default constructor; every method below dereferences
	 * commandExecutor, so it has to be available before the first call.
	 */
	public TaskServiceImpl() {
	}

	/**
	 * Hands the engine configuration to ServiceImpl; createTaskQuery reads the inherited
	 * processEngineConfiguration field.
	 */
	public TaskServiceImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	/**
	 * Builds the query builder straight from the task entity manager without going through
	 * commandExecutor, so no command is run here; the configuration is passed to the builder for
	 * the queries it runs later.
	 */
	@Override
	public EntityQueryBuilder<TaskEntity> createTaskQuery() {
		return processEngineConfiguration.getTaskEntityManager().createQueryBuilder(processEngineConfiguration);
	}

	/**
	 * Runs AddCommentCmd and returns the Comment it yields; the variables map goes to the command
	 * as given, together with the task, process instance, user and comment type.
	 */
	@Override
	public Comment addComment(Long taskId, Long processInstanceId, Long userId, String type,
			Map<String, Object> variables) {
		return commandExecutor
				.execute(new AddCommentCmd(taskId, processInstanceId, userId, type, variables));
	}

	/**
	 * Returns comment entities for one task; getCommentsByTaskId reads comments for a task through
	 * a different command and returns a DynamicObjectCollection instead.
	 */
	@Override
	public List<CommentEntity> getTaskComments(Long taskId) {
		return commandExecutor.execute(new GetTaskCommentsCmd(taskId));
	}

	/**
	 * Completes the task with the last CompleteTaskCmd flag set to false and discards whatever the
	 * command returns; completeWithCheck is the same call with the flag set to true.
	 */
	@Override
	public void complete(Long taskId, Long userId, Map<String, Object> variables) {
		commandExecutor.execute(new CompleteTaskCmd(taskId, userId, variables, false));
	}

	/**
	 * Same command as complete, but with the last flag true and the command's String result handed
	 * back to the caller.
	 */
	@Override
	public String completeWithCheck(Long taskId, Long userId, Map<String, Object> variables) {
		return commandExecutor.execute(new CompleteTaskCmd(taskId, userId, variables, true));
	}


    /* 先更新单据，再完成任务
	 */
	@Override
	public String updateBillAndComplete(Long taskId, Long userId, Map<String, Object> variables) {
		// Goes through the single-task constructor of BatchCompleteTask, the same command class
		// the updateBillAndCompleteForBatch overloads build from a String of task ids, and returns
		// its String result.
		return commandExecutor.execute(new BatchCompleteTask(taskId, variables));
	}

	/**
	 * Three overloads look up the next user-task nodes: this one and the TaskInfo overload both
	 * build GetNextUseableUserTaskNodeCmd, differing only in whether the current task is given as
	 * a business key plus task id or as a TaskInfo.
	 */
	@Override
	public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, String businessKey, Long taskId,
			Map<String, Object> variables) {
		return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, businessKey, taskId, variables));
	}
	/**
	 * 根据单据获得下一任务任务节点
	 * 
	 * @param businessKey  单据的业务主键
	 */
	@Override
	public List<Map<String, Object>> getNextUserTaskNode(String businessKey) {
		// Only the business key reaches the command here, unlike the two overloads that also take
		// the current UserTask and variables.
		return commandExecutor.execute(new GetNextNodeByBusinesskeyCmd(businessKey));
	}


	@Override
	public List<Map<String, Object>> getNextUserTaskNode(UserTask userTask, TaskInfo task,
			Map<String, Object> variables) {
		return commandExecutor.execute(new GetNextUseableUserTaskNodeCmd(userTask, task, variables));
	}

	/**
	 * Identifies the node by its task definition key inside the given process instance and returns
	 * the boxed Boolean produced by JudgeForkTaskCanRejectCmd.
	 */
	@Override
	public Boolean judgeForkTaskCanReject(Long processInstanceId, String taskdefinitionkey) {
		return commandExecutor.execute(new JudgeForkTaskCanRejectCmd(processInstanceId, taskdefinitionkey));
	}

	/**
	 * TaskListCmd serves both this method and showBillInfo; the trailing string literal passed to
	 * the constructor is what tells the two calls apart, and the user id is an int here.
	 */
	@Override
	public List<Map<String, Object>> queryTaskListData(int userId, String isdisplay) {
		return commandExecutor.execute(new TaskListCmd(userId, isdisplay, "queryTaskListData"));
	}

	@Override
	public List<Map<String, Object>> showBillInfo(Long taskid) {
		// Same TaskListCmd class, built from a task id and the operation name instead of a user id
		// and display flag.
		return commandExecutor.execute(new TaskListCmd(taskid,"showBillInfo"));
	}

	@Override
	public TaskInfo findTaskByIdAndType(Long taskid, String type) {
		// The type string is passed through to FindTaskByIdAndTypeCmd, which decides how the id is
		// looked up.
		return commandExecutor.execute(new FindTaskByIdAndTypeCmd(taskid, type));
	}

	/**
	 * Four reminder entry points share TaskRemindersCmd for a single execution, optionally adding
	 * a user id or a task id; the array overload below switches to TaskRemindersForBatchCmd and
	 * returns a BatchOperateResult instead of a map.
	 */
	@Override
	public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type) {
		return commandExecutor.execute(new TaskRemindersCmd(executionId, reminderMsg, type));
	}

	@Override
	public BatchOperateResult taskReminders(Long[] processInstanceIds, ILocaleString reminderMsg) {
		// Batch form keyed by process instance ids rather than an execution id; it takes no
		// reminder type.
		return commandExecutor.execute(new TaskRemindersForBatchCmd(processInstanceIds, reminderMsg));
	}

	@Override
	public Map<String, Object> taskAssigneeReminders(Long executionId, ILocaleString reminderMsg, String type,
			Long userId) {
		// The user id is converted with String.valueOf before reaching the command, so a null
		// userId becomes the text "null" rather than a null argument.
		return commandExecutor.execute(new TaskRemindersCmd(executionId, reminderMsg, type, String.valueOf(userId)));
	}

	@Override
	public Map<String, Object> taskReminders(Long executionId, ILocaleString reminderMsg, String type, Long taskId) {
		// Here the fourth argument is the task id as a Long, which selects a different
		// TaskRemindersCmd constructor than the String user id above.
		return commandExecutor.execute(new TaskRemindersCmd(executionId, reminderMsg, type, taskId));
	}

	@Override
	public TaskInfo findTaskByActivityInstanceId(Long activityId) {
		// Looks the task up by activity instance id rather than by task id.
		return commandExecutor.execute(new FindTaskByActivityInstanceIdCmd(activityId));
	}

	/**
	 * Approval-record routing shared by most overloads below: a configured custom class sends the
	 * call to the external extension, otherwise disableApprovalRecordOptimization picks
	 * ApprovalRecordCmd when true and ApprovalRecordOptimizationCmd when false.
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey) {
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if(WfUtils.isNotEmpty(customApprovalRecordClass)) {
			// A fresh empty HashMap is handed to the extension as its parameter map, so the
			// extension receives no caller parameters from this overload.
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey,processInstanceId, new HashMap<String,Object>());
		}
		
		// Both built-in commands receive exactly the same arguments, so switching the optimization
		// flag changes only which implementation builds the groups.
		if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
			return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey));
		} else {
			return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey));
		}
	}
	
	/**
	 * Same routing as queryApprovalRecord, but the built-in commands get an empty current task id
	 * and the "scene_api" scene marker; the custom extension is called exactly as in the plain
	 * overload.
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecordForApi(Long processInstanceId, String businesskey) {
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if(WfUtils.isNotEmpty(customApprovalRecordClass)) {
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey,processInstanceId, new HashMap<String,Object>());
		}
		
		if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
			// The empty string fills the current task id position so the scene argument can follow
			// it.
			return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey, "","scene_api"));
		} else {
			return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, "", "scene_api"));
		}
	}
	
	/**
	 * Bypasses both the custom extension and the optimization switch: AllApprovalRecordCmd runs
	 * unconditionally and returns ApprovalRecordItem objects rather than groups.
	 */
	@Override
	public List<ApprovalRecordItem> queryAllApprovalRecord(Long processInstanceId, String businesskey) {
		return commandExecutor.execute(new AllApprovalRecordCmd(processInstanceId, businesskey));
	}

	/**
	 * Adds the current task id to the built-in commands; the custom extension still gets only the
	 * business key, instance id and an empty map.
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey,
			String curTaskId) {
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if (WfUtils.isNotEmpty(customApprovalRecordClass)) {
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey, processInstanceId, new HashMap<String, Object>());
		}
		if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
			return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey, curTaskId));
		} else {
			return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, curTaskId));
		}
	}

	/**
	 * 查询历史审批记录
	 * 
	 * @param businesskey 单据业务主键
	 * @param entityNumber 单据标识
	 * @param allRecord   输出所有审批记录
	 * 
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey, String entityNumber, boolean allRecord) {
		// Delegates to the four-argument overload with the instance list set to null.
		return queryApprovalRecord(businesskey, entityNumber, allRecord, null);
	}

	/**
	 * 查询历史审批记录
	 * 
	 * @param businesskey 单据业务主键
	 * @param entityNumber 单据标识
	 * @param allRecord 输出所有审批记录
	 * @param entities 实例对象
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey,
			String entityNumber, boolean allRecord, List<HistoricProcessInstanceEntity> entities) {
		// This form calls the extension with the business key alone, unlike the instance-id
		// overloads.
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if(WfUtils.isNotEmpty(customApprovalRecordClass)) {
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey);
		}
		// No optimization switch applies here: without a custom class, ApprovalRecordSupportAllCmd
		// always runs with the entity number, the allRecord flag and the instance list, which may
		// be null.
		return commandExecutor.execute(new ApprovalRecordSupportAllCmd(businesskey, entityNumber, allRecord, entities));
	}

	/**
	 * Like the current-task overload, plus the isNewApprovalRecord flag, which both built-in
	 * commands receive as a boxed Boolean.
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(Long processInstanceId, String businesskey, String curTaskId,
			Boolean isNewApprovalRecord) {
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if(WfUtils.isNotEmpty(customApprovalRecordClass)) {
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey,processInstanceId, new HashMap<String,Object>());
		}
		
		if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
			return commandExecutor
					.execute(new ApprovalRecordCmd(processInstanceId, businesskey, curTaskId, isNewApprovalRecord));
		} else {
			return commandExecutor
					.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey, curTaskId, isNewApprovalRecord));
		}
	}

	/**
	 * Only overload whose caller can bypass the extension: the "isNotUsePlugin" entry is cast to
	 * String and parsed, so "true" in any letter case skips the extension, while a missing entry
	 * parses to false.
	 */
	@Override
	public List<IApprovalRecordGroup> queryApprovalRecord(String businesskey, Long processInstanceId,
			Map<String,Object> params) {
		String customApprovalRecordClass = WfConfigurationUtil.getCustomApprovalRecordClass();
		// 调用自定义外部类
		if(WfUtils.isNotEmpty(customApprovalRecordClass) && !Boolean.parseBoolean((String)params.get("isNotUsePlugin"))) {
			return ExternalInterfaceUtil.invokeCustomApprovalRecordExtItf(customApprovalRecordClass, businesskey,processInstanceId, params);
		}
		
		// On the built-in path params does not reach either command; only the instance id and
		// business key do.
		if (WfConfigurationUtil.disableApprovalRecordOptimization()) {
			return commandExecutor.execute(new ApprovalRecordCmd(processInstanceId, businesskey));
		} else {
			return commandExecutor.execute(new ApprovalRecordOptimizationCmd(processInstanceId, businesskey));
		}
	}

	/**
	 * Paged task-center listing: start and limit page the rows, and the command takes one more
	 * argument, between billType and type, that this service always fills with null.
	 */
	@Override
	public DynamicObjectCollection getTaskCenterData(int start, int limit, String uid, String businesskey,
			String billType, String type, String fiterSql, List<Object> params, String orderBy) {
		return commandExecutor
				.execute(new GetTaskCenterDataCmd(start, limit, uid, businesskey, billType, null, type, fiterSql, params, orderBy));
	}

	/**
	 * Message-center list keyed by a scheme name; the executor result is cast to
	 * DynamicObjectCollection, so a command yielding another type fails here with
	 * ClassCastException.
	 */
	@Override
	public DynamicObjectCollection getTaskCenterDatas(ProcessDataEntityQueryParams processDataEntityQueryParams,
			String schemenName) {
		return (DynamicObjectCollection)commandExecutor
				.execute(new GetMessageCenterDataListCmd(schemenName, processDataEntityQueryParams));
	}

	@Override
	public long getTaskCenterDataCount(ProcessDataEntityQueryParams processDataEntityQueryParams,
			String schemenName) {
		// The result is cast to Long and then unboxed to the primitive return type, so a null
		// count would throw NullPointerException at this point.
		return (Long)commandExecutor
				.execute(new GetMessageCenterDataCountCmd(schemenName, processDataEntityQueryParams));
	}

	/**
	 * Total for the task-center listing; like the data call, the command's fourth argument is
	 * always null from this service, and the filter SQL is bound with params.
	 */
	@Override
	public long getTaskCenterDataCount(String uid, String type, String billType, String filterSql,
			List<Object> params) {
		return commandExecutor.execute(new GetTaskCenterDataCountCmd(uid, type, billType, null, filterSql, params));
	}

	/**
	 * Same arguments as getTaskCenterDataCount, but counted by GetTaskCenterUnionDataCountCmd.
	 */
	@Override
	public long getTaskCenterUnionDataCount(String uid, String type, String billType, String filterSql,
			List<Object> params) {
		return commandExecutor.execute(new GetTaskCenterUnionDataCountCmd(uid, type, billType, null, filterSql, params));
	}

	/**
	 * Custom-folder listing; getTaskCenterCustomCount takes the same folder, type, filter and
	 * params without paging or ordering, so the two calls should be given matching filters.
	 */
	@Override
	public DynamicObjectCollection getTaskCenterCustomData(int start, int limit, long folderId, String type,
			String filterSql, List<Object> params, String orderBy) {
		return commandExecutor
				.execute(new GetTaskCenterCustomDataCmd(start, limit, folderId, type, filterSql, params, orderBy));
	}

	@Override
	public long getTaskCenterCustomCount(long folderId, String type, String filterSql, List<Object> params) {
		return commandExecutor.execute(new GetTaskCenterCustomCountCmd(folderId, type, filterSql, params));
	}

	/**
	 * Transfer listing, paired with getTaskCenterTransferCount, which returns an int rather than a
	 * long.
	 */
	@Override
	public DynamicObjectCollection getTaskCenterTransferData(int start, int limit, String uid, String type,
			String filterSql, List<Object> params, String orderBy) {
		return commandExecutor
				.execute(new GetTaskCenterTransferDataCmd(start, limit, uid, type, filterSql, params, orderBy));
	}

	@Override
	public int getTaskCenterTransferCount(String uid, String type, String filterSql, List<Object> params) {
		return commandExecutor.execute(new GetTaskCenterTransferCountCmd(uid, type, filterSql, params));
	}

	/**
	 * Delegate listing for a user id passed as a String, paired with getTaskCenterDelegateCount,
	 * which also returns an int.
	 */
	@Override
	public DynamicObjectCollection getTaskCenterDelegateData(int start, int limit, String userId, String type,
			String filterSql, List<Object> params, String orderBy) {
		return commandExecutor
				.execute(new GetTaskCenterDelegateDataCmd(start, limit, userId, type, filterSql, params, orderBy));
	}

	@Override
	public int getTaskCenterDelegateCount(String userId, String type, String filterSql, List<Object> params) {
		return commandExecutor.execute(new GetTaskCenterDelegateCountCmd(userId, type, filterSql, params));
	}

	@Override
	public Map<String, String> getBillForTaskCenter(Long taskid, String type) {
		// Returns the bill information for a task as a String-to-String map built by
		// GetTCBillInfoCmd.
		return commandExecutor.execute(new GetTCBillInfoCmd(taskid, type));
	}

	@Override
	public List<TaskCenterNavigationEntity> getTCNavigationTreeData(long uid) {
		// The navigation tree is fetched per user id; getMCNavigationData returns a map of named
		// navigation lists for the same kind of id.
		return commandExecutor.execute(new GetTCNavigationTreeDataCmd(uid));
	}

	@Override
	public Map<String, Object> getTCTaskInfoById(Long taskId, String type) {
		return commandExecutor.execute(new GetTCTaskInfoCmd(taskId, type));
	}

	/**
	 * Always runs WithdrawTaskCmd, ignoring the userOldWithdraw switch that withdrawTask consults.
	 */
	@Override
	public void withdrawAbandonTask(Long historicTaskId, Long executionId) {
		commandExecutor.execute(new WithdrawTaskCmd(historicTaskId, executionId));
	}

	/**
	 * Three-way choice: with userOldWithdraw on, UpgradeWithdrawTaskCmd runs with the execution id
	 * first and the historic task id second; otherwise a historic task id accepted by
	 * WfUtils.isNotEmpty selects a withdraw by task, and anything else falls back to a withdraw by
	 * execution.
	 */
	@Override
	public void withdrawTask(Long historicTaskId, Long executionId) {
		if (WfConfigurationUtil.userOldWithdraw()) {
			commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, historicTaskId));
		} else if (WfUtils.isNotEmpty(historicTaskId)) {
			// The new-path commands receive a null user id in this overload; the three-argument
			// overload passes the caller's user id instead.
			commandExecutor.execute(new WfWithdrawTaskCmd(historicTaskId, null));
		}else {
			commandExecutor.execute(new WfWithdrawExecutionCmd(executionId, null));
		}
	}

	@Override
	public void withdrawTask(Long historicTaskId, Long executionId, Long userId) {
		if (WfConfigurationUtil.userOldWithdraw()) {
			// Same three-way choice as withdrawTask, with the user id appended to whichever
			// command runs.
			commandExecutor.execute(new UpgradeWithdrawTaskCmd(executionId, historicTaskId, userId));
		}  else if (WfUtils.isNotEmpty(historicTaskId)) {
			commandExecutor.execute(new WfWithdrawTaskCmd(historicTaskId, userId));
		}else {
			commandExecutor.execute(new WfWithdrawExecutionCmd(executionId, userId));
		}
	}

    /**
     * 根据单据Id撤回流程
     *
     * @param businessKey   单据Id
     * @param operationName 操作名称
     */
	@Override
	public void withdrawProcess(String businessKey, String operationName) {
		// Under the old switch the operation name reaches UpgradeWithdrawTaskCmd; on the new path
		// UnsubmitBillDealProcessCmd is given a fresh empty parameter map instead of the operation
		// name.
		if (WfConfigurationUtil.userOldWithdraw()) {
			commandExecutor.execute(new UpgradeWithdrawTaskCmd(businessKey, operationName));
		} else {
			commandExecutor.execute(new UnsubmitBillDealProcessCmd(businessKey, new HashMap<>()));
		}
	}

	/**
	 * 根据批量处理的单据主键，撤回审批中的单据
	 *
	 * @param businessKey   单据Id
	 * @param operationName 操作名称
	 */
	@Override
	public void batchWithdrawProcess(String[] businessKey, String operationName) {
		// The batch form always uses BatchWithdrawTaskCmd, whatever the userOldWithdraw switch
		// says.
		commandExecutor.execute(new BatchWithdrawTaskCmd(businessKey, operationName));
	}

	/**
	 * 根据单据Id撤回单据和流程
	 */
	@Override
	public void unsubmitBillAndProc(String businessKey, Map<String, Object> param) {
		// Same command as the new path of withdrawProcess, but the caller supplies the parameter
		// map.
		commandExecutor.execute(new UnsubmitBillDealProcessCmd(businessKey, param));
	}

	@Override
	public Map<String, List<String>> canWithdraw(DynamicObject[] objs) {
		// Checks a whole array of bill objects in one command; canWithdrawByProcessInstanceId
		// returns the same map shape for a single process instance.
		return commandExecutor.execute(new CanWithdrawTaskCmd(objs));
	}

	@Override
	public Task getTask(Long taskId) {
		// Reads a running task; getHistoricTask reads the historic record for the same kind of id.
		return commandExecutor.execute(new GetTaskCmd(taskId));
	}

	@Override
	public HistoricTaskInstance getHistoricTask(Long taskId) {
		return commandExecutor.execute(new GetHistoricTaskCmd(taskId));
	}

	@Override
	public HistoricTaskInstance getHisTaskByExecutionAndActivity(Long processInstanceId, String activityId) {
		// GetHistoricTaskCmd is overloaded: here the historic task is located by process instance
		// and activity id instead of by task id.
		return commandExecutor.execute(new GetHistoricTaskCmd(processInstanceId, activityId));
	}

	@Override
	public List<TaskEntity> getTasksByProcessInstanceId(Long processInstanceId) {
		return commandExecutor.execute(new GetTasksByProcessInstanceCmd(processInstanceId));
	}

	/**
	 * Single-task transfer: isNeedDealCompositeTask is handed to TaskTransferCmd, and any
	 * exception from the command reaches the caller, unlike the multi-task tasksTransfer.
	 */
	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
			Long ownerId, Boolean isNeedDealCompositeTask) {
		commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
				isNeedDealCompositeTask));
		
	}

	@Override
	public Map<String, String> tasksTransfer(List<Long> taskIds, Long transfererId, ILocaleString transferOpinion,
			Boolean transferSubscribe, Long ownerId) {
		// A failure of the transfer itself comes out of the command as a WFTaskException and is
		// rethrown. Any other exception is not propagated. The caller gets a map with "title" and
		// "details" instead, and an empty map is never returned for a failure. The message text
		// states that the transfer itself succeeded and only the closed event failed.
		Map<String, String> results = new HashMap<String, String>();
		// results is replaced by the command's map on success, so the catch block below only ever
		// writes into the locally created HashMap.
		try {
			results = commandExecutor
					.execute(new TasksTransferCmd(taskIds, transfererId, transferOpinion, transferSubscribe, ownerId));
		} catch (WFTaskException e) {
			throw e;
		} catch (Exception e) {
			// The title is loaded as localized text under key TaskServiceImpl_0, and the details
			// entry carries the full stack trace text of the failure.
			results.put("title", ResManager.loadKDString("任务转交成功，执行closed事件失败。", "TaskServiceImpl_0", "bos-wf-engine", new Object[0]));
			results.put("details", "execute commondClose failed and description:" + WfUtils.getExceptionStacktrace(e));
		}
		return results;
	}

	/**
	 * Admin transfer takes task ids and transferee ids as single strings rather than lists, and
	 * returns the command's String map.
	 */
	@Override
	public Map<String, String> adminTransferTasks(String taskIds, String transferIds, ILocaleString suggestion,
			Boolean subscribe) {
		return commandExecutor.execute(new AdminTransferTaskCmd(taskIds, transferIds, suggestion, subscribe));
	}

	/**
	 * Circulates one task to a list of person ids; taskCirculateForBatch does the same for many
	 * tasks and reports through a BatchOperateResult.
	 */
	@Override
	public Map<String, Object> taskCirculation(Long taskId, List<Long> persons, ILocaleString circulationMsg,
			Long senderUserId) {
		return commandExecutor.execute(new TaskCirculationCmd(taskId, persons, circulationMsg, senderUserId));
	}

	@Override
	public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> circulationUserIds,
			Long senderUserId, ILocaleString circulationMsg) {
		return commandExecutor
				.execute(new TaskCirculateForBatchCmd(taskIds, circulationUserIds, senderUserId, circulationMsg));
	}

	@Override
	public Map<String, Object> getUserInfosByUserId(Long userId) {
		// Returns the user information map produced by GetSecUserInfoCmd for one user id.
		return commandExecutor.execute(new GetSecUserInfoCmd(userId));
	}

	/**
	 * Uses two separate executor calls: NewEntityCmd yields an entity for "wf_feedback", which is
	 * cast to FeedbackEntity, filled from customParams and then persisted by SaveEntityCmd.
	 */
	@Override
	public void saveFeedbackInfo(Map<String, Object> customParams) {
		FeedbackEntity entity = (FeedbackEntity) commandExecutor.execute(new NewEntityCmd("wf_feedback"));
		// Each value is cast: businessKey must be a String, processInstanceId a Long (an Integer
		// would throw ClassCastException) and feedbackMsg an ILocaleString; absent keys leave the
		// field null.
		entity.setBusinessKey((String) customParams.get("businessKey"));
		entity.setProcessInstanceId((Long) customParams.get("processInstanceId"));
		entity.setFeedbackMsg((ILocaleString) customParams.get("feedbackMsg"));
		commandExecutor.execute(new SaveEntityCmd(entity));
	}

	@Override
	public List<Map<String, Object>> getFeedbackInfosByProcessInstanceId(String processInstanceId) {
		// The process instance id arrives as a String here, although most methods of this service
		// take it as a Long.
		return commandExecutor.execute(new GetFeedbackInfosByProcessInstanceIdCmd(processInstanceId));
	}

	@Override
	public List<Map<String, Object>> getTaskCenterOperations() {
		return commandExecutor.execute(new GetTaskCenterOperationsCmd());
	}

	/**
	 * User id, folder id and the async flag go to ExecuteFolderCmd; executeTaskRule passes a rule
	 * id and the same kind of flag to ApplyRuleToExistTaskCmd.
	 */
	@Override
	public void executeFodler(Long userId, Long folderId, boolean async) {
		commandExecutor.execute(new ExecuteFolderCmd(userId, folderId, async));
	}


    /**
     * "批量处理"根据用户及规则ID，执行指定的规则
     *
     * @param userId   当前操作用户ID
     * @param ruleId   规则ID
     * @param async    是否异步执行
     */
	@Override
	public void executeTaskRule(Long userId, Long ruleId, boolean async) {
		commandExecutor.execute(new ApplyRuleToExistTaskCmd(userId, ruleId, async));
	}

	@Override
	public List<TaskCenterRuleEntity> getNoFolderTaskCenterRulesByUserId(Long userId) {
		// Returns the task-center rules for a user as produced by GetCenterRulesByUserId.
		return commandExecutor.execute(new GetCenterRulesByUserId(userId));
	}

	@Override
	public void deleteFeedbackInfoById(String feedbackId) {
		// The id is parsed with Long.valueOf, so a null or non-numeric feedbackId throws
		// NumberFormatException before any command runs.
		commandExecutor.execute(new DeleteEntityCmd(Long.valueOf(feedbackId), "wf_feedback"));
	}

	@Override
	public List<IdentityLinkEntity> getIdentityLinksByParentTaskId(Long parentTaskId) {
		// Identity links of the running child tasks under a parent task; the two historic methods
		// below return historic identity links by parent task id or by task id.
		return commandExecutor.execute(new GetIdentityLinksByParentTaskIdCmd(parentTaskId));
	}

	@Override
	public List<String> getUserOpenIdsByIds(List<Long> userIds) {
		return commandExecutor.execute(new GetUserOpenIdsByIdsCmd(userIds));
	}

	@Override
	public Map<String, Integer> getSignParticipantAndApproverCount(Long parentTaskId) {
		// Counts participants and approvers under a parent task into a String-keyed map of
		// integers.
		return commandExecutor.execute(new GetSignParticipantAndApproverCountCmd(parentTaskId));
	}

	@Override
	public List<HistoricIdentityLinkEntity> getHiParticipantByParentTaskId(Long parentTaskId) {
		return commandExecutor.execute(new GetHiParticipantByParentTaskIdCmd(parentTaskId));
	}

	@Override
	public List<HistoricIdentityLinkEntity> getHiParticipantByTaskId(Long taskId) {
		return commandExecutor.execute(new GetHiParticipantByTaskIdCmd(taskId));
	}

	/**
	 * Process-assistant pattern used by several methods: a KDException whose error code equals
	 * workflowEngineNotConfiguration becomes an empty immutable list, while any other KDException
	 * is rethrown and other exceptions pass through untouched.
	 */
	@Override
	public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, boolean withoutUserTask,
			String beginDate, String endDate) {
		try {
			return commandExecutor.execute(new ProcessAssistantGetTasksCmd(userId, start, limit, starterOrSubjectFilter,
					timeFilter, entityFilter, withoutUserTask, beginDate, endDate));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/**
	 * Same as the overload above, with priorityFilter appended to the ProcessAssistantGetTasksCmd
	 * arguments.
	 */
	@Override
	public List<Map<String, Object>> getTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, boolean withoutUserTask,
			String beginDate, String endDate, String priorityFilter) {
		try {
			return commandExecutor.execute(new ProcessAssistantGetTasksCmd(userId, start, limit, starterOrSubjectFilter,
					timeFilter, entityFilter, withoutUserTask, beginDate, endDate, priorityFilter));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/**
	 * Apply-task listing with the same engine-not-configured handling; unlike
	 * getTaskForProcessAssistant it takes no withoutUserTask flag.
	 */
	@Override
	public List<Map<String, Object>> getApplyTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate) {
		try {
			return commandExecutor.execute(new ProcessAssistantGetApplyTasksCmd(userId, start, limit,
					starterOrSubjectFilter, timeFilter, entityFilter, beginDate, endDate));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/**
	 * Handled-task listing, same argument list and same empty-list handling as the apply-task
	 * query.
	 */
	@Override
	public List<Map<String, Object>> getHandledTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate) {
		try {
			return commandExecutor.execute(new ProcessAssistantGetHandledTasksCmd(userId, start, limit,
					starterOrSubjectFilter, timeFilter, entityFilter, beginDate, endDate));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/**
	 * Adds the entity name to the filters; an engine-not-configured KDException again yields an
	 * empty immutable list.
	 */
	@Override
	public List<Map<String, Object>> getApplyedTaskForProcessAssistant(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
			String entityName) {
		try {
			return commandExecutor.execute(new ProcessAssistantApplyedTasksCmd(userId, start, limit,
					starterOrSubjectFilter, timeFilter, entityFilter, beginDate, endDate, entityName));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	/*
	 * 返回已申请单据的数据集合
	 */
	@Override
	public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
			String starterOrSubjectFilter, String timeFilter, String entityFilter, String beginDate, String endDate,
			String entityName) {
		try {
			DynamicObjectCollection cl = null;
			// The model type is read from ThreadLocalVariables for the current thread; only a
			// value equal to NoCodeFlow's name, ignoring case, selects the no-code command, and a
			// null value selects the ordinary one.
			final String noCodeFlow = ThreadLocalVariables.get();
			if (ModelType.NoCodeFlow.name().equalsIgnoreCase(noCodeFlow)) {
				cl = commandExecutor.execute(new NoCodeFlowProcessGetAssistantApplyedTasksCmd(userId, start, limit,
						starterOrSubjectFilter, timeFilter, entityFilter, beginDate, endDate, entityName));
			} else {
				cl = commandExecutor.execute(new ProcessGetAssistantApplyedTasksCmd(userId, start, limit,
						starterOrSubjectFilter, timeFilter, entityFilter, beginDate, endDate, entityName));
			}
			return cl;
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				// Here the engine-not-configured case returns a new, mutable
				// DynamicObjectCollection rather than an immutable empty list.
				return new DynamicObjectCollection();
			}
			throw e;
		}
	}

	@Override
	public List<Map<String, Object>> getApprovalRecordItemsByParentTaskId(Long parentTaskId) {
		// Returns the approval-record items under a parent task as plain maps.
		return commandExecutor.execute(new GetApprovalRecordItemsByParentTaskIdCmd(parentTaskId));
	}

	@Override
	public List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId) {
		// Comments are matched on both the process instance and the activity id.
		return commandExecutor
				.execute(new FindCommentsByProcessInstanceIdAndActivityIdCmd(processInstanceId, activityId));
	}

	@Override
	public kd.bos.workflow.bpmn.model.Task getBPMNTaskInfoByProcessInstanceIdAndActId(Long processInstanceId,
			Long processDefinitionId, String actId) {
		// Returns the BPMN model task, not a runtime task, for an activity of the given instance
		// and definition.
		return commandExecutor.execute(
				new GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd(processInstanceId, processDefinitionId, actId));
	}

	@Override
	public Map<String, Integer> getTaskCountForProcessAssistant(String userId) {
		try {
			// The switch reads negatively: when isNotQueryByNewSql returns false,
			// GetProcessAssistantGetCountCmd runs, and when it returns true,
			// ProcessAssistantGetCountCmd runs.
			if(!WfConfigurationUtil.isNotQueryByNewSql()) {
				return commandExecutor.execute(new GetProcessAssistantGetCountCmd(userId));
			}else {
				return commandExecutor.execute(new ProcessAssistantGetCountCmd(userId));
			} 
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				// An engine-not-configured KDException from either count command becomes an empty
				// immutable map.
				return Collections.emptyMap();
			}
			throw e;
		}
	}

	@Override
	public List<Long> getApproverByBusinessKey(String businessKey) {
		// Approver ids for one business key; getApproversMapByBusinessKeys returns the same data
		// for many keys, keyed by business key.
		return commandExecutor.execute(new GetApproverByBusinessKeyCmd(businessKey));
	}

	@Override
	public Map<String, List<Long>> getApproversMapByBusinessKeys(String[] businessKeyArr) {
		return commandExecutor.execute(new GetApproversMapByBusinessKeysCmd(businessKeyArr));
	}

	@Override
	public List<Object> getBusinessKeyByEntityNumberUIds(BusinessKeyQueryParams businessKeyQueryParams) {
		// All query criteria travel inside BusinessKeyQueryParams; the result is a list of plain
		// objects.
		return commandExecutor.execute(new GetBusinessKeyByEntityNumberCmd(businessKeyQueryParams));
	}

	@Override
	public List<Comment> getGetLastNodesCommentsByBusinesskey(String businessKey) {
		// Latest-node comments for one business key; getGetLastNodesCommentsByBusinesskeys returns
		// a map keyed by business key for several keys.
		return commandExecutor.execute(new GetLastNodesCommentsByBusinesskeyCmd(businessKey));
	}

	@Override
	public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
		// Returns task comments as a DynamicObjectCollection rather than CommentEntity objects.
		return commandExecutor.execute(new GetTaskCommentsByIdCmd(taskId));
	}

	@Override
	public void updateTaskInfoAndParticipant(TaskInfo taskinfo, List<Long> userIds) {
		// Task information and the list of participant user ids are applied in one command.
		commandExecutor.execute(new updateTaskInfoAndParticipantCmd(taskinfo, userIds));
	}

	@Override
	public Map<String, Object> withdrawTansferTask(Long taskId, Long ownerId) {
		// Success returns an empty map. A failure of the withdraw itself comes out of the command
		// as a WFTaskException and is rethrown. A non-empty map means another exception was thrown
		// after the withdraw (a closed event), and it was turned into title and details entries.
		Map<String, Object> results = new HashMap<String, Object>();
		try {
			commandExecutor.execute(new WithdrawTansferTaskCmd(taskId, ownerId));
		} catch (WFTaskException e) {
			throw e;
		} catch (Exception e) {
			results.put("title", ResManager.loadKDString("撤回任务成功，执行closed事件失败。", "TaskServiceImpl_1", "bos-wf-engine", new Object[0]));
			results.put("details", "execute commondClose failed and description:" + WfUtils.getExceptionStacktrace(e));
		}
		return results;

	}

	@Override
	public void withdrawTransferCoordinateTask(Long taskId, Long ownerId) {
		// Withdraws a transferred coordination task; unlike withdrawTansferTask it has no result
		// map and lets every exception propagate.
		commandExecutor.execute(new WithdrawTansferCoordinateTaskCmd(taskId, ownerId));
	}

	@Override
	public void updateTrdRelatedProcComment(String relationValue, Comment comment) {
		// Updates the comment of a third-party related process identified by relationValue.
		commandExecutor.execute(new UpdateTrdRelatedProcComment(relationValue, comment));
	}

	@Override
	public void addComment(Comment comment) {
		// Single-argument AddCommentEntityCmd; addCommentWithAttachment uses the same command
		// class with an attachment map.
		commandExecutor.execute(new AddCommentEntityCmd(comment));
	}

	@Override
	public void addTrdComment(ThirdCommentInfo thirdCommentInfo) {
		// Adding and updating a third-party comment share AddTrdCommentEntityCmd; the update
		// passes an extra true flag.
		commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfo));
	}

	@Override
	public void updateTrdComment(ThirdCommentInfo thirdCommentInfo) {
		commandExecutor.execute(new AddTrdCommentEntityCmd(thirdCommentInfo, true));
	}

	@Override
	public void skipTaskAndContinue(ExecutionEntity execution, Long curUserId, Map<String, Object> variables,
			boolean isSuspendProcess) {
		// Skips the given execution's task and continues, optionally suspending the process
		// according to isSuspendProcess.
		commandExecutor.execute(new SkipTaskAndContinueCmd(execution, curUserId, variables, isSuspendProcess));
	}

	// 批量同意任务
	@Override
	public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion) {
		// Prepares fixed variables for a mobile batch approval: terminal, batch operation type and
		// audit type are constants, and the opinion is added once it has been defaulted.
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("terminal", "mobile");
		variables.put("batchOpType", "approve");
		variables.put("auditType", "approve");// 同意
		// An opinion that WfUtils.isNullObject reports as null, or that is empty, is replaced by
		// the localized default text loaded under key TaskServiceImpl_2.
		if (WfUtils.isNullObject(opinion) || opinion.isEmpty()) {
			opinion = ResManager.getLocaleString("同意", "TaskServiceImpl_2", "bos-wf-engine");
		}

		variables.put("auditMessage", opinion);
		// The defaulted opinion travels twice, inside variables as auditMessage and as its own
		// argument to the three-argument overload.
		return updateBillAndCompleteForBatch(taskIds, opinion, variables);
	}

	@Override
	public String updateBillAndCompleteForBatch(String taskIds, ILocaleString opinion, Map<String, Object> variables) {
		// Builds BatchCompleteTask from a String of task ids, the opinion, a true flag and the
		// variables, and returns its String result.
		return commandExecutor.execute(new BatchCompleteTask(taskIds, opinion, true, variables));

	}

	@Override
	public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer topCount) {
		// topCount is passed to the command to bound how many to-handle task messages are
		// returned.
		return commandExecutor.execute(new GetToHandleTasksMessageCmd(userId, topCount));
	}

	@Override
	public Long getTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		// Finds a current task id for a business key and user;
		// getLatestHiTaskIdByBusinessKeyAndUserId does the same against historic tasks.
		return commandExecutor.execute(new GetTaskIdByBusinessKeyAndUserIdCmd(businessKey, userId));
	}

	@Override
	public DynamicObjectCollection findTaskCategorysByTaskIds(Long[] taskIds) {
		// Looks up task categories for an array of task ids in one query.
		return commandExecutor.execute(new FindTaskCategorysByTaskIdsCmd(taskIds));
	}

	@Override
	public List<Map<String, Object>> processAssisantGetEntityNumbers(Long uid, String type) {
		// Entity numbers for the process assistant; an engine-not-configured KDException yields an
		// empty immutable list.
		try {
			return commandExecutor.execute(new ProcessAssisantGetEntityNumbers(uid, type));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	@Override
	public List<Map<String, String>> getCommentForPrint(String businessKey) {
		// Print comments for one business key; getCommentForPrintByType and
		// getPrintCommentWithParam add a type and a print parameter map.
		return commandExecutor.execute(new GetCommentForPrintCmd(businessKey));
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isTaskCoordinate, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic) {
		// Starts a coordination request; the overload taking dynInfo adds a map of extra
		// information to the same command.
		return commandExecutor.execute(
				new TaskCoordinateRequestCmd(taskId, isTaskCoordinate, userIds, coordinateMsg, ownerId, isPublic));
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds) {
		// Withdraws coordination from the given coordinators; the next overload adds the acting
		// user id.
		return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, coordinaterIds));
	}

	@Override
	public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
		return commandExecutor.execute(new TaskCoordinateRequestWithdrawCmd(taskId, coordinaterIds, userId));
	}

	@Override
	public List<TaskHandleLogEntity> getTaskHandleLogEntitiesByTaskIdAndType(Long taskId, String type) {
		// Handle logs for a task filtered by a single type string.
		return commandExecutor.execute(new GetTaskHandleLogEntitiesByTaskIdAndTypeCmd(taskId, type));
	}

	@Override
	public List<TaskHandleLogEntity> getTaskHandleLogs(Long taskId, String... types) {
		// Types arrive as varargs, so calling with no types hands the command an empty array
		// rather than null.
		return commandExecutor.execute(new FindTaskHandleLogsCmd(taskId, types));
	}

	@Override
	public List<TaskHandleLogEntity> getUserTaskTransferLogs(Long taskId, Long userId) {
		// Same FindTaskHandleLogsCmd class, this time built from a task id and user id.
		return commandExecutor.execute(new FindTaskHandleLogsCmd(taskId, userId));
	}

	@Override
	public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type) {
		// Identity links filtered by task, user and link type; the overload with selectFields
		// limits which fields are loaded.
		return commandExecutor.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, type));
	}

	@Override
	public void setDynParticipantVari(Long taskId, List<Map<String, String>> dynPars) {
		// Stores dynamic participants for a task as a list of string maps; assignNextParticipant
		// takes them as lists keyed by node instead.
		commandExecutor.execute(new SetDynParticipantVariCmd(taskId, dynPars));
	}

	/**
	 * TaskCoordinateReplyCmd has many overloads used by this class: attachment entity lists,
	 * attachment maps, rich text, a signature or an acting user id; each public method picks
	 * exactly one of them.
	 */
	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
			List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos) {
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion,
			List<HistoricAttachmentEntity> taskCoordinateAttachmentInfos, String signature) {
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, taskCoordinateAttachmentInfos,
				signature));
	}

	@Override
	public String taskCoordinateWithdraw(Long taskId) {
		// Coordination withdraw for the task; the two-argument overload adds the acting user id.
		return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId));
	}

	@Override
	public String taskCoordinateWithdraw(Long taskId, Long userId) {
		return commandExecutor.execute(new TaskCoordinateWithdrawCmd(taskId, userId));
	}

	@Override
	public String taskCoordinateWithdrawNewCmd(Long taskId, Long userId) {
		// Runs TaskCoordinateWithdrawNewCmd, a separate command class from the one used by
		// taskCoordinateWithdraw.
		return commandExecutor.execute(new TaskCoordinateWithdrawNewCmd(taskId, userId));
	}

	@Override
	public List<IApprovalRecordItem> getCoordinatorRecordCmd(Long taskId) {
		// Coordinator records for one task; getCoordinatorRecordByTaskIdsCmd returns them for a
		// list of tasks.
		return commandExecutor.execute(new GetCoordinatorRecordCmd(taskId));
	}

	@Override
	public List<IApprovalRecordItem> getAutoCoordinateRecordCmd(Long groupId) {
		// Automatic-coordination records are looked up by a group id rather than a task id.
		return commandExecutor.execute(new GetAutoCoordinatorRecordCmd(groupId));
	}

	@Override
	public HashMap<String, List<TaskCenterNavigationEntity>> getMCNavigationData(long uid) {
		// Returns navigation entities grouped under String keys for the given user.
		return commandExecutor.execute(new GetMCNavigationDataCmd(uid));
	}

	@Override
	public DynamicObjectCollection getTasksDataForApi(int start, int limit, String uid, String fiterSql,
			String showType, List<Object> params, String orderBy) {
		// Paged API listing of current tasks; getHistoryTasksDataForApi has the same parameters
		// and reads historic tasks through GetHistoryTasksForApiCmd.
		return commandExecutor
				.execute(new GetTasksForApiCmd(start, limit, uid, fiterSql, showType, params, orderBy));
	}

	@Override
	public DynamicObjectCollection getHistoryTasksDataForApi(int start, int limit, String uid, String fiterSql,
			String showType, List<Object> params, String orderBy) {
		return commandExecutor
				.execute(new GetHistoryTasksForApiCmd(start, limit, uid, fiterSql, showType, params, orderBy));
	}

	@Override
	public DynamicObjectCollection getProcessDataForApi(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		// Same thread-local model check as getApplyedProcessAssistantCollection: a NoCodeFlow
		// value picks GetProcessDataListForNoCodeFlowCmd, anything else, including null, picks
		// GetProcessDataForApiListCmd.
		final String noCodeFlow = ThreadLocalVariables.get();
		if (ModelType.NoCodeFlow.name().equalsIgnoreCase(noCodeFlow)) {
			return (DynamicObjectCollection)commandExecutor
					.execute(new GetProcessDataListForNoCodeFlowCmd(processDataEntityQueryParams));
		} else {
			return (DynamicObjectCollection)commandExecutor
					.execute(new GetProcessDataForApiListCmd(processDataEntityQueryParams));
		}
	}

	@Override
	public long getProcessDataCountForApi(ProcessDataEntityQueryParams processDataEntityQueryParams) {
		// The count always uses GetProcessDataForApiCountCmd, whatever model type the thread
		// holds; the Long result is unboxed, so a null count would throw NullPointerException.
		return (Long)commandExecutor
				.execute(new GetProcessDataForApiCountCmd(processDataEntityQueryParams));
	}

	@Override
	public List<TaskEntity> findTasksByFilter(QFilter[] filters) {
		// Finds running tasks by raw QFilter conditions; the overload adds an order-by string and
		// a row limit.
		return commandExecutor.execute(new GetTasksByFilterCmd(filters));
	}

	@Override
	public List<TaskEntity> findTasksByFilter(QFilter[] filters, String orderby, int limit) {
		return commandExecutor.execute(new GetTasksByFilterCmd(filters, orderby, limit));
	}

	@Override
	public DynamicObjectCollection getApplyTasksDataForApi(int start, int limit, String uid, String filterSql,
			List<Object> params) {
		// Paged API listing of tasks the user applied for, with a filter string bound by params.
		return commandExecutor
				.execute(new GetApplyTasksDataForApiCmd(start, limit, uid, filterSql, params));
	}

	@Override
	public ILocaleString getSubjectValue(String businesskey, String entitynumber, Boolean subjectForPC) {
		// Evaluates the subject for a bill; subjectForPC is passed through to select the PC or
		// non-PC form.
		return commandExecutor.execute(new GetSubjectValueCmd(businesskey, entitynumber, subjectForPC));
	}

	@Override
	public List<String> getAuditPointValue(List<AuditPoint> auditPoints, String businessKey, String entityNumber,
			VariableScope variableScope) {
		// Evaluates the given audit points against the bill identified by business key and entity
		// number within the supplied variable scope.
		return commandExecutor
				.execute(new GetAuditPointValueCmd(auditPoints, businessKey, entityNumber, variableScope));
	}

	@Override
	public IPreComputorRecord precomputationProcess(Long procinstId) {
		// The precomputation overloads differ only in which DefaultPrecomputatorCmd constructor
		// they pick; by parameter name, the (Long, DynamicObject) forms take a definition id and
		// the others an instance id.
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procinstId));
	}

	@Override
	public IPreComputorRecord precomputationProcess(Long procinstId, String model) {
		// Adds a model string to the instance-based precomputation.
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procinstId, model));
	}

	@Override
	public IPreComputorRecord precomputationProcess(Long procdefId, DynamicObject dym) {
		// Precomputes from a process definition and a bill object before any instance is used.
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procdefId, dym));
	}

	@Override
	public IPreComputorRecord precomputationProcess(Long procinstId, Long schemeId, DynamicObject dym) {
		// Instance-based precomputation with a scheme id and a bill object.
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procinstId, schemeId, dym));
	}

	@Override
	public IPreComputorRecord precomputationProcess(Long procdefId, DynamicObject dym, String model) {
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procdefId, dym, model));
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(String businessKey) {
		// GetPrecomputatorWithHistoryCmd has three constructors here: by business key, by
		// definition id plus bill, and, in getAddressAndPreCompute, by operation, entity number
		// and business key.
		return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(businessKey));
	}

	@Override
	public List<Map<String, Object>> getProcessWindow(Long procdefId, DynamicObject billObj) {
		return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(procdefId, billObj));
	}

	@Override
	public IPreComputorRecord fullViewFlowchar(Long procinstId, Boolean isImmediate) {
		// isImmediate is passed to FullViewFlowcharCmd together with the process instance id.
		return commandExecutor.execute(new FullViewFlowcharCmd(procinstId, isImmediate));
	}

	@Override
	public Map<String, List<Comment>> getGetLastNodesCommentsByBusinesskeys(List<String> businessKeys) {
		return commandExecutor.execute(new GetLastNodesCommentsByBusinesskeysCmd(businessKeys));
	}

	@Override
	public Collection<Map<String, String>> getBizIdentifyKeyByEntityNumber(String entityNumber) {
		// Returns identification key maps for one entity number.
		return commandExecutor.execute(new GetBizIdentifyKeyByEntityNumberCmd(entityNumber));
	}

	@Override
	public void repairComment(Date startDate, Date endDate) {
		// Repairs comments within the date window from startDate to endDate.
		commandExecutor.execute(new RepairCommentCmd(startDate, endDate));
	}

	@Override
	public Collection<Map<String, String>> getCommentForPrintByType(String businessKey, String type) {
		// Same command class as getPrintCommentWithParam, without the print parameter map.
		return commandExecutor.execute(new GetCommentForPrintByTypeCmd(businessKey, type));
	}

	@Override
	public Collection<Map<String, String>> getPrintCommentWithParam(String businessKey, String type,
			Map<String, Object> printParam) {
		return commandExecutor.execute(new GetCommentForPrintByTypeCmd(businessKey, type, printParam));
	}

	@Override
	public void revoteCompositeTaskId(Collection<Long> taskIds) {
		// Re-votes the composite task for each id in the collection in one command.
		commandExecutor.execute(new RevoteCompositeTaskIdCmd(taskIds));
	}

	@Override
	public void batchCompleteCompositeTasks(Map<Long, Map<String, Object>> variables) {
		// Each entry maps a task id to the variables used to complete that task.
		commandExecutor.execute(new BatchCompleteCompositeTasksCmd(variables));
	}

	@Override
	public void completeUserTaskById(Long taskId, String bkId) {
		// Completes a user task given its id and the bill id.
		commandExecutor.execute(new UserTaskComplete(taskId, bkId));
	}

	@Override
	public TaskHandleContext setUpTaskHandleContext(TashHandleParam param) {
		// The three set-up methods build their handle context from the same TashHandleParam,
		// choosing the standard, custom or agent variant of the context.
		return commandExecutor.execute(new SetUpTaskHandleContextCmd(param));
	}

	@Override
	public TaskCustomHandleContext setUpTaskCustomHandleContext(TashHandleParam param) {
		return commandExecutor.execute(new SetUpTaskCustomHandleContextCmd(param));
	}

	@Override
	public AgentTaskHandleContext setUpAgentTaskHandleContext(TashHandleParam param) {
		return commandExecutor.execute(new SetUpAgentTaskHandleContextCmd(param));
	}

	@Override
	public Map<String, Object> getParticipantInfoByTaskIdAndUserId(Long taskId, Long userId) {
		// Returns participant details for one user on one task as a map.
		return commandExecutor.execute(new GetParticipantInfoByTaskIdAndUserIdCmd(taskId, userId));
	}

	@Override
	public Boolean isAllTasksAllowTransfer(List<Long> taskIds) {
		// Checks every listed task in one command; the overload taking pre-loaded TaskInfo objects
		// hands them to the same command class.
		return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds));
	}

	@Override
	public Boolean isAllTasksAllowCirculate(List<Long> taskIds) {
		return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds));
	}

	@Override
	public void clearFolderData(String folderId) {
		// The folder id is passed as a String.
		commandExecutor.execute(new ClearFolderDataCmd(folderId));
	}

	@Override
	public List<AuditPointInstanceEntity> getAuditPointInstancesByTaskId(Long taskId) {
		// Audit point instances recorded for a task.
		return commandExecutor.execute(new GetAuditPointInstancesByTaskIdCmd(taskId));
	}

	@Override
	public VariableScope getTaskExecutionById(long taskId) {
		// Takes a primitive long, so a caller holding a null Long fails with NullPointerException
		// at unboxing before any command runs.
		return commandExecutor.execute(new GetTaskExecutionByIdCmd(taskId));
	}

	@Override
	public List<Long> GetTaskIdsByCellIdAndProcInstId(String cellId, String procInstId){
		// Both ids are strings here, and a list of task ids is returned.
		return commandExecutor.execute(new GetTaskIdByCellIdAndProcInstIdCmd(cellId, procInstId));
	}

	@Override
	public List<IApprovalRecordItem> getCoordinatorRecordByTaskIdsCmd(List<Long> taskIds) {
		// Batch form of getCoordinatorRecordCmd for several task ids.
		return commandExecutor.execute(new GetCoordinatorRecordByTaskIdsCmd(taskIds));
	}

	/**
	 * Finds the current task of a bill at a node, optionally requiring that the given user is a
	 * participant; returns null when nothing matches.
	 */
	@Override
	public Long findCurTaskByBusinessKeyAndNodeId(String businessKey, String nodeId, Long userId, boolean checkUser) {
		QFilter[] filters = new QFilter[3];
		filters[0] = new QFilter("businessKey", "=", businessKey);
		filters[1] = new QFilter("taskDefinitionKey", "=", nodeId);
		// Loads only id, category and parentTaskId from wf_task with an empty order string, so
		// which row comes first is left to the query.
		List<TaskEntity> entities = commandExecutor.execute(new FindEntityCmd<TaskEntity>(filters, String.format("%s,%s,%s", "id", "category", "parentTaskId"), "", "wf_task"));
		if(entities!=null && entities.size()>0) {
			TaskEntity entity = entities.get(0);
			// The first row's category decides: a Yunzhijia task category forces the user check
			// on, whatever checkUser the caller passed.
			if(BpmnModelUtil.instanceofYunzhijiaTask(entity.getCategory())) {
				checkUser = true;
			}
			if(!checkUser) {
				// Without a user check the first row's id is returned immediately, even if several
				// rows match.
				return  entities.get(0).getId();
			}else if(userId != null && userId>0) {
				for(TaskEntity task  : entities) {
					// While the first row's category is a Yunzhijia type, rows without a parent
					// task id are skipped; for example rows A (no parent) and B (parent A) leave
					// only B to be checked.
					if(BpmnModelUtil.instanceofYunzhijiaTask(entity.getCategory()) && task.getParentTaskId()==null) {
						continue;
					}
					filters = new QFilter[2];
					filters[0] = new QFilter("taskid", "=", task.getId());
					filters[1] = new QFilter("userid", "=", userId);
					// Counts wf_participant rows for this task and user; the first task whose
					// count is above zero is returned, so in the example a participant of B yields
					// B's id.
					Long count = commandExecutor.execute(new CountEntityCmd("wf_participant", filters));
					if(count > 0) {
						return task.getId();
					}
				}
			}
		}
		return null;
	}

	@Override
	public String getWebPageUrlByTaskId(Long taskId, String mobileFormId) {
		// Builds the web page URL for a task using the given mobile form id.
		return commandExecutor.execute(new GetWebPageUrlByTaskIdCmd(taskId, mobileFormId));
	}

	@Override
	public String getUrlByType(Long taskId, Long processInstanceId, String type) {
		// The type decides which URL GetUrlByTypeCmd builds for the task or process instance.
		return commandExecutor.execute(new GetUrlByTypeCmd(taskId, processInstanceId, type));
	}
	@Override
	public String addSignClear(Long taskId, String type) {
		// Clears added signers on a task; addSignClearByAdmin clears them by process instance and
		// activity instead.
		return commandExecutor.execute(new TaskAddSignClearCmd(taskId, type));
	}

	@Override
	public String addSignClearByAdmin(Long procinstId, String activityId) {
		return commandExecutor.execute(new TaskAddSignClearByAdminCmd(procinstId, activityId));
	}

	@Override
	public IPreComputorRecord getPreComputorRecord(Long procinstId) {
		// Same command and constructor as the single-argument precomputationProcess.
		return commandExecutor.execute(new DefaultPrecomputatorCmd(procinstId));
	}

	@Override
	public List<IDynamicResourceItem> getDynProcessContent(Long taskId, String type) {
		// Dynamic process content items for a task, filtered by the type string.
		return commandExecutor.execute(new GetDynProcessContentCmd(taskId, type));
	}

	@Override
	public String addSign(Long taskId, AddSignInfo addSignInfo) {
		// Adds signers to one task; addSignByAdmin uses another TaskAddSignCmd constructor that
		// locates the node by process instance and activity.
		return commandExecutor.execute(new TaskAddSignCmd(taskId, addSignInfo));
	}

	@Override
	public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
		return commandExecutor.execute(new TaskAddSignCmd(procInstId, activityId, addSignInfo));
	}

	@Override
	public String findVariableInstancesByExecutionAndNames(Long taskId, String name) {
		// Despite its name, only a task id and one variable name are passed, and a single String
		// value is returned.
		return commandExecutor.execute(new TaskFindVariable(taskId, name));
	}

	@Override
	public void addJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds,Map<String, String> variables) {
		// Adds joint-audit participants at a node of the bill, with extra string variables;
		// removal below takes no variables.
		commandExecutor.execute(new AddJointAuditParticipantsCmd(businesskey, nodeId, userIds,variables));
	}

	@Override
	public void removeJointAuditParticipants(String businesskey, String nodeId, List<Long> userIds) {
		commandExecutor.execute(new RemoveJointAuditParticipantsCmd(businesskey, nodeId, userIds));
	}
	
	@Override
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity) {
		// Always goes through the executor; the overload with param may instead run inside an
		// existing command context.
		return commandExecutor.execute(new GetWfAssignPersonsCmd(formId, opKey, dataEntity));
	}

	@Override
	public Map<String, Object> getWfAssignPersons(String formId, String opKey, DynamicObject dataEntity, Map<String, Object> param) {
		// When Context already holds a command context, the command executes directly inside it
		// and joins that running work; otherwise it is started through commandExecutor as usual.
		CommandContext ctx = Context.getCommandContext();
		if (ctx == null) {
			return commandExecutor.execute(new GetWfAssignPersonsCmd(formId, opKey, dataEntity, param));
		} else {
			return new GetWfAssignPersonsCmd(formId, opKey, dataEntity, param).execute(ctx);
		}
	}

	@Override
	public Map<String, Object> enterSensitiveFieldCmd(String entityId, DynamicObject[] dataEntities,
			String operationKey, Map<String, Object> wfVar, String category, boolean fromApi) {

		// Same context reuse as getWfAssignPersons: inside a running command the sensitive-field
		// check executes in that context, outside one it gets its own executor call.
		CommandContext ctx = Context.getCommandContext();
		if (ctx == null) {
			return commandExecutor.execute(
					new EnterSensitiveFieldChangeCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi));
		} else {
			return new EnterSensitiveFieldChangeCmd(entityId, dataEntities, operationKey, wfVar, category, fromApi)
					.execute(ctx);
		}
	}

	@Override
	public SensitiveFieldInfo getSensitiveFieldInfo(String entityId, DynamicObject newDataEntity, String operationKey,
			String nodeType, Long taskId) {
		// The command takes operationKey before the data entity, the reverse of this method's
		// parameter order, so keep the swap if either signature changes.
		return commandExecutor.execute(
				new GetSensitiveFieldChangeCmd(entityId, operationKey, newDataEntity, nodeType, taskId));
	}

	@Override
	public Long getToHandelGroupByCount() {
		// Runs GetToHandleGroupCount, a command class taken from the persistence entity package,
		// and returns its Long.
		return commandExecutor.execute(new GetToHandleGroupCount());
	}

	@Override
	public Long addressProcess(String opKey, DynamicObject dataEntity) {
		// Returns the Long produced by AddressProcessCmd for the operation key and bill.
		return commandExecutor.execute(new AddressProcessCmd(opKey, dataEntity));
	}

	@Override
	public String getTaskSuspensionState(Long taskId) {
		// Returns the suspension state of a task as a String.
		return commandExecutor.execute(new GetTaskSuspensionStateCmd(taskId));
	}

	@Override
	public List<HistoricActivityInstanceEntity> calcultorCircle(Long procinstId) {
		// Runs CalculateProcInstCycleCmd for the process instance and returns historic activity
		// instances.
		return commandExecutor.execute(new CalculateProcInstCycleCmd(procinstId));
	}

	@Override
	public ConvertOpParameter buildConvertOpParameter(List<Long> taskIds) {
		// Builds a conversion parameter for a list of tasks; buildDrawOpParameter builds a draw
		// parameter for one task and page.
		return commandExecutor.execute(new GetBillConvertOpParameter(taskIds));
	}

	@Override
	public List<HistoricProcessInstanceEntity> getChildProcessInstancesByProcessInstanceId(Long procInstId) {
		// Child process instances of the given instance, read as historic entities.
		return commandExecutor.execute(new GetChildProcessInstancesCmd(procInstId));
	}

	@Override
	public List<HistoricProcessInstanceEntity> getParentProcessInstanceInfo(String businessKey, String entityNubmer,
			String selectedFields, String orderBys, boolean currentRecord) {
		// selectedFields, orderBys and currentRecord all go to GetParentProcessInstanceInfoCmd
		// unchanged.
		return commandExecutor.execute(
				new GetParentProcessInstanceInfoCmd(businessKey, entityNubmer, selectedFields, orderBys, currentRecord));
	}

	@Override
	public void addCommentWithAttachment(Comment comment, Map<String, Object> attch) {
		// Two-argument AddCommentEntityCmd: the comment plus an attachment map.
		commandExecutor.execute(new AddCommentEntityCmd(comment, attch));
	}

	@Override
	public void taskTransfer(Long taskId, Long transfererId, ILocaleString transferOpinion, Boolean transferSubscribe,
			Long ownerId, Boolean isNeedDealCompositeTask, Map<String, Object> dynInfo) {
		// Same as the first taskTransfer overload, with the dynInfo map added to the command.
		commandExecutor.execute(new TaskTransferCmd(taskId, transfererId, transferOpinion, transferSubscribe, ownerId,
				isNeedDealCompositeTask, dynInfo));
	}

	@Override
	public String taskCoordinateRequest(Long taskId, Boolean isTaskCoodinate, List<Long> userIds,
			ILocaleString coordinateMsg, Long ownerId, Boolean isPublic, Map<String, Object> dynInfo) {
		// dynInfo variant of taskCoordinateRequest; the other arguments are in the same order.
		return commandExecutor.execute(new TaskCoordinateRequestCmd(taskId, isTaskCoodinate, userIds, coordinateMsg,
				ownerId, isPublic, dynInfo));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch) {
		// Reply with an attachment map instead of attachment entities; the next overload adds a
		// signature.
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, attch));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch,
			String signature) {
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, attch, signature));
	}

	@Override
	public ILocaleString getProcessSubjectByBusinessKey(String businessKey) {
		// Returns the process subject for a bill as a localized string.
		return commandExecutor.execute(new GetProcessSubjectByBusinessKeyCmd(businessKey));
	}

	@Override
	public List<OperationLogEntity> getOperationLogs(Long processInstanceId, String type) {
		// Operation logs of a process instance filtered by a type string.
		return commandExecutor.execute(new GetOperationLogsCmd(processInstanceId, type));
	}

	@Override
	public List<OperationLogEntity> getOperationLogByTaskId(Long taskId) {
		// Delegates with a null process instance id and null selected fields, so the lookup is by
		// task id alone.
		return getOperationLogsByTaskIdOrProcessInstanceId(taskId, null, null);
	}

	@Override
	public String contentParser(String subjectDef, DynamicObject dynObj, VariableScope scope, boolean userFormat) {
		// Parses a subject definition against a bill and a variable scope; userFormat is passed to
		// the parser command.
		return commandExecutor.execute(new GetContentParserCmd(subjectDef, dynObj, scope, userFormat));
	}

	@Override
	public List<OperationLogEntity> getOperationLogsByTaskIdOrProcessInstanceId(Long taskId, Long processInstanceId,
			String selectedFields) {
		// Either id may be null, as getOperationLogByTaskId shows by passing only a task id.
		return commandExecutor
				.execute(new GetOperationLogsByTaskIdOrProcessInstanceIdCmd(taskId, processInstanceId, selectedFields));
	}

	@Override
	public DynamicObjectCollection getDelegateTaskData(int start, int limit, String filterSql, List<Object> params,
			String orderBy) {
		// Paged delegate-task listing; the overload below adds includeAllDelegateData, and the
		// count methods take the same filter and params.
		return commandExecutor.execute(new GetDelegateTaskDataCmd(start, limit, filterSql, params, orderBy));
	}

	@Override
	public List<TaskHandleLogEntity> getDelegateTransferRecordsData(Long taskId, Long userId, boolean coordinate) {
		return commandExecutor.execute(new GetDelegateTransferRecordsData(taskId, userId, coordinate));
	}

	@Override
	public DynamicObjectCollection getDelegateTaskData(int start, int limit, String filterSql, List<Object> params,
			String orderBy, boolean includeAllDelegateData) {
		return commandExecutor
				.execute(new GetDelegateTaskDataCmd(start, limit, filterSql, params, orderBy, includeAllDelegateData));
	}

	@Override
	public long getDelegateTaskDataCount(String filterSql, List<Object> params) {
		// Count partner of the delegate-task listing, without and with the includeAllDelegateData
		// flag.
		return commandExecutor.execute(new GetDelegateTaskDataCountCmd(filterSql, params));
	}

	@Override
	public long getDelegateTaskDataCount(String filterSql, List<Object> params, boolean includeAllDelegateData) {
		return commandExecutor
				.execute(new GetDelegateTaskDataCountCmd(filterSql, params, includeAllDelegateData));
	}

	@Override
	public void abandonBizFlowByBusinessKey(String executionId) {
		// The String argument is passed straight to AbandonBizFlowByBusinessKeyCmd.
		commandExecutor.execute(new AbandonBizFlowByBusinessKeyCmd(executionId));
	}

	@Override
	public Long getLatestHiTaskIdByBusinessKeyAndUserId(String businessKey, Long userId) {
		// Historic counterpart of getTaskIdByBusinessKeyAndUserId.
		return commandExecutor.execute(new GetLatestHiTaskIdByBusinessKeyAndUserIdCmd(businessKey, userId));
	}

	@Override
	public Map<String, Object> getNextPreComputorRecordItem(Long procInstId, Long procdefId,
			DynamicObject dynamicObject, String currentNodeId) {
		// Next precomputed record from the current node, computed from the instance, definition
		// and bill object.
		return commandExecutor.execute(new GetNextPreComputorRecordCmd(procInstId, procdefId, dynamicObject, currentNodeId));
	}

	@Override
	public Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId,
			DynamicObject dynamicObject, String currentNodeId) {
		// Record after the current node; the overload below adds a decision option.
		return commandExecutor.execute(new GetAfterPreComputorRecordCmd(procInstId, procdefId, dynamicObject, currentNodeId));
	}

	@Override
	public Map<String, Object> getAfterPreComputorRecordItem(Long procInstId, Long procdefId,
			DynamicObject dynamicObject, String currentNodeId, DecisionOption decisionOption) {
		// Adds the chosen decision option so the after-node record follows that decision.
		return commandExecutor.execute(new GetAfterPreComputorRecordCmd(procInstId, procdefId, dynamicObject, currentNodeId, decisionOption));
	}

	@Override
	public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
		// Decision options offered on a task.
		return commandExecutor.execute(new GetApprovalDecisionOptionsCmd(taskId));
	}

	@Override
	public ParticipantScope getNodeParticipant(String schemeId, String businessKey, String currentNodeId,
			Long processDefinitionId, Long processInstanceId, Long taskId, DynamicObject dynamicObject) {
		// Resolves the participants of a node from scheme, bill, definition, instance, task and
		// bill object in one command.
		return commandExecutor.execute(new GetNodeParticipantCmd(schemeId, businessKey, currentNodeId, processDefinitionId, processInstanceId,
				taskId, dynamicObject));
	}

	@Override
	public List<WFRejectNodesModel> getRejectNode(Long taskId, String decisionOptionNumber) {
		// Nodes a task may reject to under the given decision option number.
		return commandExecutor.execute(new GetRejectNodeCmd(taskId, decisionOptionNumber));
	}

	@Override
	public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
		// Approval records for a bill including coordination records.
		return commandExecutor.execute(new ApprovalRecordInclCoordinateCmd(businessKey));
	}

	@Override
	public List<IdentityLinkEntity> getIdentityLinkEntitiesByTaskIdUserIdType(Long taskId, Long userId, String type,
			String selectFields) {
		return commandExecutor
				.execute(new GetIdentityLinkEntitiesByTaskIdUserIdTypeCmd(taskId, userId, type, selectFields));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
			Map<String, Object> attch) {
		// Coordination reply with rich text and an attachment map; the overload below also adds a
		// signature.
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, richTextMessage, attch));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, Map<String, Object> attch,
			Long userId) {
		// Coordination reply acting for an explicit user id.
		commandExecutor.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, attch, userId));
	}

	@Override
	public void taskCoordinateReply(Long taskId, ILocaleString taskCoordinateOpinion, String richTextMessage,
			Map<String, Object> attch, String signature) {
		commandExecutor
				.execute(new TaskCoordinateReplyCmd(taskId, taskCoordinateOpinion, richTextMessage, attch, signature));
	}

	@Override
	public List<Long> getAutoCoorinateUsers(Long taskId) {
		// Users set up for automatic coordination on a task.
		return commandExecutor.execute(new GetAutoCoorinateUsersBytaskIdCmd(taskId));
	}

	@Override
	public Map<String, Object> getPageVariables(Long taskId) {
		// Page variables stored for a task.
		return commandExecutor.execute(new GetPageVariablesByTaskIdCmd(taskId));
	}

	@Override
	public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
		// Fields the auditor may modify, filtered by type.
		return commandExecutor.execute(new GetAuditAllowModifiedFieldsCmd(taskId, type));
	}

	@Override
	public BillPageAttributeConfig getBillPageAttributeConfig(Long taskId, String type) {
		// Bill page attribute configuration for the task and type.
		return commandExecutor.execute(new GetBillPageAttributeConfigCmd(taskId, type));
	}

	@Override
	public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
		// Next usable users and their scope for a task under an audit number, nested by String
		// keys.
		return commandExecutor.execute(new GetNextUseableUserAndScopeCmd(taskId, auditNumber));
	}

	@Override
	public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
		// Assigns next participants given as user id strings grouped under String keys.
		commandExecutor.execute(new AssignNextParticipantCmd(taskId, dynParticipants));
	}

	@Override
	public List<ExeConversionEntity> getExeConversionRecords(Long procInstId, String cellId) {
		// Conversion records for an activity cell of a process instance.
		return commandExecutor.execute(new GetBpmnExectionLogCmd(procInstId, cellId));
	}

	@Override
	public void closeTasks(List<Long> taskIds) {
		// Closes all listed tasks in one command.
		commandExecutor.execute(new CloseTasksCmd(taskIds));
		
	}

	@Override
	public List<ExecutionEntity> getBillExecutionInBizFlow(Long processInstanceId) {
		// Bill executions of a process instance in a business flow.
		return commandExecutor.execute(new GetBillExecutionInBizFlowCmd(processInstanceId));
	}

	@Override
	public Map<Long, ILocaleString> getNameFormatByTaskIdAndUserId(Long taskId, List<Long> userIds) {
		// Name formats for several users on one task, keyed by user id.
		return commandExecutor.execute(new GetNameFormatByTaskIdAndUserIdCmd(taskId, userIds));
	}

	@Override
	public Boolean existTaskCenterRuleEntity(QFilter[] filtes) {
		// Asks whether any task-center rule matches the filters.
		return commandExecutor.execute(new ExistTaskCenterRuleEntityCmd(filtes));
	}

	@Override
	public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
		// Creates a custom task from TaskEntityInfo and returns the command's result map.
		return commandExecutor.execute(new CreateCustomTaskCmd(taskEntityInfo));
	}

	@Override
	public String batchCompleteCustomTask(List<Long> taskIds, Long userId, ILocaleString opinion, boolean verify,
			Map<String, Object> variables) {
		// Completes custom tasks in batch; verify is passed to the command together with the
		// opinion and variables.
		return commandExecutor.execute(new BatchComplateCustomTasksCmd(taskIds, userId, opinion, verify, variables));
	}

	@Override
	public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
		// Deletes the listed tasks and returns the command's result map.
		return commandExecutor.execute(new BatchDeleteTasksCmd(taskIds));

	}

	@Override
	public Map<String, Object> getTargetEntityInfoByTaskId(Long taskId) {
		// Target entity information for a task, read by GetTargetEntityNumberByTasdkIdCmd.
		return commandExecutor.execute(new GetTargetEntityNumberByTasdkIdCmd(taskId));
	}

	@Override
	public ConvertOpParameter buildDrawOpParameter(Long taskId, String pageId) {
		return commandExecutor.execute(new GetBillDrawOpParameter(taskId, pageId));
	}

	@Override
	public BillSubjectModelEntity findBillSubjectByEntityNumber(String entityNumber) {
		// Bill subject model for an entity number.
		return commandExecutor.execute(new FindBillSubjectByEntityNumberCmd(entityNumber));
	}

	@Override
	public void rejectToInnerNode(Long taskId, Long userId, String decOptionNumber, String auditMessage,
			List<String> innerNodeIds, boolean skipPath, Map<String, Object> variables) {
		// Rejects a task to inner nodes; skipPath, the decision option number and the audit
		// message all go to the command.
		commandExecutor.execute(new TaskRejectToInnerNodeCmd(taskId, userId, decOptionNumber, auditMessage,
				innerNodeIds, skipPath, variables));
	}

	@Override
	public List<Map<String, Object>> getRejectInnerNodes(Long procinstId, String activityId) {
		// Inner nodes a rejection can target for an activity of the instance.
		return commandExecutor.execute(new TaskGetRejectInnerNodesCmd(procinstId, activityId));
	}

	@Override
	public List<HistoricTaskInstanceEntity> getHistoricTasks(List<Long> taskIds) {
		// Historic tasks for a list of task ids; the next method returns their historic
		// participants.
		return commandExecutor.execute(new GetHistoricTasksCmd(taskIds));
	}

	@Override
	public List<HistoricIdentityLinkEntity> getParticipantInfoByTaskIds(List<Long> taskIds) {
		return commandExecutor.execute(new GetParticipantInfoByTaskIdsCmd(taskIds));
	}

	@Override
	public List<CommentEntity> getTaskCommentsBetweenTime(Date startTime, Date endTime, String orderby, int limitSize,
			Boolean isCreateDateNull) {
		// Comments in a time window, ordered by orderby and bounded by limitSize; isCreateDateNull
		// is passed to the command as a boxed Boolean.
		return commandExecutor
				.execute(new GetTaskCommentsByTimeAndCreateDateCmd(startTime, endTime, orderby, limitSize, isCreateDateNull));
	}

	@Override
	public List<CommentEntity> getCoordinateComments(Date startTime, Date endTime, String orderby, int limitSize,
			boolean hasBillno) {
		// Coordination comments in a time window; hasBillno is passed to the command.
		return commandExecutor.execute(new GetCoordinateCommentsCmd(startTime, endTime, orderby, limitSize, hasBillno));
	}

	@Override
	public List<CommentEntity> getTaskCommentsByDisplay(Date startTime, Date endTime, String orderBy, int limitSize,
			boolean isDisplay) {
		// Comments in a time window filtered by isDisplay.
		return commandExecutor
				.execute(new GetTaskCommentsByDisplayCmd(startTime, endTime, orderBy, limitSize, isDisplay));
	}

	@Override
	public void updateHicommentsData(List<CommentEntity> hiComments, int limitSize) {
		// Writes back historic comments with limitSize passed as the batch bound.
		commandExecutor.execute(new UpdateHicommentsData(hiComments, limitSize));
	}

	@Override
	public void repairTaskBusinessField(String entityNumbers) {
		// The entity numbers arrive as one String.
		commandExecutor.execute(new RepairTaskBusinessFieldCmd(entityNumbers));

	}

	@Override
	public List<TaskInfo> getTasksByIdsBatchCmd(List<Long> taskIds, String type) {
		// Loads TaskInfo objects for ids in one batch, filtered by type.
		return commandExecutor.execute(new GetTasksByIdsBatchCmd(taskIds, type));
	}

	@Override
	public Boolean isAllTasksAllowTransfer(List<Long> taskIds, List<TaskInfo> tasks) {
		// Overload that hands pre-loaded TaskInfo objects to the transfer check.
		return commandExecutor.execute(new AllTasksAllowTransferCmd(taskIds, tasks));
	}

	@Override
	public Boolean isAllTasksAllowCirculate(List<Long> taskIds, List<TaskInfo> tasks) {
		// Same for the circulation check.
		return commandExecutor.execute(new AllTasksAllowCirculateCmd(taskIds, tasks));
	}

	@Override
	public List<Map<String, Object>> getNextMandatoryNodes(Long taskId) {
		// Mandatory next nodes for a task.
		return commandExecutor.execute(new GetNextMandatoryNodesCmd(taskId));
	}

	@Override
	public Map<String, List<ApprovalAttachmentInfo>> getProcessAttachmentsInfo(String entityNumber,
			String businessKey) {
		// Attachment information of a bill, grouped under String keys.
		return commandExecutor.execute(new GetProcessAttachmentsInfoCmd(entityNumber, businessKey));
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowTasksDataForApi(int start, int limit, String uid, String fiterSql,
			String showType, List<Object> params, String orderBy) {
		// Identical call to getTasksDataForApi with the same arguments; nothing in this method
		// selects a no-code command.
		return commandExecutor
				.execute(new GetTasksForApiCmd(start, limit, uid, fiterSql, showType, params, orderBy));
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowApprovalRecordsFromDetailLog(String businessKey, String entityNumber) {
		// Approval records of a no-code-flow bill read from the detail log.
		return commandExecutor.execute(new NoCodeFlowApprovalRecords(businessKey, entityNumber));
	}

	@Override
	public DynamicObjectCollection getNoCodeFlowProcessInstanceInfoByProcessCode(int start, int limit,
			String processCode) {
		// Paged instance information for a process code; the count method below takes the same
		// code.
		return commandExecutor.execute(new NoCodeFlowGetProcessInstanceInfo(start, limit, processCode));
	}

	@Override
	public long getNoCodeFlowProcessInstanceCountByProcessCode(String processCode) {
		return commandExecutor.execute(new NoCodeFlowGetProcessInstanceCount(processCode));
	}

	@Override
	public Map<String, Integer> getNoCodeFlowTaskCount(String userId) {
		try {
			// An engine-not-configured KDException yields an empty immutable map; other exceptions
			// propagate.
			return commandExecutor.execute(new NoCodeTaskCountByTypeCmd(userId));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyMap();
			}
			throw e;
		}
	}

	@Override
	public void withdrawByProcessInstanceId(Long processInstanceId) {
		// Always runs UpgradeWithdrawTaskCmd with the instance id and a null second argument,
		// whatever the userOldWithdraw switch says.
		commandExecutor.execute(new UpgradeWithdrawTaskCmd(processInstanceId, null));

	}

	@Override
	public void setNoCodeFlowBillSubject(String entityNumber, ILocaleString billSubjectName,
			ILocaleString billSubjectMobName) {
		// Stores PC and mobile subject names for a no-code-flow entity.
		commandExecutor.execute(
				new NoCodeFlowSaveBillSubjectModelCmd(entityNumber, billSubjectName, billSubjectMobName));
	}

	@Override
	public Map<String, List<String>> canWithdrawByProcessInstanceId(Long processInstanceId) {
		return commandExecutor.execute(new CanWithdrawTaskByProcessInstanceIdCmd(processInstanceId));
	}

	@Override
	public Long getTaskIdByProcessInstanceIdAndActivityIdAndUserId(Long processInstanceId, String activityId,
			Long userId) {
		// Task id of a user at an activity of a process instance.
		return commandExecutor.execute(
				new GetTaskIdByProcessInstanceIdAndActivityIdAndUserId(processInstanceId, activityId, userId));
	}

	@Override
	public Map<String, Object> suspendTaskById(List<Long> taskIds, Long userId, ILocaleString suspendReason,
			boolean isSuspendTask) {
		// isSuspendTask is passed with the task ids, user and reason, and the command's result map
		// is returned.
		return commandExecutor.execute(new SuspendTaskCmd(taskIds, userId, suspendReason, isSuspendTask));
	}

	@Override
	public boolean getTaskExistStatus(Long taskId) {
		// Runs as an inline lambda command, so both lookups happen inside a command context
		// supplied by the executor.
		return commandExecutor.execute(commandContext -> {
			if (taskId == null) {
				// A null id answers false without touching either entity manager.
				return false;
			}
			// 待办
			boolean exist = commandContext.getTaskEntityManager().exist(taskId);
			// The running-task check comes first, and a hit skips the historic lookup; otherwise
			// the historic table decides the answer.
			if (exist) {
				return true;
			}
			// 已办
			return commandContext.getHistoricTaskInstanceEntityManager().exist(taskId);
		});
	}

	@Override
	public List<WFFlowNode> getRejectedPreNode(Long taskId) {
		// Earlier nodes a rejected task came from.
		return commandExecutor.execute(new GetRejectedPreNodeCmd(taskId));
	}

	@Override
	public List<AuditPointResult> getAuditPointResultsByTaskId(Long taskId) {
		try {
			// An engine-not-configured KDException yields an empty immutable list.
			return commandExecutor.execute(new GetAuditPointResultsByTaskCmd(taskId));
		} catch (KDException e) {
			if (WFErrorCode.workflowEngineNotConfiguration().equals(e.getErrorCode())) {
				return Collections.emptyList();
			}
			throw e;
		}
	}

	@Override
	public Map<String, Object> getMessageCenterDatas(String queryType,
			MessageCenterParams messageCenterParams) {
		// Picks the single-table query when the type's migration flag is set or the type is
		// toApply or applyed; for example "handled" with isUpdateHiTaskToHiCommentComplete false,
		// or any unlisted type, goes to the multiple-table query.
		if ((("toHandle".equals(queryType) || "delegateToHandle".equals(queryType)) 
				&& WfConfigurationUtil.isUpdateTaskToParticipantComplete())
				|| (("transferToHandle".equals(queryType) || "transferHandled".equals(queryType))
				&& WfConfigurationUtil.isUpdateTaskHandleLogComplete())
				|| (("handled".equals(queryType) || "delegateHandled".equals(queryType))
				&& WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())
				|| "toApply".equals(queryType)
				|| "applyed".equals(queryType)) {
			// The result is cast unchecked to a map; the single-table list command takes queryType
			// before the parameters.
			return (Map<String, Object>)commandExecutor.execute(new GetProcessDataListBySingleTableCmd(queryType, messageCenterParams));
		} else {
			// The multiple-table list command also takes queryType first, unlike the count
			// commands below.
			return (Map<String, Object>)commandExecutor
					.execute(new GetProcessDataListByMultipleTablesCmd(queryType, messageCenterParams));
		}		
	}

	@Override
	public Long getMessageCenterDataCount(String queryType,
			MessageCenterParams messageCenterParams) {
		// This condition copies the one in getMessageCenterDatas, so a listing and its total for
		// one query type use the same table strategy; change both together.
		if ((("toHandle".equals(queryType) || "delegateToHandle".equals(queryType)) 
				&& WfConfigurationUtil.isUpdateTaskToParticipantComplete())
				|| (("transferToHandle".equals(queryType) || "transferHandled".equals(queryType))
				&& WfConfigurationUtil.isUpdateTaskHandleLogComplete())
				|| (("handled".equals(queryType) || "delegateHandled".equals(queryType))
				&& WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete())
				|| "toApply".equals(queryType)
				|| "applyed".equals(queryType)) {
			// The count commands take the parameters before queryType, the reverse of the list
			// commands; the Long cast does not unbox, so null passes through.
			return (Long)commandExecutor.execute(new GetProcessDataCountBySingleTableCmd(messageCenterParams, queryType));
		} else {
			return (Long)commandExecutor
					.execute(new GetProcessDataCountByMultipleTablesCmd(messageCenterParams, queryType));
		}		
	}

	@Override
	public List<IdentityLinkEntity> getTaskIdentityLinkEntityBetweenTime(Date startTime, Date endTime, String orderby,
			int limitSize) {
		// Identity links in a time window, paired with updateIdentityLinkEntityData to process
		// them in batches of limitSize.
		return commandExecutor.execute(new GetTaskIdentityLinkEntityBetweenTimeCmd(startTime, endTime, orderby, limitSize));
	}

	@Override
	public void updateIdentityLinkEntityData(List<IdentityLinkEntity> identityLinkEntities, int limitSize,
			Map<String, String> participantBusinessketField, Map<Long, List<Object>> extendBusinessValue) {
		// The two maps supply business field mappings and extended values, both passed unchanged
		// with the batch size.
		commandExecutor.execute(new BatchUpdateIdentityLinkDataCmd(identityLinkEntities, limitSize, participantBusinessketField,
				extendBusinessValue));		
	}

	@Override
	public List<TaskHandleLogEntity> getTaskHandleLogBetweenTime(Date startTime, Date endTime, String orderby,
			int limitSize) {
		// Handle logs in a time window, paired with updateTaskHandleLogEntityData.
		return commandExecutor.execute(new GetTaskHandleLogBetweentTimeCmd(startTime, endTime, orderby, limitSize));
	}

	@Override
	public void updateTaskHandleLogEntityData(List<TaskHandleLogEntity> taskHandleLogEntities, int limitSize) {
		// Writes back handle logs with limitSize passed as the batch bound.
		commandExecutor.execute(new BatchUpdateTaskHandleLogDataCmd(taskHandleLogEntities, limitSize));
	}
	
	@Override
	public List<Map<String, Object>> getProcessAssistantData(ProcessDataEntityQueryParams processDataEntityQueryParams){
		// The command result is cast unchecked to a list of maps.
		return (List<Map<String, Object>>)commandExecutor.execute(new GetProcessAssistantDataListCmd(processDataEntityQueryParams));
	}
	
	@Override
	public List<HistoricIdentityLinkEntity> findParticipantsByProcInstIds(List<Long> procInstIds, final String userid) {
		// Inline lambda command: the historic identity link manager is queried by the instance ids
		// with the literal "userId" as its second argument.
		return this.commandExecutor.execute(commandContext -> commandContext
				.getHistoricIdentityLinkEntityManager().findByProcInstIds(procInstIds, "userId"));
	}

	@Override
	public List<OperationLogEntity> findCirculationOperationLog(final Long taskId, final String selectFeilds) {
		// The operation-log finders below are inline lambdas over the operation log entity
		// manager; each only forwards its arguments to one manager method.
		return this.commandExecutor.execute(commandContext -> commandContext.getOperationLogEntityManager()
				.findCirculationOperationLog(taskId, selectFeilds));
	}

	@Override
	public List<OperationLogEntity> findOperationLogByBusinessKeyAndType(final String selectProperties,
			final String businessKey, final Long userId, final String type) {
		return this.commandExecutor
				.execute(commandContext -> commandContext.getOperationLogEntityManager()
						.findOperationLogByBusinessKeyAndType(selectProperties, businessKey, userId, type));
	}

	@Override
	public List<OperationLogEntity> findOperationLogByProcInstId(final Long procInstId, final String selectFeilds,
			final String orderBy) {
		return this.commandExecutor.execute(commandContext -> commandContext.getOperationLogEntityManager()
				.findOperationLogByProcInstId(procInstId, selectFeilds, orderBy));
	}

	@Override
	public List<OperationLogEntity> findOperationLogByBusinessKey(final String businessKey, final String selectFeilds,
			final String orderBy) {
		return this.commandExecutor.execute(commandContext -> commandContext.getOperationLogEntityManager()
				.findOperationLogByBusinessKey(businessKey, selectFeilds, orderBy));
	}
	
	@Override
	public List<Map<String, Object>> getAddressAndPreCompute(String operation, String entityNumber,
			String businessKey) {
		// Third GetPrecomputatorWithHistoryCmd constructor, driven by operation, entity number and
		// business key.
		return commandExecutor.execute(new GetPrecomputatorWithHistoryCmd(operation, entityNumber, businessKey));

	}
	
	@Override
	public Map<String, Object> getParameterForYzjChatCmd(Long processInstanceId) {
		// Chat parameters for a process instance.
		return commandExecutor.execute(new GetParameterForYzjChatCmd(processInstanceId));
	}
	
	@Override
	public void addOneYunzhijiaCompletedChildTask(AddYunzhijiaTaskParam param) {
		// Adds one completed Yunzhijia child task described by the parameter object.
		commandExecutor.execute(new AddOneYunzhijiaCompletedChildTaskCmd(param));
	}

	@Override
	public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds) {
		// Adds relation persons to a process instance.
		commandExecutor.execute(new AddProcessRelationPersonCmd(processInstanceId, assigneeIds));
	}

}
