/*
 * Withdraws an approval that was already given and returns the process to the task that was
 * completed. execute finds the historic activity and its execution from a historic task id, a
 * parent execution id or a business key, and rejects countersign, shared-service, busy, suspended
 * and ended cases. The recursive judgeAndAddCurAndAutoActInsts then follows the history forward to
 * collect pending user tasks and the automatic nodes before them. If the withdrawn node comes
 * right after the start event, every runtime and history row of the instance is deleted. Otherwise
 * only the collected rows are deleted and the historic task is restored as an active task with a
 * new to-do.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.EntityNumberConstant;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.db.DbSqlSession;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DynamicResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.DynamicProcessDefinitionHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RuntimeUtil;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.impl.util.WithdrawTaskUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * A Command run inside a CommandContext that always returns null; its effects are database deletes
 * and updates, listener calls and a log line. The constructor used decides how execute finds its
 * starting point.
 */
public class WithdrawTaskCmd implements Command<Void> {

    /**
     * When not empty, execute takes this lookup path and ignores executionId and businessKey.
     */
    protected Long historicTaskId;

    /**
     * Parent execution whose children are searched; read only when historicTaskId is empty.
     */
    protected Long executionId;
    protected String businessKey;
    /**
     * Passed only to the start listeners of pending tasks in the branch that withdraws to the
     * submitter; it is null with the first constructor.
     */
    protected String operationName;
    /**
     * Process model used for flow-element lookups. It is set in execute before any listener or
     * recursion runs, and withdrawAutoOperation reassigns it; the deferred close listener reads it
     * when the context closes.
     */
    private kd.bos.workflow.bpmn.model.Process process;
    /**
     * Keys of the map built by getCurrentAndAutoActInsts: user tasks still waiting, and automatic
     * nodes passed on the way.
     */
    private static final String KEY_CURRENTNODE = "currentNode", KEY_AUTONODE = "autoNode";

    /**
     * Historic-task lookup mode; businessKey and operationName stay null.
     */
    public WithdrawTaskCmd(Long historicTaskId, Long executionId) {
        this.historicTaskId = historicTaskId;
        this.executionId = executionId;
    }

    /**
     * Business-key lookup mode; both ids stay null, so execute falls through to
     * WithdrawTaskUtil.getExecutionEntity.
     */
    public WithdrawTaskCmd(String businessKey, String operationName) {
        this.businessKey = businessKey;
        this.operationName = operationName;
    }

