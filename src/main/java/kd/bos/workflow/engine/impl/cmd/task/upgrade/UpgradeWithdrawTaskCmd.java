package kd.bos.workflow.engine.impl.cmd.task.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.api.constants.ProcessType;
import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BoundaryEvent;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.CancelEventDefinition;
import kd.bos.workflow.bpmn.model.CompensateEventDefinition;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.TableNameConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEventDispatcher;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.listener.MessageChannelProcessListener;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.cmd.GetNotWithdrawProcInstIdByBusKeyCmd;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.cmd.management.BillWithdrawJumpToUserNodeCmd;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.cmd.task.WithdrawTaskCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.AuditPointInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.TimerJobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.HiUserActInstEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PathJson;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicObjectJsonSerializer;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.ctx.MessageContext;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.auditpoint.AuditPointCheckResult;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs inside the engine's command context, and execute returns null on every path. The fields
 * below hold per-call state that execute does not reset, so reusing an instance carries over the
 * ids, lists and log text of the previous run.
 */
public class UpgradeWithdrawTaskCmd  implements Command<Void> {

    protected static Log logger = 
    	LogFactory.getLog(UpgradeWithdrawTaskCmd.class);
    /**
     * Entry key for withdrawing by execution. deleteProcess also reads it to decide whether to
     * look up hitaskId, and withdrawSubProcess checks it for null to choose which key the nested
     * command receives.
     */
    private Long executionId;
    
    /**
     * Historic task being withdrawn. It can start as null and be filled in by deleteProcess
     * through getHitaskId when a strong-control start record is stepped back. execute passes it to
     * the composed-task and delegate recovery at its end.
     */
    private Long hitaskId;
    
    /**
     * Business key of the bill. deleteProcess overwrites it with the key found on the
     * HiUserActInst record it processes, and the cache cleanup at the end of deleteProcess uses
     * that value.
     */
    private String businesskey;

    /**
     * Set only by the business-key constructor and null otherwise. It is passed to the withdraw
     * execution listeners, and it is stored as the EXCEPTIONEVENT variable when the process is
     * abandoned.
     */
    protected String operationName;
    
    /**
     * Operating user. execute falls back to the current request user when this is empty, and the
     * value is written into the event payload.
     */
    private Long userId;
    
    /**
     * Backups of the id, lastNodeActinstId, lastUserNodeActId and pathjson of HiUserActInst
     * records that deleteProcess rewrites under strong control. withdrawByHitaskId writes these
     * values back onto the records as its very last step.
     */
    private List<Map<String, Object>> restoredMapList = new ArrayList<>();
    
    /**
     * HiUserActInst records that deleteProcess stepped back by one node under strong control. When
     * the list is not empty, withdrawByHitaskId uses them as the follow-up records instead of
     * querying by lastNodeActInstId, and deleteProcess uses it to decide when to return false.
     */
    private List<HiUserActInstEntity> strongControlHiUserActInstEntityList = new ArrayList<>();
    
    private HistoricActivityInstanceEntityManager hisActivityManager;
    
    private HiUserActInstEntityManager hiUserMgr;
    
    private ExecutionEntityManager executionMgr;
    
    /**
     * Root execution of the process instance. It is loaded in withdrawByHitaskId, or lazily on the
     * abandon, listener and detail-log paths, and the ForkJoinUtils calls read join counters and
     * cycles from it.
     */
    private ExecutionEntity proInst;
    
    private Long proInstId;
    
    /**
     * BPMN model of the instance, resolved in withdrawByHitaskId or lazily elsewhere. It supplies
     * the flow element lookups, fork/join models and boundary nodes used throughout the rollback.
     */
    private kd.bos.workflow.bpmn.model.Process process;

    /**
     * Text built up during the run (task name, bill number, current and intermediate node names).
     * It is written to the business log through WfUtils.addLog.
     */
    private StringBuilder operationLog = new StringBuilder();
    
    /**
     * True only when the instance is created by withdrawSubProcess for a child instance. It
     * switches the withdraw-during-approval lookup to the parent's definition, skips the
     * sub-process validation, and makes deleteProcess return before the cache cleanup.
     */
    private boolean calledByParentProcess;
    
    private static final String UPGRADEWITHDRAWTASKCMD_7 = "UpgradeWithdrawTaskCmd_7";
    
    private static final String STARTSIGNAL = "StartSignal";

    /**
     * Payload for the task-withdraw event, serialised to JSON for EventTriggerCmd when the BEC
     * event dispatcher is enabled. Each entry path adds its own keys, such as withdrawType, busKey
     * and userId.
     */
    private Map<String,Object> eventMap = new HashMap<String,Object>();