    /**
     * Resolves the activity to withdraw and its execution, checks that the withdrawal is allowed,
     * then either wipes the whole instance or rolls back only the collected tasks. Any rejection
     * throws before the first delete.
     */
    @Override
    public Void execute(CommandContext commandContext) {
        // hisActInst is the activity being withdrawn; execution is the one that is checked and
        // whose ids drive the deletes.
        HistoricActivityInstanceEntity hisActInst = null;
        ExecutionEntity execution = null;
        HistoricActivityInstanceEntityManager hiactManager = commandContext.getHistoricActivityInstanceEntityManager();
        // Collects activity names for the single log entry written at the end, which is written
        // even when nothing is rolled back.
        StringBuilder logSb = new StringBuilder();
        // Lookup by historic task id: the activity comes from history and the execution is loaded
        // from its execution id.
        if (WfUtils.isNotEmpty(historicTaskId)) {
            hisActInst = hiactManager.findActivityByTaskId(historicTaskId);
            // A countersign sub-task cannot be withdrawn by task id.
            if("YunzhijiaTask".equals(hisActInst.getActivityType()) ){
                throw new WFException(WFErrorCode.withdrawErrorWithMessage(), ResManager.loadKDString("会审节点不能撤回。", "WithdrawTaskCmd_1", "bos-wf-engine"));
            }
            // A process instance that is retrying or running a job cannot be changed now.
            if (RuntimeUtil.isRetring(commandContext, hisActInst.getProcessInstanceId())
                || RuntimeUtil.isRunning(commandContext, hisActInst.getProcessInstanceId())) {
                throw new WFException(WFErrorCode.withdrawError());
            }
            execution = commandContext.getExecutionEntityManager().findById(hisActInst.getExecutionId());
            // With no live execution, the historic instance's end time decides the message: set
            // means the process has ended, otherwise withdrawal is refused as not allowed.
            if (execution == null) {
                long proinstanceId = hisActInst.getProcessInstanceId();
                HistoricProcessInstanceEntity proinstanceEntity =
                    commandContext.getHistoricProcessInstanceEntityManager().findById(proinstanceId);
                if (proinstanceEntity.getEndTime() != null) {
                    throw new WFException(WFErrorCode.processend());
                } else {
                    throw new KDException(WFErrorCode.processSuspend(), WFMultiLangConstants.getUnallowedWithdrawText());
                }
            } else if (!execution.getSuspensionState().equals(ManagementConstants.ACTIVE.getStateCode())) {
                throw new KDException(WFErrorCode.processSuspend(), WFMultiLangConstants.getUnallowedWithdrawText());
            }
        } else {
            if (executionId != null) {
                List<ExecutionEntity> executions =
                    commandContext.getExecutionEntityManager().findChildExecutionsByParentExecutionId(executionId);
                // With no child executions, execution stays null and the common check below
                // throws.
                if (executions != null && !executions.isEmpty()) {
                    // Only the first child's process instance is checked for retrying or running
                    // work.
                    if (RuntimeUtil.isRetring(commandContext, executions.get(0).getProcessInstanceId())
                        || RuntimeUtil.isRunning(commandContext, executions.get(0).getProcessInstanceId())) {
                        throw new WFException(WFErrorCode.withdrawError());
                    }
                    execution = executions.get(0);
                    // Countersign node: the child execution to use is the one whose current
                    // activity instance is the instance the incoming flow entered.
                    if (execution.getActivityId().contains("YunzhijiaTask")) {// 会审节点-撤回
                        List<HistoricActivityInstanceEntity> haiEntiys =
                            hiactManager.findByActivityId(execution.getProcessInstanceId(), execution.getActivityId());
                        if (haiEntiys == null || haiEntiys.isEmpty()) {
                            throw new KDException(WFErrorCode.processSuspend(), WFMultiLangConstants.getUnallowedWithdrawText());
                        }
                        // The first historic instance's sourceElementId is the id of its incoming
                        // flow instance; that flow's targetElementId is the activity instance it
                        // entered. For example, source 40 with flow 40 targeting 41 means the list
                        // entry with id 41 is wanted.
                        Long targetId = hiactManager.findById(haiEntiys.get(0).getSourceElementId()).getTargetElementId();
                        HistoricActivityInstanceEntity currentActInst = null;
                        for (HistoricActivityInstanceEntity i : haiEntiys) {
                            if (i.getId().longValue() == targetId.longValue()) {
                                currentActInst = i;
                                break;
                            }
                        }
                        if (currentActInst == null) {
                            throw new KDException(WFErrorCode.processSuspend(), WFMultiLangConstants.getUnallowedWithdrawText());
                        }
                        // Reset so that a failed match leaves execution null and is refused below.
                        execution = null;
                        for (ExecutionEntity e : executions) {
                            if (WfUtils.isNotEmpty(e.getCurrentActInstId())
                                && e.getCurrentActInstId().longValue() == currentActInst.getId().longValue()) {
                                execution = e;
                                break;
                            }
                        }
                    }
                }
            } else if (businessKey != null) {
                execution = WithdrawTaskUtil.getExecutionEntity(commandContext, businessKey);
            }
            // Shared by the execution-id and business-key paths: a missing or inactive execution
            // is refused.
            if (execution == null || !execution.getSuspensionState().equals(ManagementConstants.ACTIVE.getStateCode())) {
                throw new KDException(WFErrorCode.processSuspend(), WFMultiLangConstants.getUnallowedWithdrawText());
            }
            // These paths need the process to be paused at a task; otherwise the caller is told to
            // try later.
            boolean pause = WithdrawTaskUtil.isProcessPause(commandContext, execution.getProcessInstanceId());
            if (!pause) {
                throw new WFException(WFErrorCode.withdrawLater());
            }
            // The withdrawn activity is the history row of the execution's current activity
            // instance.
            hisActInst = WithdrawTaskUtil.getHistoricActivityByCurActInstId(commandContext, execution.getCurrentActInstId());
        }

        // On the execution paths the resolved activity can still be a countersign sub-task, so it
        // is checked again.
        if (hisActInst != null && "YunzhijiaTask".equals(hisActInst.getActivityType())) {
            throw new KDException(WFErrorCode.withdrawErrorWithMessage(),
                ResManager.loadKDString("会审节点不支持撤回。", "WithdrawTaskCmd_3", "bos-wf-engine"));
        }

        // execution is non-null here because both lookup paths throw otherwise. An active
        // countersign execution points to a child task, so its parent is taken; an inactive one
        // holds the parent task itself.
        if(execution.getActivityId().contains("Yunzhijia")){
            Long parentTaskId;
            if(execution.isActive()){
                parentTaskId = execution.getCurrentTask().getParentTaskId();
            }else{
                parentTaskId = execution.getCurrentTask().getId();
            }
            // Any finished activity under that parent task means someone in the countersign has
            // already approved.
            QFilter parTaskIdFilter = new QFilter("parentTaskId", "=",  parentTaskId);
            QFilter endTimeFilter = new QFilter("endTime", "is not null", null);
            List<HistoricActivityInstanceEntity> curActInsts = hiactManager.findByQueryFilters(new QFilter[]{parTaskIdFilter, endTimeFilter});
            if(curActInsts != null && !curActInsts.isEmpty()){
                throw new KDException(WFErrorCode.withdrawErrorWithMessage(),
                        ResManager.loadKDString("会审节点已有人审批。", "WithdrawTaskCmd_4", "bos-wf-engine"));
            }
        }
        // When no historic activity was resolved, nothing is rolled back and only the log entry is
        // written.
        if(hisActInst != null){
            // The withdrawn node itself must not be a shared-service approval; the recursion
            // applies the same check to every later node.
            if(hisActInst.getActivityId().contains("SSCApproval")) {
                throw new WFException(WFErrorCode.withdrawErrorWithMessage(), ResManager.loadKDString("流程流转过程中经过共享节点，不能撤回。", "WithdrawTaskCmd_5", "bos-wf-engine"));
            }

            // Stores the withdrawn activity on the command context under its task id as text.
            commandContext.setWithdrawHistActInst(String.valueOf(hisActInst.getTaskId()), hisActInst);
            logSb.append(ResManager.loadKDString("从", "WithdrawTaskCmd_6", "bos-wf-engine")).append(hisActInst.getActivityName())
                .append(ResManager.loadKDString("开始撤回，经历", "WithdrawTaskCmd_7", "bos-wf-engine"));
            DbSqlSession dbSqlSession = commandContext.getDbSqlSession();
            // Every historic instance of the process, sequence flows included; they link to each
            // other through sourceElementId and targetElementId, which hold the ids of
            // neighbouring instances.
            List<HistoricActivityInstanceEntity> hisActInsts =
                hiactManager.findByProcessInstanceId(hisActInst.getProcessInstanceId());
            this.process =
                ProcessDefinitionUtil.getProcess(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
            // The instance id and business key used by all later deletes come from the execution,
            // not from the history row.
            Long proInstId = execution.getProcessInstanceId();
            String businesskey = execution.getBusinessKey();
            boolean first = false;
            boolean second = false;

            List<Long> autoTaskIds = new ArrayList<Long>();
            List<Long> needDeleteActInstIds = new ArrayList<Long>();
            // Keyed by the id as a string because the link fields are Longs turned into text
            // before lookup.
            Map<String, HistoricActivityInstanceEntity> idMap = null;
            if (WfUtils.isNotEmptyForCollection(hisActInsts)) {
                idMap = new HashMap<String, HistoricActivityInstanceEntity>(hisActInsts.size());
                for (HistoricActivityInstanceEntity i : hisActInsts) {
                    idMap.put(String.valueOf(i.getId()), i);
                }
            } else {
                idMap = new HashMap<String, HistoricActivityInstanceEntity>(1);
            }
            // 第一种：当前节点入口流的源节点为开始事件，说明是撤回到提交人
            String firstFlowId = idMap.get(String.valueOf(hisActInst.getSourceElementId())).getSourceElementId().toString();
            // Withdrawing to the submitter: two hops back from the withdrawn node reach the start
            // event. For example start 1 → flow 2 → node 3: node 3's source is 2, flow 2's source
            // is 1, and 1 is a StartSignalEvent.
            if (idMap.get(firstFlowId).getActivityType().equals("StartSignalEvent")) {
                first = true;
            }
            // 第二种格式
            if (!first) {
                // Four hops back reach the start when exactly one node sits between start and the
                // withdrawn node. For start 1 → flow 2 → X 3 → flow 4 → A 5: A's source 4 gives 3,
                // then 2, then 1, which is the start event.
                String secondFlowId = idMap.get(hisActInst.getSourceElementId().toString()).getSourceElementId().toString();
                secondFlowId = idMap.get(secondFlowId).getSourceElementId().toString();
                secondFlowId = idMap.get(secondFlowId).getSourceElementId().toString();
                if (idMap.get(secondFlowId).getActivityType().equals("StartSignalEvent")) {
                    second = true;
                }
            }

            // Throws if no waiting user task is found after the withdrawn node; the automatic-node
            // list may be empty.
            Map<String, List<HistoricActivityInstanceEntity>> currentAndAutoActInsts =
                getCurrentAndAutoActInsts(idMap, hisActInst, autoTaskIds, needDeleteActInstIds);
            List<HistoricActivityInstanceEntity> currentActInsts = currentAndAutoActInsts.get(KEY_CURRENTNODE);
            List<HistoricActivityInstanceEntity> autoActInsts = currentAndAutoActInsts.get(KEY_AUTONODE);
            Map<String, ExecutionEntity> executionMap = new HashMap<String, ExecutionEntity>();
            // A single ordinary pending task only needs the known execution. Several tasks or a
            // countersign task need every execution of the instance, so each collected row can
            // find its own execution by id.
            if (currentActInsts.size() == 1 && !"YunzhijiaTask".equals(currentActInsts.get(0).getActivityType())) {
                executionMap.put(String.valueOf(execution.getId()), execution);
            } else {
                // All executions of the process instance, keyed by id as text.
                QFilter f = new QFilter("processInstanceId", "=", proInstId);
                List<ExecutionEntity> childrenExecutions =
                    commandContext.getExecutionEntityManager().findByQueryFilters(new QFilter[]{f});
                for (ExecutionEntity e : childrenExecutions) {
                    executionMap.put(String.valueOf(e.getId()), e);
                }
            }
            // The submitter branch: the instance is rolled back by deleting it, not by reopening a
            // task.
            if (first) {// 这里主要处理当前任务撤回到提交人操作的情形
                List<Long> taskIds = null;
                if (WfUtils.isNotEmptyForCollection(currentActInsts)) {
                    taskIds = new ArrayList<Long>(currentActInsts.size());
                } else {
                    taskIds = new ArrayList<Long>(1);
                }
                List<Long> userIds = new ArrayList<Long>();
                // For each pending task, its to-dos are removed, its id is kept for the
                // identity-link delete, and start withdraw listeners run with operationName.
                for (HistoricActivityInstanceEntity i : currentActInsts) {
                    logSb.append(i.getActivityName()).append('，');
                    Long taskId = i.getTaskId();
                    // 删除待办
                    userIds.addAll(deleteToDoMsg(commandContext, taskId));
                    // Keeps the pending task's id so its identity links are removed in the delete
                    // below.
                    taskIds.add(taskId);
                    executeWithdrawExecutionListeners(commandContext, executionMap.get(String.valueOf(i.getExecutionId())),
                        "start", operationName, i.getActivityId(), i.getId());
                }
                // The collected automatic nodes are replaced by the full history of the instance,
                // walked from the end and stopping before index 0.
                autoActInsts = hiactManager.findByProcessInstanceId(proInstId);
                for (int k = autoActInsts.size() - 1; k > 0; k--) {
                    HistoricActivityInstanceEntity i = autoActInsts.get(k);
                    // Only finished node instances get end and then start withdraw listeners;
                    // flows and the start event are skipped.
                    if (i.getEndTime() != null && !"SequenceFlow".equals(i.getActivityType())
                        && !"StartSignalEvent".equals(i.getActivityType())) {// 移除开始节点的监听器的执行
                        logSb.append(i.getActivityName()).append('，');
                        executeWithdrawExecutionListeners(commandContext,
                            executionMap.get(String.valueOf(i.getExecutionId())), "end", "",
                            i.getActivityId(), i.getId());
                        executeWithdrawExecutionListeners(commandContext,
                            executionMap.get(String.valueOf(i.getExecutionId())), "start", "",
                            i.getActivityId(), i.getId());
                        // Moves the execution back to this node; the external interface is called
                        // again only when the node is an AutoTask.
                        withdrawAutoOperation(i);
                    }
                }
                // 删除流程实例下的任务
                QFilter taskFilter = new QFilter("processInstanceId", "=", proInstId);
                // Runtime and history rows of tasks, activities, participants, variables,
                // comments, event logs, user reads, executions and the process instance are
                // deleted by process instance id.
                dbSqlSession.deleteByCacheFilter("wf_task", taskFilter);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiTaskInstEntityNumber(), taskFilter);
                QFilter actInstFilter = new QFilter("processInstanceId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiActInstEntityNumber(), actInstFilter);
                // The withdrawn task's own id joins the pending ids; the or-clause also covers
                // every identity link of the instance.
                taskIds.add(hisActInst.getTaskId());
                QFilter identityLinkFilter =
                    new QFilter("taskid", "in", taskIds).or(new QFilter("processinstanceid", "=", proInstId));
                dbSqlSession.deleteByCacheFilter("wf_participant", identityLinkFilter);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiIdentityLinkEntityNumber(), identityLinkFilter);
                QFilter varFilter = new QFilter("processInstanceId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter("wf_variableinstance", varFilter);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiVariableInstEntityNumber(), varFilter);
                QFilter commentFilter = new QFilter("processInstanceId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiCommentEntityNumber(), commentFilter);
                QFilter logFilter = new QFilter("processInstanceId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter("wf_eventlogentry", logFilter);
                // 删除job
                QFilter jobFilter = new QFilter("businessKey", "=", businesskey);
                // Jobs are matched by business key, so every job of that business is removed, not
                // just those of this instance.
                dbSqlSession.deleteByCacheFilter("wf_job", jobFilter);
                QFilter hiUserFilter = new QFilter("proInstId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiUserActInstEntityNumber(), hiUserFilter);
                QFilter executionFilter = new QFilter("processInstanceId", "=", proInstId);
                dbSqlSession.deleteByCacheFilter("wf_execution", executionFilter);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiProcInstEntityNumber(), executionFilter);
                // One cache entry is cleared now; the other is cleared only when the command
                // context closes, through the close listener.
                WfCacheHelper.removeExecutingJobOfCurrentBusiness(businesskey, execution.getEntityNumber());
                // Final copies so the anonymous close listener can read them.
                final String bk = businesskey;
                final String em = execution.getEntityNumber();
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("upgradeWithdraw") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        super.closed(commandContext);
                        WfCacheHelper.removeExecutingJobGYEntityOfCurrentBusiness(bk, em);
                    }
                });
            } else {// 主要处理撤回到提交节点之后的节点的场景，包含撤回到提交节点情形
                // 获取所有要撤回的execution
                List<ExecutionEntity> withdrawExes = new ArrayList<ExecutionEntity>(executionMap.values());
                // The context gets the executions being withdrawn. Its listener flag stays false
                // until a historic task is found to restore.
                commandContext.setWithdrawExes(withdrawExes);
                commandContext.setWithdrawCmdExecuteListener(false);
                Set<Long> userIds = new HashSet<Long>();
                Set<Long> currentTaskIds = null;
                if (WfUtils.isNotEmptyForCollection(currentActInsts)) {
                    currentTaskIds = new HashSet<Long>(currentActInsts.size());
                } else {
                    currentTaskIds = new HashSet<Long>(1);
                }
                HistoricActivityInstanceEntityManager hisActivityManager =
                    commandContext.getHistoricActivityInstanceEntityManager();
                // For each pending task, to-dos are removed and its task id is kept for the
                // deletes below.
                for (HistoricActivityInstanceEntity i : currentActInsts) {
                    logSb.append(i.getActivityName()).append('，');
                    userIds.addAll(deleteToDoMsg(commandContext, i.getTaskId()));
                    currentTaskIds.add(i.getTaskId());
                    // 会审子节点的处理
                    if (i.getActivityType().equals("YunzhijiaTask")
                        && !currentTaskIds.contains(i.getParentTaskId())) {// 父任务节点只获取一次
                        // Countersign child: the parent task is deleted once, and its id joins the
                        // delete set so its links and variables go too. The parent execution is
                        // turned back from a multi-instance root into one active execution, and
                        // its children and multi-instance counters are removed.
                        currentTaskIds.add(i.getParentTaskId());
                        commandContext.getTaskHelper().deleteTask(i.getParentTaskId(), "task withdraw", true);
                        // 父execution
                        ExecutionEntity childExecution = executionMap.get(i.getExecutionId().toString());
                        ExecutionEntity parentExecution =
                            commandContext.getExecutionEntityManager().findById(childExecution.getParentId());
                        parentExecution.setMultiInstanceRoot(false);
                        parentExecution.setActive(true);
                        commandContext.getExecutionEntityManager().deleteChildrenExecutions(parentExecution.getId());
                        parentExecution.removeVariable("nrOfInstances");
                        parentExecution.removeVariable("nrOfActiveInstances");
                        parentExecution.removeVariable("nrOfCompletedInstances");

                        // Child executions of that parent are taken out of the withdrawn list and
                        // lose their variables. The full execution map is available here because a
                        // countersign pending task forces the full load above.
                        for (ExecutionEntity e : executionMap.values()) {
                            if (WfUtils.isNotEmpty(e.getParentId()) && e.getParentId().equals(parentExecution.getId())) {
                                withdrawExes.remove(e);
                                e.removeVariables();
                            }
                        }

                        // History rows of every countersign child under the same parent task are
                        // deleted.
                        QFilter qf = new QFilter("parentTaskId", "=", i.getParentTaskId());
                        dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiActInstEntityNumber(), qf);
                    }
                    executeWithdrawExecutionListeners(commandContext, executionMap.get(i.getExecutionId().toString()),
                        "start", "", i.getActivityId(), i.getId());
                }
                // Automatic nodes in the order the recursion reached them, nearest first; each
                // gets end and start listeners and then the auto-node rollback.
                for (HistoricActivityInstanceEntity i : autoActInsts) {
                    logSb.append(i.getActivityName()).append('，');

                    executeWithdrawExecutionListeners(commandContext,
                        executionMap.get(String.valueOf(i.getExecutionId())), "end", "",
                        i.getActivityId(), i.getId());
                    executeWithdrawExecutionListeners(commandContext,
                        executionMap.get(String.valueOf(i.getExecutionId())), "start", "",
                        i.getActivityId(), i.getId());
                    withdrawAutoOperation(i);
                }
                // 删除当前审批任务
                QFilter taskIdFilter = new QFilter("id", "in", currentTaskIds);
                // Runtime rows only of the pending tasks, and of countersign parent tasks, are
                // deleted: tasks, participants and variables.
                dbSqlSession.deleteByCacheFilter("wf_task", taskIdFilter);
                QFilter identityLinkFilter = new QFilter("taskid", "in", currentTaskIds);
                dbSqlSession.deleteByCacheFilter("wf_participant", identityLinkFilter);
                QFilter varivableFilter = new QFilter("taskId", "in", currentTaskIds);
                dbSqlSession.deleteByCacheFilter("wf_variableinstance", varivableFilter);
                // 删除当前审批任务历史信息
                List<Long> currentTaskAndAutoTaskIds = new ArrayList<Long>();
                // History task rows and identity links also cover the automatic nodes' task ids.
                currentTaskAndAutoTaskIds.addAll(currentTaskIds);
                currentTaskAndAutoTaskIds.addAll(autoTaskIds);
                QFilter hiIdentityLinkFilter = new QFilter("taskId", "in", currentTaskAndAutoTaskIds);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiIdentityLinkEntityNumber(), hiIdentityLinkFilter);
                QFilter hiTaskFilter = new QFilter("id", "in", currentTaskAndAutoTaskIds);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiTaskInstEntityNumber(), hiTaskFilter);
                // 删除任务节点和自动节点产生的变量
                List<Long> taskIdsForVarivabe = new ArrayList<Long>(currentTaskAndAutoTaskIds);
                // Variables and comments in history also include those written by the withdrawn
                // task itself.
                taskIdsForVarivabe.add(hisActInst.getTaskId());
                varivableFilter = new QFilter("taskId", "in", taskIdsForVarivabe);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiVariableInstEntityNumber(), varivableFilter);
                // 删除任务节点和自动节点产生的附言
                QFilter f = new QFilter("taskId", "in", taskIdsForVarivabe);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiCommentEntityNumber(), f);
                // Holds each removed node instance and its incoming flow instance, so the path
                // after the withdrawn node disappears from history.
                QFilter hiActInstIdFilter = new QFilter("id", "in", needDeleteActInstIds);
                dbSqlSession.deleteByCacheFilter(EntityNumberConstant.getHiActInstEntityNumber(), hiActInstIdFilter);

                // 如果撤回到常规流程的第二种提交节点，需要修改任务的变量
                if (second) {
                    // After withdrawing to the node one step after the first node,
                    // lastUserDealNode is set to "start" in runtime and history, but only when
                    // exactly one matching row exists.
                    QFilter vf = new QFilter("processInstanceId", "=", proInstId);
                    QFilter vf2 = new QFilter("name", "=", "lastUserDealNode");
                    // 任务变量表
                    List<VariableInstanceEntity> vas = commandContext.getVariableInstanceEntityManager()
                        .findByQueryFilters(new QFilter[]{vf, vf2});
                    // Zero or several matches leave the variable unchanged.
                    if (vas.size() == 1) {
                        vas.get(0).setTextValue("start");
                        commandContext.getVariableInstanceEntityManager().update(vas.get(0));
                    }
                    // 历史任务变量表
                    List<HistoricVariableInstanceEntity> hvas =
                        commandContext.getHistoricVariableInstanceEntityManager().findByQueryFilters(new QFilter[]{vf, vf2});
                    if (hvas.size() == 1) {
                        hvas.get(0).setTextValue("start");
                        commandContext.getHistoricVariableInstanceEntityManager().update(hvas.get(0));
                    }
                }

                // Dynamic resources bound to a deleted activity instance are removed, and their
                // dynamic sequence flows are deleted from the instance's definition.
                if (!needDeleteActInstIds.isEmpty()) {
                    DynamicResourceEntityManager dynamicResourceEntityManager =
                        commandContext.getDynamicResourceEntityManager();
                    List<DynamicResourceEntity> dynamicResources =
                        dynamicResourceEntityManager.findByProcessInstanceId(proInstId);
                    DynamicProcessDefinitionHelper dynProcessHelper =
                        commandContext.getProcessEngineConfiguration().getDynamicProcessDefinitionHelper();
                    if (dynamicResources != null && !dynamicResources.isEmpty()) {
                        for (DynamicResourceEntity d : dynamicResources) {
                            if (needDeleteActInstIds.contains(d.getActivityInstanceId())) {
                                dynamicResourceEntityManager.delete(d);
                                dynProcessHelper.deleteSequenceFlow(d.getProcessDefineId(), d.getProcessInstanceId(), d,
                                    "task withdraw");
                            }
                        }
                    }
                }

                // When the withdrawn task still has a history row, it is reopened: an operation
                // log is saved, the context is flagged, and its end time and durations are
                // cleared.
                HistoricTaskInstanceEntity historicTask =
                    commandContext.getHistoricTaskInstanceEntityManager().findById(hisActInst.getTaskId());
                if (historicTask != null) {
                    this.saveOperationLog(commandContext, historicTask.getId());
                    commandContext.setWithdrawCmdExecuteListener(true);
                    commandContext.setWithdrawHitask(historicTask);
                    userIds.add(historicTask.getAssigneeId());
                    // 将任务重新激活，并重新激活实例
                    historicTask.setEndTime(null);
                    // Zero durations match the cleared end time of a task that is running again.
                    historicTask.setDurationInMillis(0L);
                    historicTask.setRealDurationInMillis(0L);
                    // The withdrawn node's execution is pointed back at its activity instance,
                    // task id, activity id and flow element, and set active.
                    ExecutionEntity executionEntity = executionMap.get(String.valueOf(hisActInst.getExecutionId()));
                    executionEntity.setCurrentActInstId(hisActInst.getId());
                    executionEntity.setCurrentTask(null);
                    executionEntity.setCurrentTaskId(historicTask.getId());
                    executionEntity.setActivityId(historicTask.getTaskDefinitionKey());
                    executionEntity.setActive(true);
                    FlowElement flowElement = process.getFlowElement(historicTask.getTaskDefinitionKey());
                    executionEntity.setCurrentFlowElement(flowElement);
                    // 执行已审批人工节点离开时的监听器
                    executeWithdrawExecutionListeners(commandContext, executionEntity, "end",
                        "", hisActInst.getActivityId(), hisActInst.getId());
                    // Task listeners get the "complete" event before recoverTask runs, so they see
                    // whatever current task a fresh load of the execution returns.
                    executeWithdrawTaskListeners(hisActInst);
                    ((HistoricTaskInstanceEntityImpl)historicTask).setCurrentActInst(hisActInst.getId());
                    // A runtime task is built from the historic row, which already points at the
                    // withdrawn activity instance.
                    TaskEntity task = commandContext.getTaskEntityManager().recoverTask(historicTask);
                    // The listeners above got the task rebuilt from history, with the decision
                    // taken on it; from here on the execution holds the restored task.
                    executionEntity.setCurrentTask(task);
                    // The recovered task is passed to changeTaskAssignee with both other arguments
                    // null before its to-do is created.
                    commandContext.getTaskEntityManager().changeTaskAssignee(task, null, null);
                    // Old done items for the task are replaced by a new to-do.
                    commandContext.getMessageService().deleteDealToDoAndCreateToDo(task.getId());// 生成待办
                    // The withdrawn activity is reopened in history the same way as its task.
                    hisActInst.setEndTime(null);
                    hisActInst.setDurationInMillis(0L);
                    // 更新撤回节点的执行历史信息
                    hisActInst.setRealDurationInMillis(0L);
                    hisActivityManager.update(hisActInst);
                    logSb.append(ResManager.loadKDString("单据编号：", "WithdrawTaskCmd_8", "bos-wf-engine"))
                        .append(historicTask.getBillNo());
                }
            }
            // 清除执行人已读记录
            commandContext.getHiUserActInstEntityManager().deleteByLastActInstIdAndProinstId(hisActInst.getProcessInstanceId(),
                hisActInst.getId(), hisActInst.getActivityId());
            // Read records after the withdrawn activity are cleared and the last-node mapping is
            // restored, in both branches.
            commandContext.getHiUserActInstEntityManager().recoverLastNodeMapper(hisActInst.getProcessInstanceId(), hisActInst.getId());

            // t is whatever the execution holds as its current task at this point.
            String activitiId = hisActInst.getActivityId();
            TaskEntity t = execution.getCurrentTask();
            // Submitter branch: approvers are cleared and approverModify task listeners run at
            // once, but only when t and its link list exist.
            if (first) {
                if (t != null && t.getIdentityLinks() != null) {
                    // 清除审批人信息
                    t.getIdentityLinks().clear();
                    commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(
                        (UserTask)process.getFlowElement(activitiId), t, "approverModify",
                        TaskListenerInvocationType.NOTWITHDRAW);
                }
            } else {
                 //动态审批人
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("withdraw") {
                    // Other branch: approverModify runs only when the context closes, using the
                    // captured activity id and task and the process field as it is then.
                    @Override
                    public void closed(CommandContext commandContext) {
                        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper().executeTaskListeners(
                            (UserTask)process.getFlowElement(activitiId), t, "approverModify",
                            TaskListenerInvocationType.NOTWITHDRAW);
                    }
                });
            }
        }
        // Written in every case that does not throw, with the names gathered above.
        WfUtils.addLog("wf_task", ResManager.loadKDString("撤回", "WithdrawTaskCmd_9", "bos-wf-engine"),
            logSb.toString());
        return null;
    }

    /**
     * 获取所有待撤回的人工节点和自动节点
     */
    private Map<String, List<HistoricActivityInstanceEntity>> getCurrentAndAutoActInsts(
        Map<String, HistoricActivityInstanceEntity> idMap, HistoricActivityInstanceEntity hisActInst, List<Long> autoTaskIds,
        List<Long> needDeleteActInstIds) {
        // Fills both lists through the recursion from the withdrawn node; the id lists passed in
        // are filled as a side effect.
        List<HistoricActivityInstanceEntity> autoActInsts = new ArrayList<HistoricActivityInstanceEntity>();
        List<HistoricActivityInstanceEntity> currentActInsts = new ArrayList<HistoricActivityInstanceEntity>();
        judgeAndAddCurAndAutoActInsts(idMap, hisActInst, autoActInsts, currentActInsts, autoTaskIds, needDeleteActInstIds);
        Map<String, List<HistoricActivityInstanceEntity>> currentAndAutoActInsts =
            new HashMap<String, List<HistoricActivityInstanceEntity>>();
        // A withdrawal must reopen at least one user task; only automatic nodes after the
        // withdrawn node is refused.
        if (currentActInsts.isEmpty()) {
            throw new KDException(WFErrorCode.withdrawErrorWithMessage(),
                ResManager.loadKDString("没有找到当前任务节点。", "WithdrawTaskCmd_10", "bos-wf-engine"));
        }

        currentAndAutoActInsts.put(KEY_CURRENTNODE, currentActInsts);
        currentAndAutoActInsts.put(KEY_AUTONODE, autoActInsts);

        return currentAndAutoActInsts;
    }

    /**
     * 判断一个节点要不要撤回，如果要，记录下来
     */
    private void judgeAndAddCurAndAutoActInsts(Map<String, HistoricActivityInstanceEntity> idMap,
        HistoricActivityInstanceEntity actInst, List<HistoricActivityInstanceEntity> autoActInsts,
        List<HistoricActivityInstanceEntity> currentActInsts, List<Long> autoTaskIds,
        List<Long> needDeleteActInstIds) {
        // 如果当前节点是开始节点, 则终止，不再递归
        if (actInst == null || actInst instanceof StartEvent) {
            // A null instance ends the recursion.
            return;
        }
        // Follows one step: actInst's targetElementId is its outgoing flow instance, and that
        // flow's targetElementId is the next node. For A 5 → flow 6 → B 7, B 7 is judged, and 7
        // and its source 6 are marked for deletion when B can be withdrawn.
        HistoricActivityInstanceEntity flowActInst = idMap.get(String.valueOf(actInst.getTargetElementId()));
        Long nextNodeActInstId = flowActInst != null ? flowActInst.getTargetElementId() : null;

        // Stays true when no outgoing flow or target was recorded, so the recursion simply stops.
        boolean canRecall = true;
        if (flowActInst != null && WfUtils.isNotEmpty(nextNodeActInstId)) {
            HistoricActivityInstanceEntity nextActInst = idMap.get(String.valueOf(nextNodeActInstId));
            // A shared-service node anywhere on the path blocks the whole withdrawal.
            if(nextActInst.getActivityId().contains("SSCApproval")) {
                throw new WFException(WFErrorCode.withdrawErrorWithMessage(), ResManager.loadKDString("流程流转过程中经过共享节点，不能撤回。", "WithdrawTaskCmd_5", "bos-wf-engine"));
            }
            switch (nextActInst.getActivityType()) {
                case "UserTask":
                    // A user task with no assignee becomes a pending task and ends this path; one
                    // that has an assignee blocks the withdrawal.
                    if (WfUtils.isEmpty(nextActInst.getAssignee())) {
                        needDeleteActInstIds.add(nextNodeActInstId);
                        needDeleteActInstIds.add(nextActInst.getSourceElementId());
                        currentActInsts.add(nextActInst);
                    } else {
                        canRecall = false;
                    }
                    break;
                // Automatic nodes are always withdrawn, and the search goes on past them.
                case "AutoTask":
                    needDeleteActInstIds.add(nextNodeActInstId);
                    needDeleteActInstIds.add(nextActInst.getSourceElementId());
                    autoTaskIds.add(nextActInst.getTaskId());
                    autoActInsts.add(nextActInst);
                    judgeAndAddCurAndAutoActInsts(idMap, nextActInst, autoActInsts, currentActInsts, autoTaskIds,
                        needDeleteActInstIds);
                    break;
                case "AuditTask":
                    AuditTask auditTask = this.process.findFlowElementsOfTypeAndId(AuditTask.class,
                            nextActInst.getActivityId(), false);
                    // Auto-audited nodes count as automatic only when a decision option matches
                    // the auto decision; otherwise the withdrawal is refused.
                    if (nextActInst.getExecutionType().equals("byAuto")) {
                        DecisionOption option = WfUtils.getDecisionOption(auditTask, auditTask.getAutoAudit().getAutoDecisionWhenMatch());
                        if(option != null) {
                            autoActInsts.add(nextActInst);
                            needDeleteActInstIds.add(nextNodeActInstId);
                            needDeleteActInstIds.add(nextActInst.getSourceElementId());
                            autoTaskIds.add(nextActInst.getTaskId());
                            judgeAndAddCurAndAutoActInsts(idMap, nextActInst, autoActInsts, currentActInsts, autoTaskIds, needDeleteActInstIds);
                        }else {
                            canRecall = false;
                        }
                    } else if (nextActInst.getExecutionType().equals("skip")){
                        // Skipped audit nodes are treated like automatic nodes and the search goes
                        // on.
                        needDeleteActInstIds.add(nextNodeActInstId);
                        needDeleteActInstIds.add(nextActInst.getSourceElementId());
                        autoTaskIds.add(nextActInst.getTaskId());
                        autoActInsts.add(nextActInst);
                        judgeAndAddCurAndAutoActInsts(idMap, nextActInst, autoActInsts, currentActInsts, autoTaskIds,
                            needDeleteActInstIds);
                    } else{
                        // Manually run audit nodes follow the user-task rule on the assignee.
                        if (WfUtils.isEmpty(nextActInst.getAssignee())) {
                            needDeleteActInstIds.add(nextNodeActInstId);
                            needDeleteActInstIds.add(nextActInst.getSourceElementId());
                            currentActInsts.add(nextActInst);
                        } else {
                            canRecall = false;
                        }
                    }
                    break;
                case "YunzhijiaTask": // 处理会审节点
                    // No context parameter is passed in, so the current one is taken from the
                    // thread's Context.
                    CommandContext commandContext = Context.getCommandContext();
                    // An unfinished countersign can be withdrawn only while none of its sibling
                    // child tasks, found through the shared parent task, has finished.
                    if (nextActInst.getEndTime() == null) {
                        Long parentTaskId = commandContext.getHistoricTaskInstanceEntityManager()
                            .findById(nextActInst.getTaskId()).getParentTaskId();
                        QFilter f = new QFilter("parentTaskId", "=", parentTaskId);
                        List<HistoricTaskInstanceEntity> children =
                            commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(new QFilter[]{f});
                        for (HistoricTaskInstanceEntity c : children) {
                            if (c.getEndTime() != null) {
                                canRecall = false;
                                break;
                            }
                        }
                        if (canRecall) {
                            needDeleteActInstIds.add(nextNodeActInstId);
                            needDeleteActInstIds.add(nextActInst.getSourceElementId());
                            currentActInsts.add(nextActInst);
                        }
                    } else {
                        // A finished countersign counts as automatic only when it was skipped; its
                        // task id is not added to autoTaskIds.
                        if("skip".equals(nextActInst.getExecutionType())){
                            needDeleteActInstIds.add(nextNodeActInstId);
                            needDeleteActInstIds.add(nextActInst.getSourceElementId());
                            autoActInsts.add(nextActInst);
                            judgeAndAddCurAndAutoActInsts(idMap, nextActInst, autoActInsts, currentActInsts, autoTaskIds, needDeleteActInstIds);
                        }else{
                            canRecall = false;
                        }
                    }
                    break;
                // Any other node type after the withdrawn node blocks the withdrawal.
                default:
                    canRecall = false;
                    break;
            }
        }
        // A single refusal anywhere in the recursion aborts the whole command before any delete
        // runs.
        if (!canRecall) {
            throw new WFException(WFErrorCode.withdrawError());
        }
    }

    /**
     * Reloads the execution by id and fires its current task's withdraw task listeners with the
     * "complete" event.
     */
    private void executeWithdrawTaskListeners(HistoricActivityInstanceEntity hisActInst) {
        CommandContext commandContext = Context.getCommandContext();
        // The task listeners run against the execution's current task as loaded now; the task is
        // not restored yet, so it is rebuilt from history with its variables.
        ExecutionEntity execution =
            commandContext.getExecutionEntityManager().findById(hisActInst.getExecutionId());
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeWithdrawTaskListeners(execution.getCurrentTask(), "complete");
    }

    /**
     * 自动节点撤回操作
     */
    private void withdrawAutoOperation(HistoricActivityInstanceEntity hisActInst) {
        // Puts the execution back on the automatic node and clears its current task so the node
        // can be rolled back.
        ExecutionEntity execution =
            Context.getCommandContext().getExecutionEntityManager().findById(hisActInst.getExecutionId());
        execution.setCurrentActInstId(hisActInst.getId());
        execution.setCurrentTask(null);
        execution.setActivityId(hisActInst.getActivityId());
        // Reassigns the shared process field from this row's definition and instance.
        this.process =
            ProcessDefinitionUtil.getProcess(hisActInst.getProcessDefinitionId(), hisActInst.getProcessInstanceId());
        FlowElement flowElement = this.process.getFlowElement(hisActInst.getActivityId());
        // Other node types only get the execution fields reset above.
        if (flowElement instanceof AutoTask) {
            AutoTask autoTask = (AutoTask)flowElement;
            execution.setCurrentFlowElement(autoTask);
            // The final argument true asks the external interface call to run in withdraw mode.
            AutoTaskUtil.executeExternalInterface(autoTask, execution, true);
        }
    }

    /**
     * 删除待办
     */
    private List<Long> deleteToDoMsg(CommandContext commandContext, Long taskId) {
        // Returns an empty list for an empty task id without deleting anything.
        List<Long> userIds = new ArrayList<Long>();
        if (WfUtils.isEmpty(taskId)) {
            return userIds;
        }
        // User ids come from the task's identity links; links without a user are skipped and
        // repeats are kept.
        List<IdentityLinkEntity> identityLinks =
            commandContext.getIdentityLinkEntityManager().findIdentityLinksByTaskId(taskId);
        for (IdentityLinkEntity iden : identityLinks) {
            if (WfUtils.isNotEmpty(iden.getUserId())) {
                userIds.add(iden.getUserId());
            }
        }
        // The task's to-dos are deleted only for the collected users.
        commandContext.getProcessEngineConfiguration().getMessageService().deleteToDo(taskId, userIds);
        return userIds;
    }

    /**
     * Looks up the node in the process field and casts it to FlowNode, so process must be set
     * before this is called.
     */
    protected void executeWithdrawExecutionListeners(CommandContext commandContext, ExecutionEntity execution, String eventType,
        String operationName, String activityId, Long actInstId) {
        FlowNode flowNode = (FlowNode)this.process.getFlowElement(activityId);
        commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
            .executeWithdrawExecutionListeners(flowNode, execution, eventType, operationName, actInstId);
    }

    /**
     * Records a "withdraw" operation against the restored task, owned by the current request's
     * user.
     */
    private void saveOperationLog(CommandContext commandContext, Long lastTaskId) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();

        // The time comes from the engine clock, not the system clock.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(lastTaskId);
        operationLog.setCreateDate(date);
        operationLog.setType("withdraw");
        // The request user id is text and is parsed as a long.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        operationLog.setOwnerId(userId);
        operationLog.setOwner(WfUtils.findUserName(userId));
        operationLog.setNote(WfUtils.getPromptWordLocaleString("撤回任务", "WithdrawTaskCmd_11", "bos-wf-engine"));
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }
}