    /**
     * Withdraw by execution, by historic task or by both. userId stays null here and is resolved
     * from the request in execute.
     */
    public UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId) {
        this.executionId = executionId;
        this.hitaskId = hitaskId;
    }

    /**
     * Same as above, but with an explicit operating user that execute keeps instead of the request
     * user.
     */
    public UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId, Long userId) {
        this.userId = userId;
        this.executionId = executionId;
        this.hitaskId = hitaskId;
    }

    /**
     * Withdraw by business key. The process instance and the task are resolved from the key inside
     * execute and deleteProcess; hitaskId starts as null.
     */
    public UpgradeWithdrawTaskCmd(String businessKey, String operationName) {
        this.businesskey = businessKey;
        this.operationName = operationName;
    }
    
    /**
     * Used only by withdrawSubProcess, so that a nested withdrawal of a child instance can skip
     * the checks and cleanup that belong to the parent.
     */
    private UpgradeWithdrawTaskCmd(Long executionId, Long hitaskId, boolean calledByParent) {
    	this.executionId = executionId;
    	this.hitaskId = hitaskId;
    	this.calledByParentProcess = calledByParent;
    }

    @Override
    public Void execute(CommandContext commandContext) {
    	
        // The managers are cached in fields first because every helper below reads these fields
        // rather than the context.
        hisActivityManager = commandContext.getHistoricActivityInstanceEntityManager();
        hiUserMgr = commandContext.getHiUserActInstEntityManager();
        executionMgr = commandContext.getExecutionEntityManager();

        // With no explicit user, the current request user is recorded in the event payload.
        if (WfUtils.isEmpty(userId)) {
            userId = RequestContext.get().getCurrUserId();
        }

        if (WfUtils.isNotEmpty(businesskey)) {
        	List<HistoricProcessInstanceEntity> hiProcisnts = commandContext.getHistoricProcessInstanceEntityManager().findNotEndProcessesByBusinesskey(businesskey);
            // isBizFlow starts as true, so an empty list of unfinished instances also ends here
            // with nothing done. The loop stops at the first instance whose type is not BizFlow.
            // Example: one BizFlow instance and one normal instance leave isBizFlow false, and the
            // withdrawal proceeds.
            boolean isBizFlow = true;
            for (HistoricProcessInstanceEntity hpi : hiProcisnts) {
                isBizFlow = hpi.getProcessType().equals(ProcessType.BizFlow.name());
                if (!isBizFlow) {
                    break;
                }
            }

            if (isBizFlow) {
                logger.debug("all procinst is bizFlow, can withdraw.");
                return null;
            }
            
            // Approval-path records for the business key. With none, the withdrawal is handled
            // outside this command's rollback logic.
            QFilter jrF  = new QFilter("businesskey", "=", businesskey);
            List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] {jrF});

	       	if (allHiUsers == null || allHiUsers.isEmpty()) {
	       		// A pending address-process-event job is removed first. WithdrawTaskCmd runs only
	       		// when no such job exists.
	       		if (widthdrawAddressProcess(commandContext)) {
	       			return null;
	       		}
	       		Context.getProcessEngineConfiguration()
                .getCommandExecutor().execute(new WithdrawTaskCmd(businesskey, operationName));
	       		return null;
	       	}
	       	
            // hiProcisnts is not empty here, because an empty list returned above, so get(0) is
            // the first unfinished instance.
            eventMap.put("billNo", hiProcisnts.get(0).getBillNo());
            eventMap.put("entityNum",hiProcisnts.get(0).getEntitynumber());
            eventMap.put("withdrawType", "withdrawByBusinessId");
            eventMap.put("busKey", businesskey);
            eventMap.put("userId", userId);
            
            // With businesskey set, validateTaskCanwithdraw takes its business-key branch, which
            // returns true or throws. This block therefore runs whenever validation passes.
            if (validateTaskCanwithdraw(null, commandContext)) {
		        // deleteProcess resolves proInstId from the key and returns true when the whole
		        // instance was deleted or abandoned. On false a per-task rollback is needed, which
		        // requires a hitaskId; deleteProcess may have filled it in itself.
		        if (!deleteProcess(commandContext,businesskey)) {
		        	if (WfUtils.isNotEmpty(this.hitaskId)) {
		        		if (withdrawByHitaskId(commandContext)) {
		        			return null;
		        		}
		        	} else {
		        		// No task to roll back and the whole-process path did not apply, so the
		        		// follow-up task must already have been processed.
		        		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("后续任务已处理，不能撤回。", "UpgradeWithdrawTaskCmd_3", "bos-wf-engine"));
		        	}
		        } else {
		        	// On this path the withdraw event is fired only for the whole-process case.
		        	// The per-task path fires its own event inside withdrawByHitaskId.
		        	if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
						EventTriggerCmd eventTriggerCmd =
						new EventTriggerCmd(
                                TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(),
                                SerializationUtils.toJsonString(eventMap));
						eventTriggerCmd.execute(commandContext);
		            }
		        }

	        }
        } else if (WfUtils.isNotEmpty(executionId)) {
        	// Execution path: the execution must exist, and its instance must be an unfinished
        	// process that is not a BizFlow.
        	ExecutionEntity execution = executionMgr.findById(executionId);

            if (null == execution) {
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("未找到相应流程。", "UpgradeWithdrawTaskCmd_1", "bos-wf-engine"));
            }

            proInstId = execution.getProcessInstanceId();
            // Casting a null result is harmless in Java. The null check follows, and entity is
            // read only later for the event payload.
            HistoricProcessInstance h = commandContext.getHistoricProcessInstanceEntityManager().findById(proInstId);
            HistoricProcessInstanceEntity entity = (HistoricProcessInstanceEntity) h;
            if (h == null) {
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("未找到相应流程。", "UpgradeWithdrawTaskCmd_1", "bos-wf-engine"));
            }

            String workFlowType = ViewFlowchartUtil.getWorkFlowType(proInstId);
            // The flow type is read from the instance id, so BizFlow instances are refused before
            // any records are touched.
            if (ProcessType.BizFlow.name().equals(workFlowType)) {
                throw new KDException(WFErrorCode.canNotWithdraw(),
                ResManager.loadKDString("业务流不支持撤回。", "UpgradeWithdrawTaskCmd_128", "bos-wf-engine"));
            }

            // A historic instance with an end time has already finished and cannot be withdrawn.
            if (h.getEndTime() != null) {
                throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
            }
            
            QFilter jrF  = new QFilter("proInstId", "=", proInstId);
            List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] {jrF});
	       	// The instance has no HiUserActInst records, so the work is handed to WithdrawTaskCmd
	       	// with the task and execution ids.
	       	if (allHiUsers == null || allHiUsers.isEmpty()) {
	       		Context.getProcessEngineConfiguration()
                .getCommandExecutor().execute(new WithdrawTaskCmd(hitaskId, executionId));
                return null;
	       	}
	       	
            // businesskey is null on this path, so validation checks the proInstId set above:
            // running or retrying, missing, ended, suspended, and the parent/sub-process rule.
            if (validateTaskCanwithdraw(null, commandContext)) {
		        if (!deleteProcess(commandContext,businesskey)) {
		        	if (WfUtils.isNotEmpty(this.hitaskId)) {
		        		if (withdrawByHitaskId(commandContext)) {
		        			return null;
		        		}
		        	} else {
		        		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("后续任务已处理，不能撤回。", "UpgradeWithdrawTaskCmd_3", "bos-wf-engine"));
		        	}
		        } else {
		        	if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
		                eventMap.put("billNo", entity.getBillNo());
		                eventMap.put("entityNum", entity.getEntitynumber());
		                eventMap.put("busKey", entity.getBusinessKey());
		                eventMap.put("withdrawType", "withdrawByProcessInstanceId");
                        eventMap.put("processInstanceId", proInstId);
                        eventMap.put("userId", userId);
		                EventTriggerCmd eventTriggerCmd = new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), 
							SerializationUtils.toJsonString(eventMap));
						eventTriggerCmd.execute(commandContext);
				    }
				    // After the whole instance is removed, a no-code flow gets a detail log entry
				    // at its end event.
				    recordNoCodeFlowEndEventLog(commandContext, execution);
		        }
	        }
        } else if (WfUtils.isNotEmpty(hitaskId)) {
        	HistoricTaskInstanceEntity hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(hitaskId);
        	if (hitask != null) {
        		// The BizFlow check runs only when the historic task is found.
        		String workFlowType = ViewFlowchartUtil.getWorkFlowType(hitask.getProcessInstanceId());
        		if (ProcessType.BizFlow.name().equals(workFlowType)) {
	                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("业务流不支持撤回。", "UpgradeWithdrawTaskCmd_128", "bos-wf-engine"));
	            }
        	}
        	// A task created by a reject into a fork branch, marked by the DYNTYPE task variable,
        	// is refused before any rollback.
        	HistoricVariableInstanceEntity dynType = commandContext.getHistoricVariableInstanceEntityManager().findHistoricVariableInstancesByTaskIdAndVarName(hitaskId, VariableConstants.DYNTYPE);
        	if (dynType != null && VariableConstants.DYNTYPE_REJECTTOFORKINNER.equals(dynType.getValue())) {
        		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("驳回到分支内部，不能撤回。", "UpgradeWithdrawTaskCmd_129", "bos-wf-engine"));
        	}
        	// true means the work ended elsewhere, in WithdrawTaskCmd or deleteProcess. false
        	// falls through to the composed-task and delegate cleanup below.
        	if (withdrawByHitaskId(commandContext)) {
        		return null;
        	}
        	
        }

        // 有委问先撤回委问
        if (TaskHelper.isComposedTask(hitaskId)) {
            TaskHelper.clearIdentityCompositeTaskId(hitaskId);
        }
        
        // 恢复代理任务
        new ResumeDelegateTasksCmd(hitaskId).execute(commandContext);
        // Reached after every branch that did not return early, including the whole-process path.
        // The recovery is keyed by hitaskId, which may still be null on the business-key path.
        TaskDelegateUtil.recoverTaskDelegate(commandContext, hitaskId, Boolean.TRUE, "recoverTask");
        
        return null;
    }
    
    /**
     * Looks for a job of handler type address-process-event for this business key, first among
     * dead-letter jobs and then among timer jobs. The first match is deleted, and the two job
     * caches keyed by business key and entity number are cleared. true tells execute the
     * withdrawal is done; false means no such job exists.
     */
    private boolean widthdrawAddressProcess(CommandContext commandContext) {
		List<DeadLetterJobEntity> deadLetterJob = commandContext.getDeadLetterJobEntityManager().findByQueryFilters(new QFilter[] {new QFilter("businessKey", "=", businesskey), new QFilter("jobHandlerType", "=", "address-process-event")});
		if (deadLetterJob.isEmpty()) {
			List<TimerJobEntity> timerJob = commandContext.getTimerJobEntityManager().findJobsByBusinessKey(businesskey, "id,businesskey,entitynumber,jobhandlertype");
			for(TimerJobEntity tJob : timerJob) {
				String handlerType = tJob.getJobHandlerType();
				if("address-process-event".equals(handlerType)) {
		    		commandContext.getTimerJobEntityManager().delete(tJob.getId());
		    		String entityNumber = tJob.getEntityNumber();
		    		WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entityNumber);
		    		WfCacheHelper.removeWithdrawTimerOrDeadJobRootId(entityNumber, new String[] {String.valueOf(tJob.getId())});
		    		return true;
				}
			}
			return false;
		}

		// Only the first dead-letter job is removed, even if the query returned several.
		Long jobId = deadLetterJob.get(0).getId();
		String entityNumber = deadLetterJob.get(0).getEntityNumber();
		commandContext.getDeadLetterJobEntityManager().delete(jobId);
		WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(businesskey, entityNumber);
		WfCacheHelper.removeWithdrawTimerOrDeadJobRootId(entityNumber, new String[] {String.valueOf(jobId)});
		return true;
	}

    /**
     * 通过hitaskId直接删除相关的数据
     *
     * @param commandContext
     */
    @SuppressWarnings("unchecked")
    private boolean withdrawByHitaskId(CommandContext commandContext) {

    	// Returns true when the work was handed off or the whole instance was removed. Returns
    	// false when no activity instance exists for hitaskId, when validation returns false, or
    	// when the rollback below has completed. The sets gather ids across the current-node and
    	// intermediate-node phases and drive the final deletes of tasks and executions.
    	Set<Long> deleteActInstIds = new HashSet<>();
    	Set<Long> allTaskIds = new HashSet<>();
    	Set<Long> allExecutionIds = new HashSet<>();
    	List<HistoricActivityInstanceEntity> hiTaskInstEntitys = new ArrayList<>();
    	Map<String, ExecutionEntity> idMapExecutions = new HashMap<>();

    	// 查询当前节点的审批信息
        HistoricActivityInstanceEntity hiTaskInst = hisActivityManager.findActivityByTaskId(hitaskId);

        // With no activity instance for the task there is nothing to roll back, and execute
        // continues with its final cleanup.
        if (hiTaskInst == null) {
            return false;
        }
        // The source activity's name starts the log text that is written out at the end.
        operationLog.append(String.format(ResManager.loadKDString("任务【%s】撤回；", "UpgradeWithdrawTaskCmd_23", "bos-wf-engine"), hiTaskInst.getActivityName()));
        this.proInstId = hiTaskInst.getProcessInstanceId();

        // The return value is ignored here; only the exceptions matter, checked against the
        // proInstId just set.
        validateTaskCanwithdraw(null, commandContext);
        //宽泛的校验不能撤回的节点
        if ("YunzhijiaTask".equals(hiTaskInst.getActivityType())) {
            // A source node of type YunzhijiaTask is refused outright, before any data is read for
            // rollback.
            throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("会签节点不能撤回。", "UpgradeWithdrawTaskCmd_4", "bos-wf-engine"));
        }
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        // Under strong control, a runtime task that is still active and is the first node of its
        // model cannot be withdrawn.
        if(WfConfigurationUtil.isSupportStrongControl() && taskEntityManager != null && taskEntityManager.findById(hitaskId) != null){
		 TaskEntity taskEntity = taskEntityManager.findById(hitaskId);
		 String taskDefinitionKey = taskEntity.getTaskDefinitionKey();
		 BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(
				taskEntity.getProcessDefinitionId(), null, taskEntity.getProcessInstanceId());
		 FlowElement curFlowElement = bpmnModel.getFlowElement(taskDefinitionKey);
		 if (BpmnModelUtil.isFirstNodeByModel((FlowNode) curFlowElement)) {
			   throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("人工节点不能撤回。", "UpgradeWithdrawTaskCmd_30", "bos-wf-engine"));
		  }	
        }
		//在强管控下，人工节点不能撤回。判断当前节点/升级的节点(可以理解为驳回到申请节点)
        
        if (WfUtils.isEmpty(hiTaskInst.getJoinFlag())) {
        	// Without a joinFlag only the source activity is restored. With one, all activity
        	// instances of this instance sharing that joinFlag are restored together. That query
        	// matches hiTaskInst itself, so get(0) below has an element.
        	hiTaskInstEntitys.add(hiTaskInst);
        } else {
	     	// 查询同时产生的其他审批节点的执行节点
	    	QFilter filter = new QFilter("joinFlag", "=", hiTaskInst.getJoinFlag());
	    	QFilter profilter = new QFilter("processInstanceId", "=", this.proInstId);
        	hiTaskInstEntitys = hisActivityManager.findByQueryFilters(new QFilter[] {filter,profilter});
        }
        
        this.proInstId = hiTaskInstEntitys.get(0).getProcessInstanceId();
        // 查询出所有待查询的后续节点，以分离处理
        QFilter jrF  = new QFilter("proInstId", "=", this.proInstId);
        List<HiUserActInstEntity> allHiUsers = hiUserMgr.findByQueryFilters(new QFilter[] {jrF});
       	// The instance has no HiUserActInst records, so the work falls back to WithdrawTaskCmd and
       	// the withdrawal is reported as handled.
       	if (allHiUsers == null || allHiUsers.isEmpty()) {
       		Context.getProcessEngineConfiguration()
            .getCommandExecutor().execute(new WithdrawTaskCmd(hitaskId, this.executionId));
            return true;
       	}
       	
       	// 发布节点事件
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            // On this path the payload's userId is the task's assignee, not the operating user.
            eventMap.put("withdrawType", "withdrawByTaskId");
            eventMap.put("hisTaskId", hitaskId);
            eventMap.put("busKey", hiTaskInst.getBusinessKey());
            eventMap.put("entityNum", hiTaskInst.getEntityNumber());
            eventMap.put("billNo", hiTaskInst.getBillNo());
            eventMap.put("userId", hiTaskInst.getAssignee());
            EventTriggerCmd eventTriggerCmd = new EventTriggerCmd(TaskEventTypeEnum.TASK_WITHDRAE_EVENT.getCode(), 
		    	SerializationUtils.toJsonString(eventMap));
		    eventTriggerCmd.execute(commandContext);
	   	}

        // 校验流程是否可以撤回
        if (deleteProcess(commandContext, null)) {
            return true;
        }
        // proInst is needed from here on for fork/join counters and instance variables.
        proInst = executionMgr.findById(proInstId);

        // 判断当前流程是否是不可以驳回的节点
    	if (WfUtils.isNotEmptyString(proInst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS)) && 
    			((String)proInst.getVariableLocal(VariableConstants.CANNOTWITHDRAWTASKS)).contains(String.valueOf(this.hitaskId)) ) {
    		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("拆分策略为驳回走全部与跳转不支持撤回。", "UpgradeWithdrawTaskCmd2_8", "bos-wf-engine"));
    	}
    	

		// process must be set before the checks below, which read boundary nodes and fork/join
		// models.
		process = ProcessDefinitionUtil.getProcess(
				hiTaskInstEntitys.get(0).getProcessDefinitionId(),
				this.proInstId);
		// A second validation runs with the explicit instance id; a false result ends the rollback
		// without changes.
		if (!validateTaskCanwithdraw(proInstId, commandContext)) {
			return false;
		}
		
		List<Long> hiTaskActInstIds = new ArrayList<>(hiTaskInstEntitys.size() * 2);
        for (HistoricActivityInstanceEntity i : hiTaskInstEntitys) {
        	hiTaskActInstIds.add(i.getId());
        }
        
        List<HiUserActInstEntity> hiUserInsts = new ArrayList<>();
        QFilter proInstFilter = new QFilter("proInstId", "=", this.proInstId);
        QFilter actInstId = new QFilter("lastNodeActInstId", "in", hiTaskActInstIds);
        // Follow-up records are those whose lastNodeActInstId is one of the source activity
        // instances, unless deleteProcess already prepared stepped-back strong-control records.
        if (strongControlHiUserActInstEntityList == null || strongControlHiUserActInstEntityList.isEmpty()) {
		  	hiUserInsts = hiUserMgr.findByQueryFilters(new QFilter[]{proInstFilter, actInstId});
        } else {
        	hiUserInsts.addAll(strongControlHiUserActInstEntityList);
        }
        
        // 如果是分支，且后续已经执行，则不能撤回
        if (hiUserInsts != null && hiUserInsts.size() > 0) {
	        // Only the first record's endType is checked for forkJumpOrReject. Any record ended by
	        // a jump refuses the withdrawal.
	        if ("forkJumpOrReject".equals(hiUserInsts.get(0).getEndType())) {
	    		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("其他分支已经跳转或驳回到拆分或拆分之前节点，当前分支不能撤回。", "UpgradeWithdrawTaskCmd_71", "bos-wf-engine"));
	    	}
	        
	        for (HiUserActInstEntity h : hiUserInsts) {
	        	if ("jump".equals(h.getEndType())) {
	        		 throw new KDException(WFErrorCode.canNotWithdraw(), String.format(ResManager.loadKDString("%1$s的后续节点已处理。", "UpgradeWithdrawTaskCmd_7", "bos-wf-engine"), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), 
		                    RequestContext.get().getLang().toString())));
	        	}
	        }
        }

        // 如果有并行的相同任务，且已经处理，则不能撤回，此处只能明显判断任务节点
        List<HistoricActivityInstanceEntity> acts = hisActivityManager.findByActivityId(this.proInstId, hiTaskInst.getActivityId());
        // c becomes the largest number of underscore-separated parts in the cycle of the other
        // instances of the same activity. A larger count than the source's means the activity ran
        // again later. Example: source cycle 1_2 has 2 parts and another instance with 1_2_1 has
        // 3, so 3 > 2 and the withdrawal is refused.
        int c = 0;

        for (HistoricActivityInstanceEntity hi : acts) {
        	if (!hi.getId().equals(hiTaskInst.getId())) {
        		int tmp = hi.getCycle().split("\\_").length;
        		if (c < tmp) {
        			c = tmp;
        		}
        	}
        }

        if (c > hiTaskInst.getCycle().split("\\_").length) {
    		throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("后续节点已经被处理。", "UpgradeWithdrawTaskCmd_72", "bos-wf-engine"));
        }
        
        // 无后续节点，不能撤回
        if (hiUserInsts.isEmpty()) {
            // No follow-up record means the next step has already completed or the flow entered a
            // boundary.
            throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("该节点不能撤回（后续已经被处理或流程已经进入边界）。", "UpgradeWithdrawTaskCmd_6", "bos-wf-engine"));
        }
        
        // autoNodes collects the intermediate path entries of all follow-up records.
        // curNodesDeleteNoOfArrived counts, per joinFlag, how many arrivals at the join the
        // deleted current nodes had made. curNodesJoinNodeExecutionIds keeps each join's
        // first-entering execution.
        List<PathJson> autoNodes = new ArrayList<PathJson>();
        Map<String, Integer> curNodesDeleteNoOfArrived = new HashMap<>();
        Map<String, Long> curNodesJoinNodeExecutionIds = new HashMap<>();
        Set<Long> actInstIds = new HashSet<>();
        
        Set<Long> deleteHiUserActInstIds = new HashSet<>(hiUserInsts.size() * 5);
        // Holds the ids of the current, last user and intermediate nodes, used later for the
        // boundary check.
        Set<String> currentAutoAndHisActId = new HashSet<>(hiUserInsts.size() * 5 + 50);
        
        boolean currentIsCallActivity = false;
        for (HiUserActInstEntity h : hiUserInsts) {
            currentAutoAndHisActId.add(h.getCurrentActId());
            currentAutoAndHisActId.add(h.getLastUserNodeActId());

            // 后续节点已处理，不能撤回
            if (h.getEndTime() != null) {
                // A follow-up record with an end time means the next node was already handled.
                throw new KDException(WFErrorCode.canNotWithdraw(), String.format(ResManager.loadKDString("%1$s的后续节点已处理。", "UpgradeWithdrawTaskCmd_7", "bos-wf-engine"), WfMultiLangUtils.getValueFromLocalString(h.getLastNodeName(), RequestContext.get().getLang().toString())));
            }

            // A current CallActivity triggers a sub-process withdrawal once all the checks have
            // passed.
            if (h.getCurrentActId().contains("CallActivity")) {
            	currentIsCallActivity = true;
            }
            
            // SSC节点需先校验撤回监听器
            if (h.getCurrentActId().contains("SSCApprove")) {
            	// SSC nodes consult their can-withdraw listeners before anything is deleted.
            	judgeCanWithdraw(h);
            }
            
            deleteHiUserActInstIds.add(h.getId());

            // 会签节点：已有人审批则不能撤回
            if (h.getCurrentActId().contains("YunzhijiaTask")) {
            	// For a YunzhijiaTask current node, the raw activity table is scanned for rows of
            	// the same process and activity that share the current instance's parent task. One
            	// ended row means someone has approved, and the withdrawal is refused. Unended
            	// rows are queued in actInstIds for deletion. try-with-resources closes the
            	// DataSet.
            	int approvaledCount = 0;
            	HistoricActivityInstanceEntity tactInst = hisActivityManager.findById(h.getCurrentActinstId());
            	String sql = "select fid,ftaskid,fparentTaskid,fendtime from " + TableNameConstant.getHiActInstTableName()+ " where FPROCINSTID = ? and factid = ? ";
            	Object[] params = new Object[]{ h.getProinstId(), h.getCurrentActId()};
            	try(DataSet ds = DB.queryDataSet("withdraw.yzjtasked", DBRoute.workflow, sql, params)) {
            		for(Iterator<Row> iter = ds.iterator();iter.hasNext();) {
            			Row r = iter.next();
            			// 会签创建者节点，不会产生数据
            			if (r != null && r.get("fparentTaskid") != null && tactInst != null && r.get("fparentTaskid").equals(tactInst.getParentTaskId())) {
            				if (r.get("fendtime") != null) {
            					approvaledCount ++;
            					break;
            				} else {
            					actInstIds.add(r.getLong("fid"));
            				}
            			}
            		}
            	}

                if (approvaledCount > 0) {
                    throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("会审节点已审批。", "UpgradeWithdrawTaskCmd_8", "bos-wf-engine"));
                }
            }

            String joinFlag = h.getJoinFlag();
            
            // Arrivals at a join are counted once per activity instance: the actInstIds check
            // skips instances already queued, such as YunzhijiaTask rows. Example: two follow-up
            // records carrying joinFlag F, with a first-entering execution recorded, give F a
            // count of 2.
            if (WfUtils.isNotEmpty(joinFlag) && ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst) != null && !actInstIds.contains(h.getCurrentActinstId())) {
            	int deleteNoOfArrivedCount = curNodesDeleteNoOfArrived.get(joinFlag) == null ? 1 : curNodesDeleteNoOfArrived.get(joinFlag) + 1;
            	curNodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
            	curNodesJoinNodeExecutionIds.putIfAbsent(joinFlag, (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst));
            }

            // The current node's activity instance is queued for deletion after the join count so
            // that the check above does not skip it.
            actInstIds.add(h.getCurrentActinstId());

            
            // pathJson lists the intermediate nodes passed between the source and the current
            // node. They are rolled back in the intermediate-node phase.
            String pathJson = h.getPathJson();
            if (WfUtils.isNotEmpty(pathJson)) {
            	List<PathJson> paths = SerializationUtils.fromJsonStringToList(pathJson, PathJson.class);
	            autoNodes.addAll(paths);
	            for (PathJson pj : paths) {
	            	currentAutoAndHisActId.add(pj.getNodeId());
	            }
            }
        }

        // If any CallActivity in the intermediate paths has ended, its sub-process has finished
        // and the withdrawal is refused.
        if(autoNodes != null && !autoNodes.isEmpty()){
            Set<Long> callActivityActInstIdSet = new HashSet<>(autoNodes.size());
            for (PathJson autoNode : autoNodes) {
                if(autoNode.getNodeId() !=null && autoNode.getNodeId().contains("CallActivity")) {
                    callActivityActInstIdSet.add(autoNode.getActInstId());
                }
            }
            QFilter qFilter1 = new QFilter("id", "in", callActivityActInstIdSet);
            QFilter qFilter2 = new QFilter("endTime", "is not null", null);
            QFilter[] qFilters = { qFilter1, qFilter2};
            if(hisActivityManager.exist(qFilters)){
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("后续任务已处理，不能撤回。", "UpgradeWithdrawTaskCmd_3", "bos-wf-engine"));
            }
        }

		// 处理子流程
		if (currentIsCallActivity) {
			// Sub-process instances under the current CallActivity are withdrawn before the
			// parent's records are deleted.
			withdrawSubProcess(commandContext,this.proInstId);
		}
		
		Map<String, List<FlowNode>> boundaryNodes = process.getBoundaryNodes();
		// Each collected node id is mapped to its boundary event. A second distinct boundary event
		// means the path crosses a boundary, which is refused as soon as the set holds two ids.
		if (!boundaryNodes.isEmpty()) {
			Set<String> boundaryKey = new HashSet<>();
			for(String i : currentAutoAndHisActId) {
				String be = process.getBoundaryEventId(i);
				if (be != null) {
					boundaryKey.add(be);
				}
				
				if (boundaryKey.size() > 1) {
					throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("无法跨边界撤回。", "UpgradeWithdrawTaskCmd_9", "bos-wf-engine"));
				}
			}
			
			// A recorded entry into an error boundary branch also refuses the withdrawal.
			if (WfUtils.isNotEmptyString(proInst.getVariableLocal(VariableConstants.ENTER_BOUNDARYERROR_NODEID))) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程已进入异常分支，不能撤回。", "UpgradeWithdrawTaskCmd_10", "bos-wf-engine"));
			}
		}

        // 如果当前有执行流，则要区分是否存在并行网关
        Set<Long> flowActInstIds = new HashSet<>();
        List<HistoricActivityInstanceEntity> actInsts = new ArrayList<>();
        
        // Only the unfinished activity instances of the queued current nodes are removed in this
        // phase.
        if (!actInstIds.isEmpty()) {
            Map<String, Long> needVoteFirstExecutionActInstIds = new HashMap<>();
            QFilter f = new QFilter("processInstanceId", "=", this.proInstId);
            QFilter ff = new QFilter("id", "in", actInstIds);
            QFilter endf = new QFilter("endTime", "is null", null);
            actInsts = hisActivityManager.findByQueryFilters(new QFilter[]{f, ff, endf});
            // Child executions are indexed by their id as a string, the form later lookups use.
            List<ExecutionEntity> currentExecutions =
                    executionMgr.findChildExecutionsByProcessInstanceId(this.proInstId);
            for(ExecutionEntity e : currentExecutions){
                idMapExecutions.put(String.valueOf(e.getId()) ,e);
            }
            if (currentExecutions != null && !currentExecutions.isEmpty()) {
            	operationLog.append(String.format(ResManager.loadKDString("单据【%s】", "UpgradeWithdrawTaskCmd_78", "bos-wf-engine"), currentExecutions.get(0).getBillNo()));
            }
            operationLog.append(ResManager.loadKDString("当前节点：", "UpgradeWithdrawTaskCmd_79", "bos-wf-engine"));

            // 获取最普遍的那一个firstEnter
            NodeForkJoinModel hm = process.getForkJoinModels().get(hiTaskInst.getActivityId());
            Long joinExecution = null;
            if (hm != null && WfUtils.isNotEmpty(hm.getLatestForkNode())) {
                int cycle = ForkJoinUtils.getEnterForkCycle(hm.getLatestForkNode(), proInst);
                String joinFlag = hm.getLatestForkNode() + "$" + cycle + "$" + hm.getLatestJoinNode();
                joinExecution = (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst);
            }
            
            int size = actInsts.size();
            HistoricActivityInstanceEntity actInst = null;
            for (int i = 0; i < size; i++) {
                actInst =actInsts.get(i);
                // Each name is added once; the check looks for the name followed by the full-width
                // comma used as separator.
                if (!operationLog.toString().contains(actInst.getActivityName() + "，")) {
                    operationLog.append(actInst.getActivityName() ).append('，');
                }
                // If this instance's execution was the first to enter its join, another execution
                // must be voted first in updateFlagAndFirstExecution.
                if (WfUtils.isNotEmpty(actInst.getJoinFlag()) &&
                		actInst.getExecutionId().equals(ForkJoinUtils.getFirstEnterJoinExecution(actInst.getJoinFlag(), proInst))) {
            
                    // 记录当前的actInst
                	needVoteFirstExecutionActInstIds.put(actInst.getJoinFlag(), actInst.getId());
                }
                allExecutionIds.add(actInst.getExecutionId());
                if (WfUtils.isNotEmpty(actInst.getTaskId())) {
                	allTaskIds.add(actInst.getTaskId());
                }
                deleteActInstIds.add(actInst.getId());
                flowActInstIds.add(actInst.getSourceElementId());
                // 删除人工任务节点
                if (WfUtils.isNotEmpty(actInst.getTaskId())) {
                    allTaskIds.add(actInst.getTaskId());
                    // The execution's current task is cleared before the task is deleted.
                    TaskEntity task = commandContext.getTaskEntityManager().findById(actInst.getTaskId());
                    if (task != null) {
                        task.getExecution().setCurrentTask(null);
                        executionMgr.update(task.getExecution());
                    }

                    // A frozen task, or a user task reached by a reject when configuration forbids
                    // withdrawing it, refuses the withdrawal.
                    if (task != null && "freeze".equals(task.getHandleState())) {
                        throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("冻结任务不能撤回。", "UpgradeWithdrawTaskCmd_80", "bos-wf-engine"));
                    } 
                    
                    if (task != null && "UserTask".equals(task.getCategory()) && "dismissed".equals(task.getHandleState()) && !WfConfigurationUtil.canWithdrawWhenRejectToUserTask()) {
                    	throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("驳回到人工节点后不能撤回。", "UpgradeWithdrawTaskCmd_113", "bos-wf-engine"));
                    }

                    // Child executions of boundary events on the task's activity are removed,
                    // except those of cancel boundary events.
                    if (task != null) {
                        cleanupExecutions(process.getFlowElement(actInst.getActivityId()), 
                        		idMapExecutions.get(String.valueOf(task.getExecutionId())), commandContext);
                    }
                    
                    deleteToDoMsg(commandContext, task);
                    // For a YunzhijiaTask the parent task and every activity instance under the
                    // same parent task id are deleted. If the parent execution is inactive (a
                    // multi-instance root), its children are removed. It is then deleted, unless
                    // it is the source's execution or the join's first-entering execution, in
                    // which case it becomes an ordinary active execution again.
                    if (task != null && actInst.getActivityType().equals("YunzhijiaTask")) {
                        commandContext.getTaskHelper()
                                .deleteTask(actInst.getParentTaskId(), "task withdraw", false);

                        ExecutionEntity childExecution =  idMapExecutions.get(String.valueOf(actInst.getExecutionId()));
                        ExecutionEntity parentExecution = commandContext.getExecutionEntityManager()
                                .findById(childExecution.getParentId());
                        // 删除 parent下其他的子活动，(含子流程)
                        QFilter parentf =
                                new QFilter("parentTaskId", "=", task.getParentTaskId());
                        List<HistoricActivityInstanceEntity> yzjActInsts =
                                hisActivityManager.findByQueryFilters(new QFilter[] { parentf });
                        for (HistoricActivityInstanceEntity yzjActInst : yzjActInsts) {
                        	allTaskIds.add(yzjActInst.getTaskId());
                            hisActivityManager.delete(yzjActInst);
                            deleteActInstIds.add(yzjActInst.getId());
                            flowActInstIds.add(yzjActInst.getSourceElementId());
                            hisActivityManager.delete(yzjActInst.getSourceElementId());
                        }

                        if (!parentExecution.isActive()) {
                            executionMgr.deleteChildrenExecutions(parentExecution.getId());
                            parentExecution.removeVariable("loopCounter");
                            if (hiTaskInst.getExecutionId().longValue() != parentExecution.getId().longValue() && 
                            		(joinExecution == null || joinExecution.longValue() != parentExecution.getId().longValue())) {
                            	executionMgr.delete(parentExecution);
                            } else {
                            	// 可能是会签节点后面有会签节点，第一个会签节点
                            	parentExecution.setMultiInstanceRoot(false);
                            	parentExecution.setActive(true);
                            }
                        }
                    } else {
                        commandContext.getTaskHelper().deleteTask(actInst.getTaskId(), "task withdraw", false);
                    }
                    
            		// Start listeners fire once per run of adjacent instances of the same
            		// activity, on the last instance of the run. Example: activity ids A, A, B
            		// fire at indexes 1 and 2. The grouping depends on the query returning
            		// instances of one activity next to each other.
            		if (i >= size-1 || !actInst.getActivityId().equals(actInsts.get(i + 1).getActivityId())) {
            			//此处只触发一次
            			executeWithdrawExecutionListeners(commandContext, idMapExecutions
                        		.get(String.valueOf(actInst.getExecutionId())), "start", "",
                                actInst.getActivityId(), actInst.getId());
            		}
                }  else if ("CallActivity".equals(actInst.getActivityType())) {
                	// A CallActivity instance has no task. Its parent execution stops being a
                	// multi-instance root when inactive, and start withdraw listeners run on it.
                	ExecutionEntity childExecution = executionMgr.findById(actInst.getExecutionId());
                	ExecutionEntity parentExecution = null;
                	if (childExecution != null && WfUtils.isNotEmpty(childExecution.getParentId())) 
                		parentExecution = executionMgr.findById(childExecution.getParentId());
                	if (parentExecution != null && !parentExecution.isActive()) {
                		parentExecution.setMultiInstanceRoot(false);
                	}
                	
                	executeWithdrawExecutionListeners(commandContext, parentExecution, "start", "",
                            actInst.getActivityId(), actInst.getId());
                }
                // The activity instance and the record found through its source element id are
                // both deleted.
                hisActivityManager.delete(actInst);
                hisActivityManager.delete(actInst.getSourceElementId());
            }
            // 删除审批信息
            hiUserMgr.deleteByFilters(new QFilter[] {proInstFilter, actInstId});
			// Join counters and first-entering executions are corrected for the deleted current
			// nodes.
			updateFlagAndFirstExecution(curNodesDeleteNoOfArrived, curNodesJoinNodeExecutionIds, 
					needVoteFirstExecutionActInstIds, deleteActInstIds, deleteHiUserActInstIds);
            
        }
        // 如果有自动节点，则处理自动节点
        if (!autoNodes.isEmpty()) {
        	// The same join bookkeeping as above, for the intermediate nodes, keyed by each path
        	// entry's actInstId.
        	Map<String, Integer> autoNodesDeleteNoOfArrived = new HashMap<>();
        	Map<String, Long> autoNodesJoinExecutionIds = new HashMap<>();
        	Map<String, Long> autoNeedVoteFirstExecutionActInstIds = new HashMap<>();
        	
        	Set<Long> autoNodeActInstIds = new HashSet<>(autoNodes.size() * 2);
        	Map<String, Long> actInstIdExeIdMap = new HashMap<>(autoNodes.size() * 2);
        	for (PathJson pj : autoNodes) {
        		String joinFlag = pj.getJoinFlag();
        		
        		if (WfUtils.isNotEmpty(joinFlag) && ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst) != null && !autoNodeActInstIds.contains(pj.getActInstId())) {
                	int deleteNoOfArrivedCount = autoNodesDeleteNoOfArrived.get(joinFlag) == null ? 1 : autoNodesDeleteNoOfArrived.get(joinFlag) + 1;
                	autoNodesDeleteNoOfArrived.put(joinFlag, deleteNoOfArrivedCount);
                	autoNodesJoinExecutionIds.putIfAbsent(joinFlag, (Long) ForkJoinUtils.getFirstEnterJoinExecution(joinFlag, proInst));
                }
        		autoNodeActInstIds.add(pj.getActInstId());
        		actInstIdExeIdMap.put(String.valueOf(pj.getActInstId()), pj.getExecutionId());
        	}
        	
        	QFilter idFilter = new QFilter("id", "in", autoNodeActInstIds);
        	QFilter proFilter  = new QFilter("processInstanceId", "=", this.proInstId);
        	List<HistoricActivityInstanceEntity> autoActInsts = hisActivityManager.findByQueryFilters(new QFilter[] {proFilter, idFilter});
        	
        	operationLog.append(ResManager.loadKDString("中间节点：", "UpgradeWithdrawTaskCmd_45", "bos-wf-engine"));
        	Long currentTaskId = null;
        	
        	// historicActivityInstanceIds accumulates across iterations, so each delete below also
        	// covers ids from earlier iterations.
        	Set<Long> historicActivityInstanceIds = new HashSet<>();
        	
			for (HistoricActivityInstanceEntity i : autoActInsts) {
        		operationLog.append(i.getActivityName()).append('，');
        		// Restores a fork's reject key when the intermediate node is a fork waiting for
        		// all of its branches.
        		recoveVariableCycleAndReject(i.getActivityId(), commandContext, actInsts, hiTaskInstEntitys.get(0).getActivityId());

				FlowNode autoFNode = (FlowNode) process.getFlowElement(i.getActivityId());
				if (autoFNode.getFork() != null && autoFNode.getFork()
						&& "leavewhenallmeet".equals(autoFNode.getOutSet())) {
					// 分支所有出线为等待分支合并模式，就减去分支和分支合并成功的数量
					String forkId = autoFNode.getId();
					int cycle = ForkJoinUtils.getEnterForkCycle(forkId, proInst);
					String joinFlag = forkId + "$" + cycle + "$" + process.getForkJoinModels().get(forkId).getPairJoinNodeId();
					// The expected-survivor count for this fork's fork$cycle$pairJoin flag is
					// removed.
					ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, proInst);
				}
				
				// The same first-entering vote marker as in the current-node phase.
				if (WfUtils.isNotEmpty(i.getJoinFlag()) &&
                		i.getExecutionId().equals(ForkJoinUtils.getFirstEnterJoinExecution(i.getJoinFlag(), proInst))) {
        	 
             	autoNeedVoteFirstExecutionActInstIds.put(i.getJoinFlag(), i.getId());
            }
        		allExecutionIds.add(i.getExecutionId());
        		// currentTaskId keeps the intermediate node's own task, so the YunzhijiaTask scan
        		// below does not queue it twice.
        		currentTaskId = i.getTaskId();
        		if (WfUtils.isNotEmpty(currentTaskId)) {
        			allTaskIds.add(currentTaskId);
        		}

        		 // 删除人工任务节点
        		commandContext.getTaskHelper().deleteTask(i.getTaskId(), "task withdraw", false);
                
        		flowActInstIds.add(i.getSourceElementId());
        		String executionId = null;
        		// For a YunzhijiaTask the listeners run on the parent task's execution. All its
        		// child tasks other than currentTaskId, their activity instances and the parent
        		// task itself are queued for deletion.
        		if ("YunzhijiaTask".equals(i.getActivityType())) {
        			// 特殊处理会签的执行流
        			Long parentTaskId = i.getParentTaskId();
        			if (WfUtils.isNotEmpty(parentTaskId)) {
        				HistoricTaskInstanceEntity parentTaskEntity = commandContext.getHistoricTaskInstanceEntityManager().findById(parentTaskId);
        				if (null != parentTaskEntity) {
        					executionId = String.valueOf(parentTaskEntity.getExecutionId());
        					//查询该会签节点会签人的历史活动
        					EntityQueryBuilder<HistoricTaskInstanceEntity> queryBuilder = commandContext
        	        				.getHistoricTaskInstanceEntityManager().createQueryBuilder().addFilter("parentTaskId", parentTaskId);
        					List<HistoricTaskInstanceEntity> childrenTasks = commandContext.getHistoricTaskInstanceEntityManager().findByQueryBuilder(queryBuilder, true);
        					if (WfUtils.isNotEmptyForCollection(childrenTasks)) {
        						Long childTaskId = null;
        						for(HistoricTaskInstanceEntity childTask : childrenTasks) {
        							//如果还有其他先前审批过的会签人，已审批的会签人也需要删除任务
        							childTaskId = childTask.getId();
        							if (WfUtils.isNotEmpty(childTaskId) 
        									&& (WfUtils.isEmpty(currentTaskId) 
            								|| (WfUtils.isNotEmpty(currentTaskId) && !currentTaskId.equals(childTaskId)))) {
        								allTaskIds.add(childTaskId);
        							}
        						}
        					}
        				}
        				
        				// This lookup uses every task id gathered so far, not just this
        				// YunzhijiaTask's children.
        				EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilderForActivity = commandContext.getHistoricActivityInstanceEntityManager().createQueryBuilder().addFilter("taskId","in",allTaskIds);
        				List<HistoricActivityInstanceEntity> childrenHistoricActivityInstanceIds = commandContext.getHistoricActivityInstanceEntityManager().findByQueryBuilder(queryBuilderForActivity, true);
        				if (WfUtils.isNotEmptyForCollection(childrenHistoricActivityInstanceIds)) {
        					for (HistoricActivityInstanceEntity entity : childrenHistoricActivityInstanceIds) {
        						historicActivityInstanceIds.add(entity.getId());
        					}
        				}
        				// 会签节点放入
        				allTaskIds.add(parentTaskId);
        			}
        		} else {
        			// 普通的用执行流
        			executionId = String.valueOf(i.getExecutionId());
        		}
        		
        		// Intermediate nodes get end then start withdraw listeners when their execution
        		// still exists.
        		ExecutionEntity execution = idMapExecutions.get(executionId);
        		if (null != execution) {
                    executeWithdrawExecutionListeners(commandContext, execution, "end", operationName,
                            i.getActivityId(), i.getId());
                    executeWithdrawExecutionListeners(commandContext, execution, "start", "",
                            i.getActivityId(), i.getId());
		        }
        		// Points the execution back at the node and, for an AutoTask, reruns its external
        		// interface.
        		withdrawAutoOperation(i);
        		historicActivityInstanceIds.add(i.getId());
        		if (WfUtils.isNotEmptyForCollection(historicActivityInstanceIds)) {
	        		// 中间自动节点只用删除历史节点
	        		hisActivityManager.deleteByFilters(new QFilter[] {new QFilter("id", "in", historicActivityInstanceIds)});
	        	}
        		deleteActInstIds.addAll(historicActivityInstanceIds);
        		hisActivityManager.delete(i.getSourceElementId());
        	}
			// Comments of every deleted task in this instance are removed as well.
			QFilter f = new QFilter("taskId", "in", allTaskIds);
			QFilter cf = new QFilter("processInstanceId", "=", this.proInstId);
			// 删除任务的同时，删除评论
			commandContext.getCommentEntityManager().deleteByFilters(new QFilter[] {cf, f});
			updateFlagAndFirstExecution(autoNodesDeleteNoOfArrived, autoNodesJoinExecutionIds, 
					autoNeedVoteFirstExecutionActInstIds, deleteActInstIds, deleteHiUserActInstIds);
        }
        // Dynamic resources recorded against the removed source elements are deleted together with
        // their dynamic sequence flows.
        if(!flowActInstIds.isEmpty()){
            DynamicResourceEntityManager dynamicResourceEntityManager = commandContext.getDynamicResourceEntityManager();
            List<DynamicResourceEntity> dynamicResources = dynamicResourceEntityManager.findByProcessInstanceId(this.proInstId);
            DynamicProcessDefinitionHelper dynProcessHelper =
                commandContext.getProcessEngineConfiguration().getDynamicProcessDefinitionHelper();
            if(dynamicResources != null && !dynamicResources.isEmpty()){
                for(DynamicResourceEntity d : dynamicResources){
                    if(flowActInstIds.contains(d.getActivityInstanceId())){
                        dynamicResourceEntityManager.delete(d);
                        dynProcessHelper.deleteSequenceFlow(d.getProcessDefineId(),
                            d.getProcessInstanceId(), d, "task withdraw");
                    }
                }
            }
        }
        // 删除掉其他的任务
        for (Long taskId : allTaskIds) {
            commandContext.getHistoricTaskInstanceEntityManager().delete(taskId);
            
            // 删除关联的中间变量
            commandContext.getHistoricVariableInstanceEntityManager()
                    .deleteHistoricVariableInstancesByTaskId(taskId);
        }

        // 根据最新的审批信息来修改当前的审批任务
        HistoricTaskInstanceEntity historicTask =
                commandContext.getHistoricTaskInstanceEntityManager().findById(hitaskId);

        saveOperationLog(commandContext, hitaskId);

        // Executions still referenced by a remaining activity instance are kept and the rest are
        // deleted. Example: allExecutionIds {10, 11} with a surviving instance on 10 deletes only
        // 11.
        QFilter actQfilter = new QFilter("executionId", "in", allExecutionIds);
        QFilter idQfilter = new QFilter("id", "not in", deleteActInstIds);
        QFilter flowIdQfilter = new QFilter("id", "not in", flowActInstIds);
        QFilter hProQfilter = new QFilter("processInstanceId", "=", this.proInstId);
        List<HistoricActivityInstanceEntity> hasUsedExeIdActInsts = hisActivityManager.findByQueryFilters(new QFilter[] { hProQfilter, actQfilter, idQfilter, flowIdQfilter});
        int usiz = hasUsedExeIdActInsts == null ? 0 : hasUsedExeIdActInsts.size();
        Set<String> usedExecutionIds = new HashSet<>(usiz);
        for (HistoricActivityInstanceEntity i : hasUsedExeIdActInsts) {
        	usedExecutionIds.add(String.valueOf(i.getExecutionId()));
        }
        List<Long> deleteExecutionIds = new ArrayList<>();
        for (Long i : allExecutionIds) {
        	if (!(usedExecutionIds.contains(String.valueOf(i)))) {
        		deleteExecutionIds.add(i);
        		executionMgr.delete(i);
        		executionMgr.findById(i);
        	}
        }
      
        // Restores the source task: its variables, fork counters, timing, handle state and its
        // execution's pointers, and then the runtime task itself.
        if (historicTask != null) {
        	recoveVariableCycleAndReject(historicTask.getTaskDefinitionKey(), commandContext, actInsts, historicTask.getTaskDefinitionKey());
            recoveParticipantVariable(historicTask, commandContext);
        	removeRejectKeyVariable(actInsts, historicTask);
        	// If the source node is a fork waiting for all branches and is the latest fork of the
        	// first rolled-back node, the expected-survivor count for fork$cycle$join is removed.
        	FlowNode hisNode = (FlowNode) process.getFlowElement(historicTask.getTaskDefinitionKey());
        	if (hisNode.getFork() != null && hisNode.getFork()
					&& "leavewhenallmeet".equals(hisNode.getOutSet())) {
				// 分支所有出线为等待分支合并模式，就减去分支和分支合并成功的数量
				NodeForkJoinModel cmm = process.getForkJoinModels().get(actInsts.get(0).getActivityId());
				String forkId = hisNode.getId();
				if (cmm != null && forkId.equals(cmm.getLatestForkNode())) {
					int cycle = ForkJoinUtils.getEnterForkCycle(forkId, proInst);
					String joinFlag = forkId + "$" + cycle + "$" + process.getForkJoinModels().get(forkId).getPairJoinNodeId();
					ForkJoinUtils.removeNoOfShouldSurvive(joinFlag, proInst);
				}
			}
            
            // Clearing the end time and durations makes the historic task count as open again, in
            // state willApproval and executed by hand.
            historicTask.setEndTime(null); // 置空结束时间，回收
            historicTask.setDurationInMillis(0L);
            historicTask.setRealDurationInMillis(0L);
            historicTask.setHandleState("willApproval"); // 恢复审批标记
            historicTask.setExecutionType("byHand");
            ExecutionEntity executionEntity = commandContext.getExecutionEntityManager()
                    .findById(historicTask.getExecutionId());
            // The execution points back at the source activity instance and its task, and becomes
            // active again.
            executionEntity.setCurrentActInstId(hiTaskInst.getId());
            executionEntity.setCurrentTask(null);
            executionEntity.setCurrentTaskId(historicTask.getId());
            executionEntity.setActivityId(historicTask.getTaskDefinitionKey());
            executionEntity.setActive(true);

            FlowElement flowElement =
                    process.getFlowElement(historicTask.getTaskDefinitionKey());
            executionEntity.setCurrentFlowElement(flowElement);

            // A priority variable left by the later node is dropped from the execution.
            if (executionEntity.hasVariable("priority")) {
                executionEntity.removeVariable("priority");
            }

            // Boundary events of the restored activity are created again as child executions.
            List<BoundaryEvent> boundaryEvents = ((Activity)flowElement).getBoundaryEvents();
            if (CollectionUtil.isNotEmpty(boundaryEvents)) {
                executeBoundaryEvents(boundaryEvents, executionEntity, commandContext);
            }
            executeWithdrawExecutionListeners(commandContext, executionEntity, "end", operationName,
                    historicTask.getTaskDefinitionKey(), hiTaskInst.getId());

            // Task withdraw listeners run on the execution's current task before the runtime task
            // is recovered.
            executeWithdrawTaskListeners(historicTask.getExecutionId());
            
            // 删除关联的中间变量
            commandContext.getHistoricVariableInstanceEntityManager()
                    .deleteHistoricVariableInstancesByTaskId(historicTask.getId());

            ((HistoricTaskInstanceEntityImpl) historicTask).setCurrentActInst(hiUserInsts.get(0).getLastNodeActinstId());

            // recoverTask rebuilds the runtime task from the historic row. The restore listener is
            // notified before the assignee is reset.
            TaskEntity task = commandContext.getTaskEntityManager().recoverTask(historicTask);

            //通知任务撤回还原监听器
            dispatchTaskWithdrawRestoreListener(commandContext, task);

            commandContext.getTaskEntityManager().changeTaskAssignee(task, null, null);

            // 删除任务的评论
            commandContext.getCommentEntityManager().deleteCommentsByTaskId(historicTask.getId());

            // 重新创建待办
            commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());

            commandContext.getHistoricTaskInstanceEntityManager().update(historicTask);
            
            // Audit point results other than automaticchecks are reset to unconfirmed with an
            // empty reason.
            AuditPointInstanceEntityManager auditPointInstanceEntityManager = commandContext.getAuditPointInstanceEntityManager();
            List<AuditPointInstanceEntity> auditPointInstances = auditPointInstanceEntityManager.findAuditPointInstancesByTaskId(historicTask.getId());
            if (CollectionUtil.isNotEmpty(auditPointInstances)) {
                for (AuditPointInstanceEntity auditPointInstance : auditPointInstances) {
                    if (!"automaticchecks".equals(auditPointInstance.getType())) {
                        auditPointInstance.setFailedReason(new LocaleString());
                        auditPointInstance.setCheckResult(AuditPointCheckResult.UNCONFIRMED.getNumber());
                        auditPointInstanceEntityManager.update(auditPointInstance);
                    }
                }
            }

            QFilter hiuFilter;
            // Approval records leaving from the restored nodes are reopened: matched by joinFlag
            // for parallel siblings, otherwise by current activity instance. Records deleted above
            // are skipped.
            if (WfUtils.isNotEmpty(hiTaskInst.getJoinFlag())) {
            	// 同级并行的用joinFlag
            	hiuFilter = new QFilter("joinFlag", "=", hiTaskInst.getJoinFlag());
            } else {
            	hiuFilter = new QFilter("currentActInstId", "=", hiTaskInst.getId());
            }

            List<HiUserActInstEntity> needRecordHiuser = hiUserMgr.findByQueryFilters(new QFilter[] {hiuFilter});
            
            for (HiUserActInstEntity i : needRecordHiuser) {
            	if (deleteHiUserActInstIds.contains(i.getId())) {
            		continue;
            	}
                i.setEndTime(null);
                hiUserMgr.update(i);
            }
            
            // Each restored source activity instance loses its target element and end time, so it
            // counts as current again.
            for (HistoricActivityInstanceEntity i : hiTaskInstEntitys) {
                // 重置审批节点的结束时间
            	i.setTargetElementId(null);
                i.setEndTime(null);
                i.setDurationInMillis(0L);
                i.setRealDurationInMillis(0L);
                hisActivityManager.update(i);
            }

            // LASTUSERDEALNODE on the task's execution is rewritten. It becomes start when the
            // first reopened record came from the start signal; STARTSTRONGCONTROL under strong
            // control when it held start or startProcessInstance and the task is a plain user
            // task; otherwise the task definition key. The historic copy below follows the same
            // rule with the same filters.
            QFilter variExecutionFilter =
                    new QFilter("executionId", "=", historicTask.getExecutionId());
            QFilter variNameFilter = new QFilter("name", "=", VariableConstants.LASTUSERDEALNODE);
            QFilter[] filters = {variExecutionFilter, variNameFilter};

            List<VariableInstanceEntity> variEntitys = commandContext.getVariableInstanceEntityManager()
                    .findByQueryFilters(filters);
            for (VariableInstanceEntity v : variEntitys) {
            	//这里和下面的都是更新lastUserDealNode变量的操作
            	if (needRecordHiuser != null && !needRecordHiuser.isEmpty() && needRecordHiuser.get(0).getLastUserNodeActId().contains(STARTSIGNAL)) {
            		v.setTextValue("start");
            	} else if (WfConfigurationUtil.isSupportStrongControl()
        			&& ("start".equals(v.getTextValue())
        					|| "startProcessInstance".equals(v.getTextValue()))
        			&& BpmnModelUtil.instanceofUserTaskOnly(historicTask.getCategory())) {
        			v.setTextValue(VariableConstants.STARTSTRONGCONTROL);
        		} else {
        			v.setTextValue(historicTask.getTaskDefinitionKey());
        		}
                commandContext.getVariableInstanceEntityManager().update(v);
            }

            List<HistoricVariableInstanceEntity> hiVariEntitys =
                    commandContext.getHistoricVariableInstanceEntityManager()
                            .findByQueryFilters(filters);
            for (HistoricVariableInstanceEntity v : hiVariEntitys) {
            	if (needRecordHiuser != null && !needRecordHiuser.isEmpty() && needRecordHiuser.get(0).getLastUserNodeActId().contains(STARTSIGNAL)) {
            		v.setTextValue("start");
            	} else if (WfConfigurationUtil.isSupportStrongControl()
            			&& ("start".equals(v.getTextValue())
            					|| "startProcessInstance".equals(v.getTextValue()))
            			&& BpmnModelUtil.instanceofUserTaskOnly(historicTask.getCategory())) {
            		v.setTextValue(VariableConstants.STARTSTRONGCONTROL);
            	} else {
                    v.setTextValue(historicTask.getTaskDefinitionKey());
            	}
                commandContext.getHistoricVariableInstanceEntityManager().update(v);
            }
            
            // 恢复驳回到分支内部并跳过的变量
            List<HistoricVariableInstanceEntity> vars = commandContext.getHistoricVariableInstanceEntityManager()
            		.findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", proInstId), 
            				new QFilter("name", "=", String.format("%s_%s", hiTaskInst.getActivityId(),
                            VariableConstants.NODE_REJECTTOFORKINNERANDSKIP))});
            if (vars != null && !vars.isEmpty()) {
            	executionMgr.findById(proInstId).setVariable(String.format("%s_%s", hiTaskInst.getActivityId(),
                        	VariableConstants.NODE_REJECTTOFORKINNERANDSKIP), vars.get(0).getValue());
            }
        }
        
        // LASTUSERDEALNODE variables of the deleted executions are removed, both historic and
        // runtime.
        if (!deleteExecutionIds.isEmpty()) {
        	// 删除变量
        	QFilter eidf = new QFilter("executionId", "in", deleteExecutionIds);
        	QFilter variNameFilter = new QFilter("name", "=", VariableConstants.LASTUSERDEALNODE);
            List<HistoricVariableInstanceEntity> vs = commandContext.getHistoricVariableInstanceEntityManager()
                            .findByQueryFilters(new QFilter[] {eidf, variNameFilter});
            for (HistoricVariableInstanceEntity v : vs) {
            	commandContext.getHistoricVariableInstanceEntityManager().delete(v);
            }
            
            List<VariableInstanceEntity> vsws = commandContext.getVariableInstanceEntityManager()
            		.findByQueryFilters(new QFilter[] {eidf, variNameFilter});
            for (VariableInstanceEntity v : vsws) {
            	commandContext.getVariableInstanceEntityManager().delete(v);
            }
        }

        // The accumulated operationLog text is inserted into the success message of the business
        // log.
        WfUtils.addLog("wf_task", ResManager.loadKDString("撤回", "UpgradeWithdrawTaskCmd_88", "bos-wf-engine"),
        		String.format(ResManager.loadKDString("“%1$s”撤回成功。", "UpgradeWithdrawTaskCmd_68", "bos-wf-engine"), operationLog));

      // 还原强管控下修改过的审批记录
      if (restoredMapList != null && !restoredMapList.isEmpty()) {
      	for (Map<String, Object> restoredMap : restoredMapList) {
          	HiUserActInstEntity restoredHiUserActInstEntity = hiUserMgr.findById((Long) restoredMap.get("id"));
          	restoredHiUserActInstEntity.setLastNodeActinstId((Long) restoredMap.get("lastNodeActinstId"));
          	restoredHiUserActInstEntity.setLastUserNodeActId((String) restoredMap.get("lastUserNodeActId"));
          	restoredHiUserActInstEntity.setPathJson((String) restoredMap.get("pathjson"));
          	hiUserMgr.update(restoredHiUserActInstEntity);
          }
      }
      
        // false lets execute finish with the composed-task and delegate recovery.
        return false;
    }
    
	/** 通知任务撤回还原监听器 */
	private void dispatchTaskWithdrawRestoreListener(
	        CommandContext commandContext, TaskEntity task) {
	    // TASKWITHDRAW_RESTORE is dispatched for the recovered task only when the engine's
	    // dispatcher is enabled.
	    ActivitiEventDispatcher eventDispatcher =
	            Context.getProcessEngineConfiguration().getEventDispatcher();
	    if (eventDispatcher.isEnabled()) {
	        eventDispatcher.dispatchEvent(ActivitiEventBuilder
	                .createEntityEvent(ActivitiEventType.TASKWITHDRAW_RESTORE, task));
	    }
	}

	
    private void recoveParticipantVariable(HistoricTaskInstanceEntity historicTask, CommandContext commandContext) {
        ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(historicTask.getExecutionId());
        String taskDefinitionKey = historicTask.getTaskDefinitionKey();
        // The execution variable named taskKey+CURRENTPARTICIPANT holds JSON mapping task keys to
        // participants. An entry for this task is copied into DYNPARTICIPANT; with no entry, or no
        // variable, DYNPARTICIPANT is removed.
        String currentParticipant = (String)executionEntity.getVariable(taskDefinitionKey + VariableConstants.CURRENTPARTICIPANT);
        if (currentParticipant != null) {
            Map<String,String> instanceParticipant =
                (Map<String,String>)SerializationUtils.fromJsonString(
                    currentParticipant, Map.class);
            String dynamicParticipant = instanceParticipant.get(taskDefinitionKey);
            if (dynamicParticipant != null) {
                executionEntity.setVariable(VariableConstants.DYNPARTICIPANT, dynamicParticipant);
            }  else {
                executionEntity.removeVariable(VariableConstants.DYNPARTICIPANT);
            }
            
        } else {
            executionEntity.removeVariable(VariableConstants.DYNPARTICIPANT);
        }
	}

	/**
     * 撤回信息通知
     */
    public void sendWithdrawMsg(CommandContext commandContext, Long taskId) {
    	// Recipients are the users on the task's identity links. With none, nothing is sent.
    	TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
    	List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskIds(new Long[]{taskId});
        List<Long> userIds = new ArrayList<Long>(identityLinks.size());
        for (IdentityLinkEntity iden : identityLinks) {
        	userIds.add(iden.getUserId());
        }
        if(!userIds.isEmpty()){
        	sendWithdrawMsg(commandContext, task,userIds);
        }
    }

    
    public void sendWithdrawMsg(CommandContext commandContext, TaskEntity entity, List<Long> userIds) {
        // A null task, or a configuration with withdraw messages turned off, sends nothing.
        if(entity == null){ return; }
        boolean sendable = WfConfigurationUtil.needWithdrawMsg();
        if (sendable) {
        	ILocaleString billName = entity.getEntityName();
        	ILocaleString nodeName = entity.getName();
        	String billno = entity.getBillNo();
        	// Title and content are the same localized text, filled with the node name, bill name
        	// and bill number.
        	ILocaleString titleValue = (WfUtils.getPromptWordLocaleString("节点%1$s的待办任务%2$s[%3$s]被撤回。",
					"UpgradeWithdrawTaskCmd_120", "bos-wf-engine"));
        	ILocaleString title = WfMultiLangUtils.getMultiLangValue(titleValue, nodeName, billName, new LocaleString(billno));
            MessageContext ctx=MessageServiceUtil.buildMessageContext(entity.getId());
            final MessageInfo info=new MessageInfo();
            info.setNotifyType(MessageServiceUtil.getNotifyTypeByNode("message"));
            info.setMessageTitle(title);
            info.setMessageContent(title);
            info.setUserIds(userIds);
            info.setBizDataId(entity.getId());
            info.setEntityNumber("wf_task");
            info.setPubaccNumber("flowassist");
            //增加bo参数
			TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(entity.getId());
			info.getParams().put("bizEntityObject", DynamicObjectJsonSerializer.convertDynamicObjectToJson(taskEntity.getDynamicObject()));
			info.setTplScene(MessageTypeEnum.WITHDRAW.getNumber());
			// 消息来源
			info.setMessageTag(WfUtils.getPromptWordLocaleString(
					"工作流",
					"MessageScheduleHelper_1",
					"bos-wf-engine"));
			boolean showUrlInWFSmsMessgae = WfConfigurationUtil.isShowUrlInWFSmsMessgae();
			info.getParams().put("showurlinwfsms", showUrlInWFSmsMessgae);
            // The message is sent from a close listener, so it goes out only after the command
            // context closes.
            commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
				@Override
				public void closed(CommandContext commandContext) {
					MessageCenterServiceHelper.sendMessage(info);
				}
			});
            logger.debug(String.format("sendWithdrawMessge task[%s],bk[%s]",ctx.getTaskId(),ctx.getBusinessKey()));
        }
    }
    
    /**
	   * 提前判断节点是否可以撤回
	   */
	  private void judgeCanWithdraw(HiUserActInstEntity h) {
		  // Runs the task's can-withdraw listeners and refuses on a false result. A KDException is
		  // rewrapped as a KDBizException that carries its message as the reason; other exceptions
		  // pass through unchanged.
		  try {
			  if(!validateCanWithdraw(h.getExecutionId())) {
	              throw new KDBizException(String.format(ResManager.loadKDString("“%s”节点不能撤回", "UpgradeWithdrawTaskCmd_108", "bos-wf-engine"), h.getCurrentNodeName()));
			 }
		  } catch (Exception e) {
			  if (e instanceof KDException) {
				  throw new KDBizException(String.format(ResManager.loadKDString("撤回失败，原因：%s", "UpgradeWithdrawTaskCmd_109", "bos-wf-engine"), e.getMessage()));
			  } else {
				  throw e;
			  }
			 
		  }

	  }

    /**
     * Finds the first rolled-back node whose fork structure is contained in the restored task's
     * structure and is exactly one fork level shallower, skipping the task's latest join node. It
     * then removes the reject key of the task's latest fork. Example: task structure F1$F2 (2
     * parts) and node structure F1 (1 part) differ by 1.
     */
    private void removeRejectKeyVariable(List<HistoricActivityInstanceEntity> actInsts, HistoricTaskInstanceEntity historicTask) {
    	Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
    	NodeForkJoinModel model = models.get(historicTask.getTaskDefinitionKey());
    	for (HistoricActivityInstanceEntity i : actInsts) {
    		NodeForkJoinModel t = models.get(i.getActivityId());
        	if (t == null || model == null || !model.getForkStructure().contains(t.getForkStructure()) || i.getActivityId().equals(model.getLatestJoinNode())) {
    			continue;
    		}
    		int sl = model.getForkStructure().split("\\$").length - t.getForkStructure().split("\\$").length;
    		if (sl == 1) {
    			// 当前节点移除rejectKey
    			ForkJoinUtils.removeJoinNodeRejectKey(
        				model.getLatestForkNode(), ForkJoinUtils.getEnterForkCycle(model.getLatestForkNode(), proInst), proInst);
    			break;
    		}
    	}
	}

    /**
     * 删除流程
     *
     * @param commandContext
     * @param businesskey
     */
	private boolean deleteProcess(CommandContext commandContext, String businesskey) {
        // With a business key, proInstId is replaced by the instance found for that key. No
        // instance found means the flow is over.
        if (WfUtils.isNotEmpty(businesskey)) {
        	proInstId = new GetNotWithdrawProcInstIdByBusKeyCmd(businesskey).execute(commandContext);
            if (proInstId == null) {
                throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
            }
        }

        QFilter[] qFilter = null;
        // Only open approval records of the instance are considered.
        QFilter bkFilter = new QFilter("proInstId", "=", proInstId);
        QFilter endFilter = new QFilter("endTime", "is null", null);
        if (WfUtils.isNotEmpty(hitaskId)) {
            HistoricTaskInstanceEntity hitaskEntity =
                    commandContext.getHistoricTaskInstanceEntityManager().findById(hitaskId);
            String taskDefinitionKey = hitaskEntity.getTaskDefinitionKey();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(hitaskEntity.getProcessDefinitionId(), null,
                    hitaskEntity.getProcessInstanceId());
            FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
            // From the first node every open record counts. Otherwise only open records whose last
            // user node is this task's definition key are considered.
            qFilter = BpmnModelUtil.isFirstNodeByModel((FlowNode) flowElement)
                    ? new QFilter[] {bkFilter, endFilter}
                    : new QFilter[] {bkFilter, endFilter,
                            new QFilter("lastUserNodeActId", "=", taskDefinitionKey)};
        } else {
            qFilter = new QFilter[] {bkFilter, endFilter};
        }

        List<HiUserActInstEntity> userActInsts = hiUserMgr.findByQueryFilters(qFilter);
        // No open records: the whole-process path does not apply, and the caller continues with
        // the per-task withdrawal.
        if (userActInsts.isEmpty()) {
            return false;
        }

        Set<Long> actInstIds = new HashSet<>(userActInsts.size() * 2);
        Set<Long> autoActInstIds = new HashSet<>();
        Set<Long> callActivityInstIds = new HashSet<>();
        boolean withdrawProcInAuditing = false;
        boolean withdrawByAbandonProc = false;
        boolean currentActIsCallActivity = false;
        boolean pathContainsCallActivity = false;
		// The withdraw-during-approval switch is read only without a hitaskId, from the parent's
		// definition for nested calls.
		if (WfUtils.isEmpty(hitaskId)) {
			kd.bos.workflow.bpmn.model.Process proc = null;
			if (this.calledByParentProcess) {
				Long parentProcInstId = commandContext.getHistoricProcessInstanceEntityManager().findById(proInstId).getSuperProcessInstanceId();
				proc = ProcessDefinitionUtil.getProcess(null, parentProcInstId);
			} else {
				proc = ProcessDefinitionUtil.getProcess(null, userActInsts.get(0)
						.getProinstId()); // 真正的流程
			}
			withdrawProcInAuditing = proc.getWithdrawProcInAuditing();// 审批中撤回整单放弃
		}

        // isUserTaskWithdraw holds when every open record came from the start signal.
        boolean isUserTaskWithdraw = true;
        for(HiUserActInstEntity userActInst : userActInsts) {
        	 // 发起撤回操作的节点，全部要是发起人节点
            if(!userActInst.getLastUserNodeActId().contains(STARTSIGNAL)) {
				isUserTaskWithdraw = false;
            	break;
            }
        }
        for (int j = 0; j < userActInsts.size(); j++) {
        	HiUserActInstEntity i = userActInsts.get(j);
        	currentActIsCallActivity = i.getCurrentActId().contains("CallActivity");
        	// A current CallActivity with the switch on means the whole process is abandoned.
        	if (withdrawProcInAuditing && currentActIsCallActivity) {
            	withdrawByAbandonProc = true;
            }
        	String pj = i.getPathJson();
        	// Each path entry is sorted into call activities and other intermediate nodes. Under
        	// strong control, a start-signal record of a top-level instance whose task is a plain
        	// user task is backed up and stepped back one node: the entry becomes its last node,
        	// is removed from the path, and scanning stops.
        	if (WfUtils.isNotEmpty(pj)) {
        		List<PathJson> pathjsons = SerializationUtils.fromJsonStringToList(pj, PathJson.class);
        		Iterator<PathJson> itr = pathjsons.iterator();
        		while(itr.hasNext()) {
        			PathJson p = itr.next();
        			if(p.getNodeId().contains("CallActivity")){
        				pathContainsCallActivity = true;
        				callActivityInstIds.add(p.getActInstId());
        			}else {
        				autoActInstIds.add(p.getActInstId());
        			}
        			HistoricActivityInstanceEntity hiActInstanceEntity = commandContext
							.getHistoricActivityInstanceEntityManager().findById(p.getActInstId());
        			HistoricTaskInstanceEntity hitask = null;
        			if(isUserTaskWithdraw && hiActInstanceEntity != null && (hitask = commandContext.getHistoricTaskInstanceEntityManager().findById(hiActInstanceEntity.getTaskId())) != null) {
        				HistoricProcessInstanceEntity historicProcessInstance = commandContext.getHistoricProcessInstanceEntityManager().findById(hitask.getProcessInstanceId());
        				Long superProcessInstanceId = historicProcessInstance.getSuperProcessInstanceId();
        				boolean isStrongControl = (!withdrawByAbandonProc) && ( i.getLastUserNodeActId().contains(STARTSIGNAL))&& WfConfigurationUtil.isSupportStrongControl() 
	        					&&  BpmnModelUtil.instanceofUserTaskOnly(hitask.getCategory()) && WfUtils.isEmpty(superProcessInstanceId);
	        			if(isStrongControl) { 
	        				//备份数据
	        				Map<String, Object> restoredMap = new HashMap<>(4);
	        				restoredMap.put("lastNodeActinstId", i.getLastNodeActinstId());
	        				restoredMap.put("lastUserNodeActId", i.getLastUserNodeActId());
	        				restoredMap.put("pathjson", i.getPathJson());
	        				restoredMap.put("id", i.getId());
	        				restoredMapList.add(restoredMap);
	        				
	        				// 强管控下仅回退一个节点
	        				i.setLastNodeActinstId(p.getActInstId());
	        				i.setLastUserNodeActId(p.getNodeId());
	        				itr.remove();
	        				i.setPathJson(SerializationUtils.toJsonString(pathjsons));
	        				strongControlHiUserActInstEntityList.add(i);
	        				// When withdrawing by execution or business key, hitaskId becomes the
	        				// first UserTask of the instance.
	        				if (WfUtils.isEmpty(hitaskId) && ((executionId != null && executionId != 0L) || WfUtils.isNotEmpty(businesskey))) {
	        					hitaskId = getHitaskId(executionId);
	        				}
	        				break;
	        			}
        			}
        		}
        	}
        	
        	boolean canReturnTrue = true;
        	boolean manualApproval = false;
        	// manualApproval: a YunzhijiaTask counts as under approval unless it came from the
        	// start and nobody has approved yet. Other nodes count as under approval when not
        	// every record came from the start.
        	if (i.getCurrentActId().contains("YunzhijiaTask")) {
        		// 会签节点：非发起人撤回或已有人审批，视为审批中
        		if (!(isUserTaskWithdraw && getYzjApprovaledCount(commandContext, i.getCurrentActinstId()) == 0)) {
        			manualApproval = true;
        		}
            } else {
            	manualApproval = !isUserTaskWithdraw;
            }
			// && binds tighter than ||, so this applies when the record came neither from the
			// start nor from a CallActivity, or whenever a path contained a CallActivity. The
			// process is then abandoned if the switch is on and approval is under way, which drops
			// the strong-control records; otherwise this record blocks the whole-process path.
			if(!i.getLastUserNodeActId().contains(STARTSIGNAL) 
					&& !i.getLastUserNodeActId().contains("CallActivity") || pathContainsCallActivity) {
				// 审批中撤回整单放弃
				if (withdrawProcInAuditing && manualApproval) {//处于审批中
					withdrawByAbandonProc = true;
					strongControlHiUserActInstEntityList.clear();
        		} else {
        			canReturnTrue =false;
        		}
            }
			// Strong-control records on the last iteration return false, so that
			// withdrawByHitaskId handles the stepped-back records.
			if (strongControlHiUserActInstEntityList != null && !strongControlHiUserActInstEntityList.isEmpty()
					&& j == userActInsts.size() - 1) {
				return false;
			}
    		// Records join the delete set when no strong-control record exists, or on the last
    		// record.
    		if((strongControlHiUserActInstEntityList == null || strongControlHiUserActInstEntityList.isEmpty())
    				|| j >= userActInsts.size() - 1) {
    			if (!canReturnTrue) {
    				return false;
    			}
    			
    			if (i.getCurrentActId().contains("SSCApprove")) {
    				judgeCanWithdraw(i);
    			}
    			
    			if (!withdrawByAbandonProc) {
    				// An already approved YunzhijiaTask turns into abandonment when the switch is
    				// on, and is refused otherwise.
    				if (i.getCurrentActId().contains("YunzhijiaTask")) {
        				int approvaledCount = getYzjApprovaledCount(commandContext, i.getCurrentActinstId());
        				if (approvaledCount != 0) {
        					if (withdrawProcInAuditing) {
        						withdrawByAbandonProc = true;
        					} else {
        						throw new KDException(WFErrorCode.withdrawError(), new Object[0]);
        					}
        				}
        			}
    			}
    			
    			// Assigns both the field and the parameter, so the cache cleanup at the end uses
    			// this record's key.
    			this.businesskey = businesskey = i.getBusinesskey();
                actInstIds.add(i.getCurrentActinstId());
                this.proInstId = i.getProinstId();
			}
			
		}
        
        // Abandon path: EXCEPTIONEVENT holds the operation name for the withdraw_audited_proc
        // listeners.
        if(withdrawByAbandonProc) {
        	if (proInst == null) {
        		proInst = executionMgr.findById(proInstId);
        	}
        	if (process == null) {
        		process = ProcessDefinitionUtil.getProcess(proInst.getProcessDefinitionId(), this.proInstId);
        	}
        	proInst.setVariableLocal(VariableConstants.EXCEPTIONEVENT, operationName);
        	proInst.setTransientVariable(VariableConstants.EXCEPTIONEVENT, operationName);
        	commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeExecutionListeners(process, proInst, "withdraw_audited_proc");
        	// Under strong control with jump configured, the instance jumps back to a user node.
        	// Otherwise it is abandoned with DYNTYPE_BILLABORT and deactivated.
        	if (WfConfigurationUtil.isSupportStrongControl() && WfConfigurationUtil.isBillWithdrawJumpToUserNode()) {
        		// 撤回到第一个人工节点或申请人节点
        		new BillWithdrawJumpToUserNodeCmd(this.proInstId, false).execute(commandContext);
        	} else {
                ILocaleString cause = ResManager.getLocaleString("整单撤回终止流程", "UpgradeWithdrawTaskCmd_115", "bos-wf-engine");
                new AbandonProcessCmd(this.proInstId, cause, VariableConstants.DYNTYPE_BILLABORT).execute(commandContext);
        		proInst.setActive(false);
        		executionMgr.update(proInst);
            }

            return true;
        }
        // Whole-instance delete: only child executions with a current activity instance are
        // mapped, for the listener calls below.
        List<HistoricActivityInstanceEntity> actInsts =
                hisActivityManager.findByProcessInstanceId(this.proInstId);
        List<ExecutionEntity> childrenExecutions =
                executionMgr.findChildExecutionsByProcessInstanceId(this.proInstId);
        Map<String, ExecutionEntity> executionMap = new HashMap<>();
        for (ExecutionEntity e : childrenExecutions) {
            if (WfUtils.isNotEmpty(e.getCurrentActInstId())) {
                executionMap.put(String.valueOf(e.getId()), e);
            }
        }

        StringBuilder currentNodeNames = new StringBuilder();
        StringBuilder autoNodeNames = new StringBuilder();
        
        // 倒序处理
        for (int j = actInsts.size() - 1 ;j >= 0; j--) {
        	HistoricActivityInstanceEntity i = actInsts.get(j);
        	if (actInstIds.contains(i.getId())) {
        		currentNodeNames.append(i.getActivityName()).append('，');
                Long parentTaskId = i.getParentTaskId();
                if (WfUtils.isNotEmpty(parentTaskId)) {
                	List<TaskEntity> cts = commandContext.getTaskEntityManager().findTasksByParentTaskId(parentTaskId);
                	for(TaskEntity t : cts) {
                		deleteToDoMsg(commandContext, t);
                	}
                } else {
                	sendWithdrawMsg(commandContext, i.getTaskId());
                }
                executeWithdrawExecutionListeners(commandContext, executionMap
                        .get(String.valueOf(i.getExecutionId())), "start", this.operationName,
                        i.getActivityId(), i.getId());

	            // 删除taskEntity
	            commandContext.getHistoricTaskInstanceEntityManager().delete(i.getTaskId());
	            saveOperationLog(commandContext, i.getTaskId());
	            // currentActIsCallActivity holds the value computed for the last record in the
	            // earlier loop.
	            if (currentActIsCallActivity) {
	            	withdrawSubProcess(commandContext, this.proInstId);
	            }
            }

            // Intermediate nodes get end then start listeners, on the parent task's execution for
            // a YunzhijiaTask, followed by withdrawAutoOperation.
            if (autoActInstIds.contains(i.getId())) {
            	autoNodeNames.append(i.getActivityName()).append('，');
            	String executionStr = String.valueOf(i.getExecutionId());
            	if ("YunzhijiaTask".equals(i.getActivityType())) {
                    // 特殊处理会签的执行流
                    Long exeId = yzjActInstGetExe(commandContext, i);
                    if (WfUtils.isNotEmpty(exeId)) {
                    	executionStr = exeId.toString();
                    }
            	}

                executeWithdrawExecutionListeners(commandContext, executionMap
                        .get(executionStr), "end", this.operationName,
                        i.getActivityId(), i.getId());
                executeWithdrawExecutionListeners(commandContext, executionMap
                        .get(executionStr), "start", this.operationName,
                        i.getActivityId(), i.getId());
                withdrawAutoOperation(i);
            }

            // 子流程已结束则不能撤回
            if (callActivityInstIds.contains(i.getId()) && i.getEndTime() != null) {
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("子流程已结束。", "UpgradeWithdrawTaskCmd_111", "bos-wf-engine"));
            }
        }

        operationLog.append(ResManager.loadKDString("撤回成功，当前节点：", "UpgradeWithdrawTaskCmd_86", "bos-wf-engine")).append(currentNodeNames)
                .append(ResManager.loadKDString("中间自动节点：", "UpgradeWithdrawTaskCmd_87", "bos-wf-engine"))
                .append(autoNodeNames);

        WfUtils.addLog("wf_task",
                ResManager.loadKDString("撤回", "UpgradeWithdrawTaskCmd_88", "bos-wf-engine"), operationLog.toString());

        // 删除审批信息
        commandContext.getHiUserActInstEntityManager().deleteByProinstId(proInstId);

        // 删除历史节点
        commandContext.getHistoricActivityInstanceEntityManager()
                .deleteHistoricActivityInstancesByProcessInstanceId(proInstId);

        //流程撤回监听器,仅工作流使用
        executeProcessInstanceWithdrawListeners(commandContext);
        
        // delete流程
        commandContext.getExecutionEntityManager().deleteProcessInstance(proInstId,
                DeleteReason.PROCESS_INSTANCE_WITHDRAW, false);

        // 删除消息
        commandContext.getMessageService().deleteProcessIntacne(proInstId);

        // 删除评论
        commandContext.getCommentEntityManager().deleteCommentsByProcessInstanceId(proInstId);

        // 删除日志
        commandContext.getEventLogEntryEntityManager()
            .deleteByFilters(new QFilter[]{new QFilter("processinstanceid", "=", proInstId)});

        // 删除定时器
        commandContext.getJobEntityManager()
                .deleteByFilters(new QFilter[]{new QFilter("processInstanceId", "=", proInstId)});

        // 删除任务实例
        commandContext.getHistoricTaskInstanceEntityManager()
                .deleteHistoricTaskInstancesByProcessInstanceId(proInstId);
        // When the dispatcher is enabled, TASK_DELETED is dispatched for the instance's historic
        // tasks that have an assignee.
        ActivitiEventDispatcher eventDispatcher =
                Context.getProcessEngineConfiguration().getEventDispatcher();
        if (eventDispatcher.isEnabled()) {
            QFilter[] filters = {new QFilter("processInstanceId", "=", proInstId)};
            List<HistoricTaskInstanceEntity> historicTaskInstanceEntities =
                    Context.getCommandContext().getHistoricTaskInstanceEntityManager()
                            .findByQueryFilters(filters);
            for (HistoricTaskInstanceEntity historicTaskInstanceEntity : historicTaskInstanceEntities) {
                if (historicTaskInstanceEntity.getAssigneeId() != null) {
                    eventDispatcher
                            .dispatchEvent(ActivitiEventBuilder.createEntityEvent(
                                    ActivitiEventType.TASK_DELETED,
                                    historicTaskInstanceEntity));
                }

            }
        }
        // 删除中间变量
        commandContext.getHistoricVariableInstanceEntityManager()
                .deleteHistoricVariableInstanceByProcessInstanceId(proInstId);

        ExecutionEntity execution = null;

        String eventName = "";
        // The message channel listener is notified with event name terminate. The original name is
        // restored in finally, and a failure is only logged.
        try {
            execution = commandContext.getExecutionEntityManager().findById(proInstId);
            if (execution != null) {
                eventName = execution.getEventName();
                execution.setEventName("terminate");
                MessageChannelProcessListener messagehop = new MessageChannelProcessListener();
                logger.debug("MessageChannelProcessListener enter");
                messagehop.notify(execution);
            }
        } catch (Exception e) {
            logger.debug("MessageChannelProcessListener is error : " + WfUtils.getExceptionStacktrace(e));
        } finally {
            if (execution != null) {
                execution.setEventName(eventName);
            }
        }

        // If the deleted instance was started from a BizFlow, the bill execution that owns it gets
        // abortType 2.
        if (execution != null) {
            ExecutionEntity parentExec = execution.getSuperExecution();
            if (parentExec != null) {
                if (ModelType.BizFlow.name().equalsIgnoreCase(parentExec.getProcessType())) {
                    ExecutionEntity billExec = parentExec.getParent();
                    if (billExec != null && billExec.isBillExecution()) {
                    	billExec.setAbortType(2);
                    	commandContext.getExecutionEntityManager().update(billExec);
                    }
                }
            }
        }

        // Nested calls return before touching the business caches; the top-level call clears them.
        if (this.calledByParentProcess) {
        	return true;
        }
        WfCacheHelper.removeExecutingJobOfCurrentBusiness(businesskey, childrenExecutions.get(0).getEntityNumber());
        // 事务结束后清理执行中作业缓存
        String bk = businesskey;
        String em = childrenExecutions.get(0).getEntityNumber();
        // The GY entity cache is cleared again from a close listener after the context closes. bk
        // and em are effectively final copies captured by the anonymous class.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("upgradeWithdraw") {
            @Override
            public void closed(CommandContext commandContext) {
                super.closed(commandContext);
				WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(bk, em);
            }
        });
        return true;
    }
    
    /**
     * 流程执行撤回流程监听器
     *
     * @param commandContext
     */
    private void executeProcessInstanceWithdrawListeners(CommandContext commandContext) {
        
    	// Withdraw listeners for the process run only for NoCodeFlow instances, with event
    	// procInstWithdraw.
    	if (proInst == null) {
    		proInst = executionMgr.findById(proInstId);
    	}
        if (proInst != null && ModelType.NoCodeFlow.name().equals(proInst.getProcessType())) {
        	//仅在工作流节点上执行流程撤回监听器
        	if (process == null) {
        		process = ProcessDefinitionUtil.getProcess(proInst.getProcessDefinitionId(), proInstId);
            }
            
            if (process != null) {
            	commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeExecutionListeners(process, proInst, "procInstWithdraw");
            }
            
        }
    }
    
    /**
	   * 会签节点已有人审批时返回1，否则返回0
	   */
	private int getYzjApprovaledCount(CommandContext commandContext, Long currentActinstId) {
		// Returns 1 as soon as one child task under the activity instance's parent task has ended,
		// and 0 otherwise, including when the activity has no parent task.
		int approvaledCount = 0;
		HistoricActivityInstanceEntity currentActInst = commandContext
				.getHistoricActivityInstanceEntityManager().findById(currentActinstId);
		if (currentActInst != null && WfUtils.isNotEmpty(currentActInst.getParentTaskId())) {
			QFilter f = new QFilter("parentTaskId", "=", currentActInst.getParentTaskId());
			List<HistoricTaskInstanceEntity> yzjChildTasks = commandContext.getHistoricTaskInstanceEntityManager()
					.findByQueryFilters(new QFilter[] { f });
			for (HistoricTaskInstanceEntity t : yzjChildTasks) {
				if (t.getEndTime() != null) {
					approvaledCount++;
					break;
				}
			}
		}
		return approvaledCount;
	}

    /**
     * Returns the execution of a YunzhijiaTask's parent task, or null when there is no parent task
     * or it is not found.
     */
    private Long yzjActInstGetExe(CommandContext ctx, HistoricActivityInstanceEntity yzjActInst) {
    	Long parentTaskId = yzjActInst.getParentTaskId();
    	if (WfUtils.isNotEmpty(parentTaskId)) {
    		HistoricTaskInstanceEntity parentTask = ctx.getHistoricTaskInstanceEntityManager().findById(parentTaskId);
    		return parentTask == null ? null : parentTask.getExecutionId();
    	}
		return null;
	}

	/**
	 * Corrects join bookkeeping after arrivals were removed. Example: noOfArrived 3 minus 2 leaves
	 * 1, which is stored; 2 minus 2 leaves 0, so the counter and the first-entering execution are
	 * both removed.
	 */
	private void updateFlagAndFirstExecution(Map<String, Integer> curNodesDeleteNoOfArrived,
    		Map<String, Long> curNodesJoinNodeExecutionIds, Map<String, Long> needVoteFirstExecutionActInstIds, 
    		Set<Long> deleteActInstIds, Set<Long> deleteHiUserActInstIds) {

        for (Map.Entry<String, Integer> entry : curNodesDeleteNoOfArrived.entrySet()) {
            String joinFlag = entry.getKey();
            int noOfArrived = (Integer) ForkJoinUtils.getNoOfArrived(joinFlag, proInst);
            noOfArrived = noOfArrived - entry.getValue();
            if (noOfArrived < 1) {
                ForkJoinUtils.removeNoOfArrived(joinFlag, proInst);
                ForkJoinUtils.removeFirstEnterJoinExecution(joinFlag, proInst);
            } else {
            	ForkJoinUtils.setNoOfArrived(joinFlag, proInst, noOfArrived);
            }
        }

        // Open records whose current execution is one of the joins' first-entering executions are
        // loaded before the vote changes those executions.
        QFilter currentExeFilter = new QFilter("currentExecutionId", "in", curNodesJoinNodeExecutionIds.values());
        QFilter proInstFilter = new QFilter("proInstId", "=", this.proInstId);
        QFilter endTimeFilter = new QFilter("endTime", "is null", null);
        List<HiUserActInstEntity> needUpdCurExeIds = hiUserMgr.findByQueryFilters(new QFilter[] {proInstFilter, currentExeFilter, endTimeFilter});

        // 修正第一个执行流，把新的第一个执行流设为活动，旧的设为非活动
        if (!needVoteFirstExecutionActInstIds.isEmpty()) {
        	
            // For each affected joinFlag, the first remaining activity instance that is not a
            // deleted first one takes over. The old first execution is deactivated and the new one
            // recorded as first. Every remaining instance under these flags has its end time
            // cleared.
            QFilter joinFilter = new QFilter("joinFlag", "in", needVoteFirstExecutionActInstIds.keySet());
            QFilter f = new QFilter("processInstanceId", "=", this.proInstId);
            List<HistoricActivityInstanceEntity> needUpdActInst = hisActivityManager.findByQueryFilters(new QFilter[] {f, joinFilter});
            
            Map<String, Long> newActiveExecutionMap = new HashMap<>();
            List<String> votedJoinFlags = new ArrayList<>(10);
            for (HistoricActivityInstanceEntity i : needUpdActInst) {
            	if (deleteActInstIds.contains(i.getId())) {
            		continue;
            	}
            	
            	String jf = i.getJoinFlag();
            	Long oldExecutionId = (Long) ForkJoinUtils.getFirstEnterJoinExecution(jf, proInst);
            	
            	// 先判断之前有没有票决过
            	if (!needVoteFirstExecutionActInstIds.values().contains(i.getId()) && !votedJoinFlags.contains(jf)) {
            		votedJoinFlags.add(jf);
            		ExecutionEntity oldE = executionMgr.findById(oldExecutionId);
                	oldE.setActive(false);
                	newActiveExecutionMap.put(String.valueOf(oldExecutionId), i.getExecutionId());
                    ForkJoinUtils.setFirstEnterJoinExecution(i.getJoinFlag(), proInst, i.getExecutionId());
            	}
            	
            	i.setEndTime(null);
                i.setDurationInMillis(0L);
                hisActivityManager.update(i);
            }
            
            
            // The executions chosen above are activated in one query.
            QFilter exeFilter = new QFilter("id", "in", newActiveExecutionMap.values());
            QFilter executionf = new QFilter("processInstanceId", "=", this.proInstId);
            List<ExecutionEntity> newActiveExe = executionMgr.findByQueryFilters(new QFilter[] {executionf, exeFilter});
            for (ExecutionEntity i : newActiveExe) {
            	i.setActive(true);
            	executionMgr.update(i);
            }
        } else {
            	// Without a vote, the remaining instances under the counted joinFlags lose their
            	// task id and end time.
            	List<HistoricActivityInstanceEntity> needSetEndTimeNull = hisActivityManager.findByQueryFilters(new QFilter[] {new QFilter("joinFlag", "in", curNodesDeleteNoOfArrived.keySet()), new QFilter("processInstanceId", "=", proInstId)});
            	for (HistoricActivityInstanceEntity i : needSetEndTimeNull) {
            		
            		if (deleteActInstIds.contains(i.getId())) {
                		continue;
                	}
            		i.setTaskId(null);
            		i.setEndTime(null);
                    i.setDurationInMillis(0L);
                    hisActivityManager.update(i);
            	}
            
        }

        // Records whose execution had entered a join are rewound to the first path entry with an
        // affected joinFlag. That entry becomes the current node, its execution and activity
        // instance are reopened, and the path keeps only the entries before it. Example: path [A,
        // B, C] with B affected gives j = 2, current node B and path [A]; had A been affected, the
        // path would become empty.
        for (HiUserActInstEntity i : needUpdCurExeIds) {
        	if (deleteHiUserActInstIds.contains(i.getId())) {
        		continue;
        	}
        	
            String pj = i.getPathJson();
            if (WfUtils.isNotEmpty(pj)) {
            	List<PathJson> pathjsons = SerializationUtils.fromJsonStringToList(pj, PathJson.class);
            	
                int j = 0;
                boolean needSubPj = false;
                for (PathJson p : pathjsons) {
                	++j;
                	if (!WfUtils.isNotEmpty(p.getJoinFlag()) || !curNodesJoinNodeExecutionIds.containsKey(p.getJoinFlag())) {
                		continue;
                	}
                	i.setCurrentActId(p.getNodeId());
                    i.setCurrentActinstId(p.getActInstId());
                    i.setCurrentExecutionId(p.getExecutionId());
                	ExecutionEntity execution = executionMgr.findById(p.getExecutionId());
                    execution.setCurrentActInstId(p.getActInstId()); // 当前连接节点的id
                    execution.setCurrentTask(null);
                    execution.setCurrentTaskId(null);
                    execution.setActivityId(p.getNodeId());
                    
                    HistoricActivityInstanceEntity hactinst = hisActivityManager.findById(p.getActInstId());
        	        hactinst.setEndTime(null);
        	        hactinst.setDurationInMillis(0L);
        	        hisActivityManager.update(hactinst);
                    
                    Long fistEnterExe = (Long) ForkJoinUtils.getFirstEnterJoinExecution(p.getJoinFlag(), proInst);
                    // Only the join's first-entering execution is reactivated; the others stay as
                    // they are.
                    if (execution.getId().equals(fistEnterExe)) {
                    	execution.setActive(true);
                    }

                    FlowElement flowElement = process.getFlowElement(p.getNodeId());
                    execution.setCurrentFlowElement(flowElement);
                    executionMgr.update(execution);
                    needSubPj = true;
                    break;
                }
                
                if (needSubPj) {
	                String pjson = "";
	                if (j > 1) {
	                	pjson = SerializationUtils.toJsonString(pathjsons.subList(0, j-1));
	                }
	                i.setPathJson(pjson);
	                hiUserMgr.update(i);
                }
            }
        }
    }

	/**
	 * Searches the activity instances of the same joinFlag in creation order for an execution
	 * other than oldE and newE with a non-empty DYNPARTICIPANT, and copies the first one found to
	 * newE.
	 */
	private void updateDynParticipant(ExecutionEntity oldE, ExecutionEntity newE, HistoricActivityInstanceEntity i) {
		String joinFlag = i.getJoinFlag();
		if (WfUtils.isNotEmpty(joinFlag)) {
			String selectFields = Context.getCommandContext().getHistoricActivityInstanceEntityManager().getSelectFields();
			QFilter proFilter = new QFilter("processInstanceId", "=", oldE.getProcessInstanceId());
			QFilter jfFilter = new QFilter("joinFlag", "=", joinFlag);
			List<HistoricActivityInstanceEntity> hisActs = Context.getCommandContext().getHistoricActivityInstanceEntityManager().findByQueryFilters(new QFilter[] {proFilter, jfFilter}, selectFields, "createDate ASC");
			Object dynParticipant = "";
			for (HistoricActivityInstanceEntity a : hisActs) {
				if (!oldE.getId().equals(a.getExecutionId()) && !newE.getId().equals(a.getExecutionId())) {
					Long eId = a.getExecutionId();
					ExecutionEntity tmp = Context.getCommandContext().getExecutionEntityManager().findById(eId);
					dynParticipant = tmp.getVariable(VariableConstants.DYNPARTICIPANT);
					if (WfUtils.isNotEmptyString(dynParticipant)) {
						newE.setVariable(VariableConstants.DYNPARTICIPANT, dynParticipant);
						return;
					} 
				}
			}
		}
	}

	/**
	 * Applies only to a fork that waits for all branches and whose pass type after an inner reject
	 * is reject. With more than one rolled-back node it does nothing. With one, it proceeds only
	 * when actId is that node's latest fork and the restored node's fork structure differs from
	 * it.
	 */
	public void recoveVariableCycleAndReject(String actId, CommandContext commandContext, List<HistoricActivityInstanceEntity> actInsts, String hisActId) {
		Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
		// 判断是否把拒绝节点重置为空
		FlowNode autoFNode = (FlowNode) process.getFlowElement(actId);
		if (autoFNode.getFork() != null && autoFNode.getFork()
				&& "leavewhenallmeet".equals(autoFNode.getOutSet())
				&& "reject".equals(autoFNode.getPassTypeAfterInnerReject())) {
			if (!actInsts.isEmpty()) {
				if (actInsts.size() > 1) {
					return;
				}
				NodeForkJoinModel cm = models.get(actInsts.get(0).getActivityId());
				NodeForkJoinModel hisNodeModel = models.get(hisActId);
				if (cm == null || !actId.equals(cm.getLatestForkNode())) {
					return;
				} else if (hisNodeModel.getForkStructure().equals(cm.getForkStructure())) {
					return;
				}
			}
			
			String forkNodeId = autoFNode.getId();
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proInst);
            // 获取某个流程的数字标志位
            String key = String.format("%s_%s_%s", ForkJoinUtils.getNumber(forkNodeId, proInst), cycle , VariableConstants.FORK_REJECTKEY);
            QFilter filter = new QFilter("processInstanceId", "=", proInstId);
            QFilter nameFilter = new QFilter("name", "=", key);
            HistoricVariableInstanceEntityManager hvme = commandContext.getHistoricVariableInstanceEntityManager();
            List<HistoricVariableInstanceEntity> hs = hvme.findByQueryFilters(new QFilter[] {filter, nameFilter}, hvme.getSelectFields(), "createdate desc");
            if (hs != null && !hs.isEmpty() && WfUtils.isNotEmptyString(hs.get(0).getValue())) {// 有值，需要重新覆盖
            	ForkJoinUtils.setJoinNodeRejectKey(forkNodeId, cycle, proInst, String.valueOf(hs.get(0).getValue()));
            	logger.debug(forkNodeId + "JoinNodeRejectKey已恢复：" + String.valueOf(hs.get(0).getValue()));
            }
		}
	}
	

    private boolean validateTaskCanwithdraw(Long proInstId, CommandContext commandContext) {
    	// A null argument falls back to the field. With a business key the method returns true
    	// when no instance exists and throws for running, retrying or suspended instances.
    	// Otherwise it throws for running or retrying, missing, ended or suspended instances and
    	// applies the sub-process rule. Every return yields true.
    	if (WfUtils.isEmpty(proInstId)) {
    		proInstId = this.proInstId;
    	}
    	
    	if (WfUtils.isNotEmpty(businesskey)) {
    		List<ExecutionEntity> execs = executionMgr.findProcessInstanceByBusinessKey(businesskey);
    		if (execs == null || execs.isEmpty()) {
    			return true;
    		} else if (RuntimeUtil.isRetring(commandContext, businesskey) || RuntimeUtil.isRunning(commandContext, businesskey)) {
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd_13", "bos-wf-engine"));
            } else if (ManagementConstants.SUSPENDED.getStateCode().equals(executionMgr.findProcessInstanceByBusinessKey(businesskey).get(0).getSuspensionState())) {
                throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程已挂起。", "UpgradeWithdrawTaskCmd_14", "bos-wf-engine"));
            }
    		return true;
    	}
    	
        // 流程是否流转
        if (RuntimeUtil.isRunning(commandContext, proInstId) || RuntimeUtil.isRetring(commandContext, proInstId)) {
            throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程正在流转，或正在重试。", "UpgradeWithdrawTaskCmd_13", "bos-wf-engine"));
        }

        // 流程是否存在
        HistoricProcessInstance hp =
                commandContext.getHistoricProcessInstanceEntityManager().findById(proInstId);
        if (hp == null) {
            throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("未找到相应流程。", "UpgradeWithdrawTaskCmd_1", "bos-wf-engine"));
        } 
        // 流程是否结束
        if (hp.getEndTime() != null) {
            throw new KDException(WFErrorCode.canNotWithdraw(), WFMultiLangConstants.flowOverText());
        }
        
        // 流程是否挂起
        ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
        if (ManagementConstants.SUSPENDED.getStateCode().equals(
                executionManager.findById(proInstId).getSuspensionState())) {
            throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("流程已挂起。", "UpgradeWithdrawTaskCmd_14", "bos-wf-engine"));
        }
        
        // 父、子流程判断
		if (!this.calledByParentProcess && WfUtils.isNotEmpty(hp.getSuperProcessInstanceId())) {
			String ret = validateSubProcessWithdraw(commandContext, hp);
			if (ret != null) {
				throw new KDException(WFErrorCode.canNotWithdraw(), ret);
			}
		}
        return true;
    }

    /**
     * For each active non-scope execution at a CallActivity, the first non-scope execution of the
     * child instance is withdrawn by a nested command. The CallActivity's activity instance and
     * the super execution are then deleted. A running business job refuses the withdrawal.
     */
    private boolean withdrawSubProcess(CommandContext commandContext, Long procInstId) {
        boolean subProcess = false;
        try {
            ExecutionEntityManager executionManager = commandContext.getExecutionEntityManager();
            List<ExecutionEntity> executions = executionManager.findActiveExecutionsByProcessInstanceId(procInstId);
            HistoricActivityInstanceEntityManager hisActInstManager = commandContext.getHistoricActivityInstanceEntityManager();
            if (executions == null || executions.isEmpty()) {
                return true;
            }
            for (ExecutionEntity execution : executions) {
                if (!execution.isScope()) {
                    if (RuntimeUtil.isBizRunning(commandContext, execution.getBusinessKey())) {
                        throw new KDException(WFErrorCode.canNotWithdraw(), ResManager.loadKDString("子流程正在运行中。", "UpgradeWithdrawTaskCmd_114", "bos-wf-engine"));
                    }
                    FlowElement flowElement = execution.getCurrentFlowElement();
                    if (!(flowElement instanceof CallActivity)) {// 只处理子流程节点
                        logger.debug(
                                String.format("Current FlowFlement is not CallActivity! ActivityId: %s",
                                        flowElement.getId()));
                        continue;
                    }
                    ExecutionEntity subProcessInstance =
                            executionManager.findSubProcessInstanceBySuperExecutionId(execution.getId());
                    // Child instances without active executions are skipped.
                    List<ExecutionEntity> subExecutions = executionManager.findActiveExecutionsByProcessInstanceId(subProcessInstance.getId());
                    if (subExecutions == null || subExecutions.isEmpty()) {
                        logger.debug(String.format("Can not found subprocess execution! superExecutionId: %s", execution.getId()));
                        continue;
                    }
                    BpmnModel subBpmnModel = null;
                    for (ExecutionEntity subExecution : subExecutions) {
                        if (!subExecution.isScope()) {
                            // 撤回整单走子流程的分支
                            subProcess = true;
                            Long subProcInstId = subExecution.getProcessInstanceId();
                            if (subBpmnModel == null) {
                                subBpmnModel = ProcessDefinitionUtil.getBpmnModel(subExecution.getProcessDefinitionId(), subProcInstId);
                            }

                            HistoricActivityInstanceEntity activityInstance =
                                    getFirstUserTaskActivityInstance(hisActInstManager, subBpmnModel.getMainProcess(), subProcInstId);
                            if (activityInstance == null) {
                                logger.debug(String.format("Can not found first UserTask ActivityInstanceEntity! ProcInstId: %s", subProcInstId));
                                continue;
                            }
                            // The child gets a task id if this command has a hitaskId, and an
                            // execution id if it has an executionId. With neither, as for a
                            // business-key withdrawal, the child execution id is used.
                            Long subTaskId = hitaskId != null ? activityInstance.getTaskId() : null;
                            Long subExecutionId = executionId != null ? subExecution.getId() : null;
                            if (subExecutionId == null && subTaskId == null) {
                                subExecutionId = subExecution.getId();
                            }
                            new UpgradeWithdrawTaskCmd(subExecutionId, subTaskId, true).execute(commandContext);
                            
                            HistoricActivityInstanceEntity actInstEntity = hisActInstManager.findById(execution.getCurrentActInstId());
                            
                            hisActInstManager.delete(actInstEntity.getSourceElementId());
                            hisActInstManager.delete(actInstEntity);
                            break;
                        }
                    }
                    // The super execution that ran the CallActivity is deleted after its child has
                    // been withdrawn.
                    executionManager.delete(subProcessInstance.getSuperExecutionId());
                } else {
                    continue;
                }

            }
        } catch (Exception e) {
            // Errors after a child withdrawal began are rewrapped as sub-process failures, with
            // the generic cannot-withdraw text stripped from the message. Errors before that are
            // rethrown unchanged.
            if (subProcess) {
            	ErrorCode canNotWithdraw = WFErrorCode.canNotWithdraw();
            	String tip = e.getMessage();
            	if (tip != null) {
            		tip = tip.replace(String.format(canNotWithdraw.getMessage(), ""), "");
            	}
            	logger.error(WfUtils.getExceptionStacktrace(e));
                throw new KDException(canNotWithdraw, String.format(ResManager.loadKDString("撤回子流程失败，原因：%s。", "UpgradeWithdrawTaskCmd_107", "bos-wf-engine"), tip));
            } else {
                throw e;
            }
        }

        return true;
    }

	/**
	 * Returns a refusal message or null. By task: refused when the task is the latest instance of
	 * the child's first user task. By execution: refused when the current node's approval record
	 * came from the child's start event.
	 */
	private String validateSubProcessWithdraw(CommandContext commandContext, HistoricProcessInstance processInstance) {
		BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processInstance.getProcessDefinitionId(), processInstance.getId());
        if (WfUtils.isNotEmpty(this.hitaskId)) {
			HistoricActivityInstanceEntity activityInstance = getFirstUserTaskActivityInstance(commandContext.getHistoricActivityInstanceEntityManager(), bpmnModel.getMainProcess(), processInstance.getId());
			if (activityInstance != null && hitaskId.equals(activityInstance.getTaskId())) {
				return ResManager.loadKDString("存在父流程，只能在父流程撤回任务。", "UpgradeWithdrawTaskCmd_106", "bos-wf-engine");
			}
        } else if (WfUtils.isNotEmpty(executionId)) {
			ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
			List<HiUserActInstEntity> hiUserActInsts = commandContext.getHiUserActInstEntityManager().findByActivityIdAndProinstId(execution.getCurrentActivityId(), execution.getProcessInstanceId());
			if (hiUserActInsts != null && !hiUserActInsts.isEmpty()) {
				HiUserActInstEntity manualTaskActInst = hiUserActInsts.get(0);
				List<StartEvent> startEvents = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class);
				if (startEvents != null && !startEvents.isEmpty()
						&& startEvents.get(0).getId().equals(manualTaskActInst.getLastUserNodeActId())) {
					return ResManager.loadKDString("存在父流程，只能在父流程撤销流程。", "UpgradeWithdrawTaskCmd_110", "bos-wf-engine");
				}
			}
        }
        return null;
	}
    
	/**
	 * Returns the latest activity instance of the process's first user task, ordered by step
	 * descending, or null when there is none.
	 */
	private HistoricActivityInstanceEntity getFirstUserTaskActivityInstance(HistoricActivityInstanceEntityManager hisActInstManager, kd.bos.workflow.bpmn.model.Process process, Long procInstId) {
		UserTask firstUserTask = BpmnModelUtil.getFirstUserTask(process);
		EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = hisActInstManager.createQueryBuilder()
				.addFilter("processInstanceId", procInstId).addFilter("activityId", firstUserTask.getId())
				.orderBy(String.format("%s DESC", "step"));
		List<HistoricActivityInstanceEntity> activityInstances = hisActInstManager.findByQueryBuilder(queryBuilder);
		if (activityInstances != null && !activityInstances.isEmpty()) {
			return activityInstances.get(0);
		} else {
			logger.debug(String.format("Can not found first UserTask ActivityInstanceEntity! ActivityId: %s",
					firstUserTask.getId()));
			return null;
		}
	}
    
	// 删除任务待办并发送撤回消息
	private void deleteToDoMsg(CommandContext commandContext, TaskEntity task) {
        if (task == null) {
            return;
        }
        Long taskId = task.getId();
        List<IdentityLinkEntity> identityLinks = commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskIds(new Long[] {taskId});
		List<Long> userIds = new ArrayList<Long>(identityLinks.size());
		for (IdentityLinkEntity iden : identityLinks) {
			userIds.add(iden.getUserId());
		}
		if (!userIds.isEmpty()) {
			commandContext.getMessageService().deleteToDo(taskId, userIds);
			sendWithdrawMsg(commandContext, task, userIds);// 发送撤回消息
		}
        
    }

    protected  void executeWithdrawExecutionListeners(CommandContext commandContext,
    		ExecutionEntity execution, String eventType, String operationName, String flowNodeId, Long actInstId) {
    	// The process model is resolved from the execution, so this also works for executions of
    	// child instances. The flow node id must exist in that model.
    	kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        FlowNode flowNode = (FlowNode)process.getFlowElement(flowNodeId);
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeWithdrawExecutionListeners(flowNode, execution, eventType, operationName, actInstId);
    }


    /**
     * Runs task withdraw listeners with event complete on the execution's current task.
     */
    private void executeWithdrawTaskListeners(Long executionId) {
        CommandContext commandContext = Context.getCommandContext();
        ExecutionEntity execution =
                commandContext.getExecutionEntityManager().findById(executionId);
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                .executeWithdrawTaskListeners(execution.getCurrentTask(), "complete");
    }

    /**
     * 中间自动节点撤回时处理
     * 
     * @param hisActInst
     */
    private void withdrawAutoOperation(HistoricActivityInstanceEntity hisActInst) {
    	// The target execution is the YunzhijiaTask parent task's execution when there is one, and
    	// the activity's own otherwise. It is pointed back at the activity; for an AutoTask the
    	// external interface is invoked again with true as the third argument.
    	Long exeId = yzjActInstGetExe(Context.getCommandContext(), hisActInst);
    	if (WfUtils.isEmpty(exeId)) {
    		exeId = hisActInst.getExecutionId();
    	}
        ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(exeId);
        if (null != execution) {
            execution.setCurrentActInstId(hisActInst.getId());
            execution.setCurrentTask(null);
            execution.setActivityId(hisActInst.getActivityId());
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
            FlowElement flowElement = process.getFlowElement(hisActInst.getActivityId());
            if (flowElement instanceof AutoTask) {
                AutoTask autoTask = (AutoTask)flowElement;
                execution.setCurrentFlowElement(autoTask);
                AutoTaskUtil.executeExternalInterface(autoTask, execution, true);
            }
        }

    }

    // Process engine executions
    protected void executeBoundaryEvents(Collection<BoundaryEvent> boundaryEvents,
        ExecutionEntity execution, CommandContext commandContext) {

        // A child execution is created for each non-compensation boundary event
        for (BoundaryEvent boundaryEvent : boundaryEvents) {

            // Only the first event definition decides. Events with no definitions, or with a
            // compensation definition, get no child execution.
            if (!CollectionUtil.isEmpty(boundaryEvent.getEventDefinitions())
                && !(boundaryEvent.getEventDefinitions().get(0) instanceof CompensateEventDefinition)) {

                // A Child execution of the current execution is created to represent the boundary
                // event being active
                ExecutionEntity childExecutionEntity =
                    commandContext.getExecutionEntityManager().createChildExecution(execution);
                childExecutionEntity.setParentId(execution.getId());
                childExecutionEntity.setCurrentFlowElement(boundaryEvent);
                childExecutionEntity.setScope(false);

                ActivityBehavior boundaryEventBehavior =
                    (ActivityBehavior)boundaryEvent.getBehavior();
                logger.debug(
                    String.format("Executing boundary event activityBehavior %s with execution %s",
                        boundaryEventBehavior.getClass(), childExecutionEntity.getId()));

                boundaryEventBehavior.execute(childExecutionEntity);
            }
        }
    }


    /**
     * Deletes the child executions of the given execution when the flow element is an activity with boundary
     * events, keeping the child executions of cancel boundary events.
     */
    protected void cleanupExecutions(FlowElement currentFlowElement, ExecutionEntity execution, CommandContext commandContext) {
        // Non-activity elements and activities without boundary events are left untouched.
        if (currentFlowElement instanceof Activity){
            Activity activity = (Activity) currentFlowElement;
            if(CollectionUtil.isNotEmpty(activity.getBoundaryEvents())){
                List<String> notToDeleteEvents = new ArrayList<String>(); 
                for (BoundaryEvent event : activity.getBoundaryEvents()) {
                    if (CollectionUtil.isNotEmpty(event.getEventDefinitions()) &&
                        event.getEventDefinitions().get(0) instanceof CancelEventDefinition) {
                        notToDeleteEvents.add(event.getId());
                    }
                }
                Collection<ExecutionEntity> childExecutions =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(execution.getId());
                for (ExecutionEntity childExecution : childExecutions) {
                    // Children with no current flow element are deleted as well.
                    if (childExecution.getCurrentFlowElement() == null ||
                        !notToDeleteEvents.contains(childExecution.getCurrentFlowElement().getId())) {
                        commandContext.getExecutionEntityManager().deleteExecutionAndRelatedData(
                            childExecution, null, false);
                    }
                }
            }
        } 
    }
    
    /**
     * Runs the can-withdraw listeners of the user task behind the execution's current task and
     * returns their verdict.
     */
    private boolean validateCanWithdraw(Long executionId) {
    	  CommandContext commandContext = Context.getCommandContext();
    	  ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
    	  TaskEntity taskEntity = execution.getCurrentTask();
    	  kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(taskEntity.getProcessDefinitionId(),taskEntity.getProcessInstanceId());
    	  FlowElement flowElement = process.getFlowElement(taskEntity.getTaskDefinitionKey(), true);
    	  UserTask userTask = (UserTask)flowElement;
		return commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeCanWithdrawListeners(userTask, taskEntity);
	}

    /**
     * Records a withdraw operation log for the task, owned by the user id parsed from
     * RequestContext rather than by the userId field.
     */
    private void saveOperationLog(CommandContext commandContext, Long taskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
    
    /**
     * Returns the task id of the earliest UserTask activity instance of this.proInstId by step.
     * Throws a business exception when none exists.
     */
    private Long getHitaskId(Long executionId2) {
    	QFilter filter1 = new QFilter("processInstanceId", "=", this.proInstId);
    	QFilter filter2 = new QFilter("activityType", "=", "UserTask");
    	QFilter[] filters = {filter1, filter2};
    	EntityQueryBuilder<HistoricActivityInstanceEntity> queryBuilder = hisActivityManager.createQueryBuilder().addFilters(filters);
    	queryBuilder.orderBy("step");
    	List<HistoricActivityInstanceEntity> historicActivityInstanceList = hisActivityManager.findByQueryBuilder(queryBuilder);
		if(historicActivityInstanceList != null && !historicActivityInstanceList.isEmpty()) {
			return historicActivityInstanceList.get(0).getTaskId();
		} else {
			throw new KDBizException(ResManager.loadKDString("无该任务，请确定后撤回", "UpgradeWithdrawTaskCmd_81", "bos-wf-engine"));
		}
	}
    /**
     * For NoCodeFlow instances, records a detail log at the first EndEvent of the model. It is
     * skipped under strong control with bill withdraw jump configured, and failures are only
     * logged as warnings.
     */
    private void recordNoCodeFlowEndEventLog(CommandContext commandContext, ExecutionEntity execution) {
		try {
			if (WfConfigurationUtil.isSupportStrongControl() && WfConfigurationUtil.isBillWithdrawJumpToUserNode()) {
				return;
			}
			if (proInst == null) {
				proInst = executionMgr.findById(proInstId);
			}
			if (proInst != null && ModelType.NoCodeFlow.name().equals(proInst.getProcessType())) {
				if (process == null) {
					process = ProcessDefinitionUtil.getProcess(proInst.getProcessDefinitionId(), proInstId);
				}
				if (process != null) {
					DetailLogEntity detailLog = new DetailLogEntityImpl();
					detailLog.setProcInstId(execution.getProcessInstanceId());
					List<EndEvent> ends = process.findFlowElementsOfType(EndEvent.class);
					detailLog.setActivityId(ends.get(0).getId());
					commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
				}
			} else {
				return;
			}
		} catch (Exception e) {
			logger.warn("UpgradeWithdrawTaskCmd.recordNoCodeFlowEndEventLog is error, errorInfo is : " + WfUtils.getExceptionStacktrace(e));
		}
	}
}
