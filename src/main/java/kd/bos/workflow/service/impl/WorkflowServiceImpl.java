/*
 * Implements both workflow service interfaces by delegating to the default process engine. Each
 * call fetches the engine's runtime, task, repository, history or management service afresh and
 * forwards the arguments, sometimes reordered or converted. Work that needs the engine's command
 * context, such as scheduling jobs or inserting an event job, is wrapped in a Command run through
 * the management service. Several methods build on others here: completeTask by business key finds
 * the task and then calls completeTask by id, and the count queries build on getTaskCounts. The
 * only state held by an instance is the per-class cache behind getService.
 */
package kd.bos.workflow.service.impl;

import kd.bos.bec.engine.EventConstants;
import kd.bos.workflow.engine.impl.util.ExtractMultiLanguageWordsUtil;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryCorrectUtils;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.api.EnabledProcessInfo;
import kd.bos.db.DBRoute;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.LocaleString;
import java.util.LinkedHashMap;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFDecisionOption;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.ThirdCommentInfo;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.engine.pojo.BusinessObject;
import org.apache.commons.beanutils.MethodUtils;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.basedata.role.WorkflowRole;
import kd.bos.workflow.basedata.role.WorkflowRoleResult;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.ManagementService;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.util.BillSummaryRebuildUtil;
import kd.bos.workflow.engine.impl.util.taskrule.VerifyConditionUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.exception.WFEngineException;
import kd.bos.workflow.service.WorkflowService;

/**
 * The workflow service the host and the applications call. It hands each call to the services of
 * the default process engine.
 */
public class WorkflowServiceImpl implements WorkflowService, IWorkflowService {

    /**
     * The event type put under EVENT_TYPE for every job that triggerEventSubscribeJobs creates.
     */
    private static final String ENTITYEVENT = "entityEvent";

    /**
     * A per-object cache behind getService, separate from ServiceFactory's cache, which is keyed
     * by class name.
     */
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    @Override
    public RuntimeService getRuntimeService() {
        // The engine is looked up on each call instead of being held in a field, so each getter
        // returns the service of whatever engine ProcessEngines gives as default at that moment.
        return ProcessEngines.getDefaultProcessEngine().getRuntimeService();
    }

    @Override
    public TaskService getTaskService() {
        return ProcessEngines.getDefaultProcessEngine().getTaskService();
    }

    @Override
    public RepositoryService getRepositoryService() {
        return ProcessEngines.getDefaultProcessEngine().getRepositoryService();
    }

    @Override
    public HistoryService getHistoryService() {
        return ProcessEngines.getDefaultProcessEngine().getHistoryService();
    }

    @Override
    public ManagementService getManagementService() {
        return ProcessEngines.getDefaultProcessEngine().getManagementService();
    }

    /** One instance per requested class, made with its no-argument constructor. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> clazz) {
        // computeIfAbsent on the concurrent map means two threads asking for the same class share
        // one instance.
        return (T) services.computeIfAbsent(clazz, c -> {
            try {
                // Needs an accessible no-argument constructor; if creation fails, nothing is
                // cached and a later call tries again.
                return c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new WFEngineException("service not created: " + c.getName(), e);
            }
        });
    }

    @Override
    public List<MessageServiceConfig> getMessageServiceConfigs() {
        return getRepositoryService().getMessageConfigs();
    }

    @Override
    public void startProcessInstanceByKeyAndVersion(String processDefinitionKey, String version, String businessKey,
            Map<String, Object> variables) {
        // The lookup runs as a command so that it can use the command context's definition entity
        // manager.
        ProcessDefinition procDef = getManagementService().executeCommand(new Command<ProcessDefinition>() {
            @Override
            public ProcessDefinition execute(CommandContext commandContext) {
                return commandContext.getProcessDefinitionEntityManager()
                        .findProcessDefinitionByKeyAndVersion(processDefinitionKey, version);
            }
        });
        // A missing definition throws with the key and the version, e.g. key leave and version 2
        // give "process definition leave-2 not found".
        if (procDef == null) {
            throw new WFEngineException(String.format("process definition %s-%s not found", processDefinitionKey, version));
        }
        // The cast assumes the entity manager returns a ProcessDefinitionEntity; the instance is
        // started by that definition's id, not by its key.
        getRuntimeService().startProcessInstanceById(((ProcessDefinitionEntity) procDef).getId(), businessKey, variables);
    }

    /** Applies the rule to the user's existing tasks (called on the worker thread of the rule). */
    @Override
    public void applyRuleToExistTask(Long userId, Long ruleId, String scene) {
        // Wrapped in a command so that the rule calculation runs inside an engine command context;
        // the command returns null as its Void result.
        getManagementService().executeCommand(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {
                VerifyConditionUtils.executeTaskRuleCalculate(userId, ruleId, scene);
                return null;
            }
        });
    }

    /** Files the user's existing tasks into the folder (called on the worker thread of the folder). */
    @Override
    public void addExistTaskToFold(Long userId, Long folderId, boolean async) {
        getTaskService().executeFodler(userId, folderId, false);
    }

    @Override
    public boolean hasTrueCondition(String condition, VariableScope variableScope) {
        return getRuntimeService().hasTrueCondition(condition, variableScope);
    }

    /**
     * Raises the entity event "entity.operation" for the bills: one event dispatch job, sent to
     * the queue once the command's transaction ends.
     */
    @Override
    public void triggerEventSubscribeJobs(DynamicObject[] bills, String operation, Map<String, Object> eventPlus) {
        // A null or empty array raises nothing and runs no command.
        if (bills == null || bills.length == 0) {
            return;
        }
        // The entity number comes from the first bill only, so all bills passed in must belong to
        // one entity.
        String entityNumber = bills[0].getDataEntityType().getName();
        List<String> businessKeys = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Primary keys are turned into strings, e.g. 1001L becomes "1001".
            businessKeys.add(String.valueOf(bill.getPkValue()));
        }
        Map<String, Object> params = new HashMap<>();
        params.put(EventConstants.EVENT_TYPE, ENTITYEVENT);
        // The event number joins entity and operation with a dot, e.g. entity demo_bill and
        // operation save give "demo_bill.save".
        params.put(EventConstants.EVENT_PARAMS_EVENTNUMBER, String.format("%s.%s", entityNumber, operation));
        params.put(EventConstants.EVENT_PARAMS_ENTITYNUMBER, entityNumber);
        params.put(EventConstants.EVENT_PARAMS_OPERATION, operation);
        params.put(EventConstants.EVENT_PARAMS_BUSINESSKEYS, businessKeys);
        getManagementService().executeCommand(new Command<EvtJobEntity>() {
            @Override
            public EvtJobEntity execute(CommandContext commandContext) {
                EvtJobManager jobManager = commandContext.getEvtJobManager();
                EvtJobEntity job = jobManager.createEventDispatchJob(params, eventPlus);
                // The job is only inserted here; its queue send waits for the close listener, so
                // the message follows the insert made within this command.
                commandContext.getEvtJobEntityManager().insert(job);
                // A one-element list, because sendMqDirect takes a list; the listener captures it.
                List<EvtJobEntity> jobs = new ArrayList<>(1);
                jobs.add(job);
                commandContext.addCloseListener(new DefaultCommandContextCloseListener("triggerEventSubscribeJobs") {
                    @Override
                    public void closed(CommandContext commandContext) {
                        EvtJobUtil.sendMqDirect(jobs);
                    }
                });
                // The job is the command's result, but this method is void and drops it.
                return job;
            }
        });
    }

    /** Raises the event of the given number with the JSON arguments; null when none subscribes. */
    @Override
    public Object triggerEventSubscribe(String eventNumber, String argsJsonStr) {
        // EventTriggerCmd does all the work, and its result is returned unchanged.
        return getManagementService().executeCommand(new EventTriggerCmd(eventNumber, argsJsonStr));
    }

    @Override
    public void completeTaskForNewPage(Long taskId, Long userId, String approveResult, String userComments,
            Map<String, Object> variables) {
        // A caller's map is changed in place: auditNumber and auditMessage replace any entries
        // already under those keys.
        Map<String, Object> vars = variables == null ? new HashMap<>() : variables;
        vars.put("auditNumber", approveResult);
        vars.put("auditMessage", userComments);
        getTaskService().complete(taskId, userId, vars);
    }

    @Override
    public void completeCallActivity(Long executionId, Map<String, Object> variablesForParent) {
        getRuntimeService().completeCallActivity(executionId, variablesForParent);
    }

    // ------------------------------------------------------------ IWorkflowService

    @Override
    public Map<String, Object> withdrawTransferTask(Long taskId, Long userId) {
        return getTaskService().withdrawTansferTask(taskId, userId);
    }

    @Override
    public void withdrawTask(Long taskId, Long userId) {
        getTaskService().withdrawTask(taskId, userId);
    }

    @Override
    public void withdrawTaskByBusinessKeyAndUserId(String businessKey, Long userId) {
        TaskService taskService = getTaskService();
        // First finds the user's latest historic task of the bill, then withdraws it as
        // withdrawTask does.
        taskService.withdrawTask(taskService.getLatestHiTaskIdByBusinessKeyAndUserId(businessKey, userId), userId);
    }

    @Override
    public void withdrawCoordinateTaskReply(Long taskId, Long userId) {
        getTaskService().taskCoordinateWithdrawNewCmd(taskId, userId);
    }

    @Override
    public void taskCoordinateReply(Long taskId, ILocaleString replyContent, Map<String, Object> dataMap, Long userId) {
        getTaskService().taskCoordinateReply(taskId, replyContent, dataMap, userId);
    }

    @Override
    public BatchOperateResult taskCirculateForBatch(List<Long> taskIds, List<Long> assignees, Long transferFromId,
            ILocaleString message) {
        return getTaskService().taskCirculateForBatch(taskIds, assignees, transferFromId, message);
    }

    /** The records of every process of the bill when allRecord, else without repeats. */
    @Override
    public List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean allRecord) {
        // queryApprovalRecord gets the negated flag, e.g. allRecord true passes false; the key and
        // the entity number also swap places.
        return getTaskService().queryApprovalRecord(businessKey, entityNumber, !allRecord);
    }

    @Override
    public void revokeSuspendProcessInstancesByIds(Long processInstanceId) {
        // Only the instance id is given; the first argument is always null.
        getManagementService().revokeSuspendProcessInstancesByIds(null, processInstanceId);
    }

    @Override
    public void suspendProcessInstanceByProcessInstanceId(Long processInstanceId) {
        getManagementService().suspendProcessInstanceByProcessInstanceId(processInstanceId);
    }

    @Override
    public void jumpToNode(Long processInstanceId, String destId, String srcId) {
        // This method takes the destination before the source, but the management service takes
        // the source first, so the two are swapped here.
        getManagementService().jumpToNode(processInstanceId, srcId, destId);
    }

    @Override
    public void jumpToNodeWithReason(Long processInstanceId, String destId, String srcId, ILocaleString reason) {
        // The same swap as in jumpToNode, with false passed as the extra flag and the reason
        // forwarded.
        getManagementService().jumpToNode(processInstanceId, srcId, false, destId, reason);
    }

    @Override
    public void abortProcessInstance(Long processInstanceId) {
        getManagementService().abandonProInstance(processInstanceId);
    }

    @Override
    public IPreComputorRecord getPreComputorRecord(Long processInstanceId) {
        return getTaskService().getPreComputorRecord(processInstanceId);
    }

    @Override
    public Long getProcessInstanceIdByBusinessKeyAndEntityNumber(String businessKey, String entityNumber) {
        return getRuntimeService().getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
    }

    @Override
    public void tryTriggerProcess(String businessKey, String operation, String entityNumber, Map<String, Object> variables) {
        // The bill is loaded first; if it is missing, the call throws with the entity and the key,
        // e.g. "bill demo_bill 42 not found".
        DynamicObject bill = WfUtils.findBusinessObject(businessKey, entityNumber);
        if (bill == null) {
            throw new WFEngineException(String.format("bill %s %s not found", entityNumber, businessKey));
        }
        // The array overload then does the work, with a one-bill array.
        tryTriggerProcess(new DynamicObject[] { bill }, operation, variables);
    }

    @Override
    public void tryTriggerProcess(DynamicObject[] bills, String operation, Map<String, Object> variables) {
        // The runtime service hands back the address jobs; they are saved and sent here.
        List<JobEntity> jobs = getRuntimeService().tryTriggerProcess(bills, operation, null, variables);
        // With null or no jobs, no command runs.
        if (jobs == null || jobs.isEmpty()) {
            return;
        }
        // All jobs are scheduled inside one command, so they share one command context.
        getManagementService().executeCommand(new Command<Void>() {
            @Override
            public Void execute(CommandContext commandContext) {
                for (JobEntity job : jobs) {
                    commandContext.getJobManager().scheduleAsyncJob(job);
                }
                return null;
            }
        });
    }

    /** As tryTriggerProcess, for a business event: the address jobs are saved and sent here too. */
    public List<JobEntity> tryTriggerProcessByEvent(String entityNumber, String[] businessKeys, String eventNumber,
            Map<String, Object> variables) {
        // Unlike the overloads above, this method also returns the jobs, and it returns null if
        // the runtime service gave null.
        List<JobEntity> jobs = getRuntimeService().tryTriggerProcessByEvent(entityNumber, businessKeys, eventNumber, variables);
        if (jobs != null && !jobs.isEmpty()) {
            getManagementService().executeCommand(new Command<Void>() {
                @Override
                public Void execute(CommandContext commandContext) {
                    for (JobEntity job : jobs) {
                        commandContext.getJobManager().scheduleAsyncJob(job);
                    }
                    return null;
                }
            });
        }
        return jobs;
    }

    public void tryCloseBizFlow(List<String> businessKeys) {
        getRuntimeService().tryCloseBizFlow(businessKeys);
    }

    public void tryMountTargetBySrcBill(Map<String, List<BusinessObject>> businessPossibleNodes) {
        getRuntimeService().tryMountTargetBySrcBill(businessPossibleNodes);
    }

    @Override
    public void addProcessRelationPerson(Long processInstanceId, List<Long> assigneeIds) {
        getTaskService().addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    @Override
    public void addProcessRelationPerson(String entityNumber, String businessKey, List<Long> assigneeIds) {
        // Finds the instance from the bill first; a bill with no process throws instead of being
        // skipped.
        Long processInstanceId = getProcessInstanceIdByBusinessKeyAndEntityNumber(businessKey, entityNumber);
        if (processInstanceId == null) {
            throw new WFEngineException(String.format("no process of bill %s %s", entityNumber, businessKey));
        }
        addProcessRelationPerson(processInstanceId, assigneeIds);
    }

    @Override
    public Comment createNewComment() {
        // The comment is only built here, not saved.
        return new CommentEntityImpl();
    }

    @Override
    public void updateTrdRelatedProcComment(String relatedProc, Comment comment) {
        getTaskService().updateTrdRelatedProcComment(relatedProc, comment);
    }

    @Override
    public DynamicObjectCollection getApplyTasksByStartId(int start, int limit, String userId, Map<String, String> filters) {
        // Each filter adds a LIKE clause with a placeholder, and its value goes into params rather
        // than into the SQL text.
        StringBuilder filterSql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        appendLike(filterSql, params, filters, "subject", " and b.fsubject like ? ");
        appendLike(filterSql, params, filters, "entityName", " and b.fentrabillname like ? ");
        // Clauses and params are added in the same order, which keeps each placeholder matched to
        // its value.
        return getTaskService().getApplyTasksDataForApi(start, limit, userId, filterSql.toString(), params);
    }

    @Override
    public DynamicObjectCollection getHandledTasksByUserId(int start, int limit, String userId, Map<String, String> filters,
            String orderBy) {
        StringBuilder filterSql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        appendLike(filterSql, params, filters, "subject", " and b.fsubject like ? ");
        // billno filters on alias a, while subject and entity name filter on alias b.
        appendLike(filterSql, params, filters, "billno", " and a.fbillno like ? ");
        appendLike(filterSql, params, filters, "entityName", " and b.fentityname like ? ");
        // terminalType is passed as a plain value, not as a LIKE filter.
        String showType = filters == null ? null : filters.get("terminalType");
        return getTaskService().getHistoryTasksDataForApi(start, limit, userId, filterSql.toString(), showType, params,
                orderBy);
    }

    /**
     * Adds the clause and a %value% parameter only when the filter has a non-empty value, e.g.
     * subject "pay" adds the clause and "%pay%"; a null map or a missing key adds nothing.
     */
    private static void appendLike(StringBuilder filterSql, List<Object> params, Map<String, String> filters, String key,
            String sql) {
        String value = filters == null ? null : filters.get(key);
        if (WfUtils.isNotEmpty(value)) {
            filterSql.append(sql);
            params.add("%" + value + "%");
        }
    }

    @Override
    public DynamicObjectCollection getApplyedProcessAssistantCollection(Long userId, Integer start, Integer limit,
            String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
        // A null map becomes an empty one, so all three lookups give null; the values are cast to
        // String, so a value of any other type throws ClassCastException.
        Map<String, Object> filter = paramFilter == null ? new HashMap<>() : paramFilter;
        return getTaskService().getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter,
                timeFilter, null, (String) filter.get("beginDate"), (String) filter.get("endDate"),
                (String) filter.get("entityName"));
    }

    @Override
    public String addSign(Long taskId, AddSignInfo addSignInfo) {
        return getTaskService().addSign(taskId, addSignInfo);
    }

    @Override
    public List<String> getArchiveRouteKeys(String archiveEntity, List<ArchiveRouteIndexCondition> conditions) {
        // A new ArchiveService from create() does this, not the engine.
        return ArchiveService.create().getArchiveRouteKeys(archiveEntity, conditions);
    }

    @Override
    public WorkflowRoleResult updateWorkflowRole(List<WorkflowRole> roles) {
        return getManagementService().updateWorkflowRoleApi(roles);
    }

    @Override
    public void rebuildBillSummaryConfigRuntimeMeta(DynamicObject billSummaryConfig) {
        BillSummaryRebuildUtil.rebuildBillSummaryConfigRuntimeMeta(billSummaryConfig);
    }

    // ------------------------------------------------ members reached through the open API services

    @Override
    public void addComment(Comment comment) {
        getTaskService().addComment(comment);
    }

    @Override
    public DynamicObjectCollection getCommentsByTaskId(Long taskId) {
        return getTaskService().getCommentsByTaskId(taskId);
    }

    @Override
    public ThirdCommentInfo createNewTrdComment() {
        return new ThirdCommentInfo();
    }

    @Override
    public void addTrdComment(ThirdCommentInfo trdComment) {
        getTaskService().addTrdComment(trdComment);
    }

    @Override
    public void completeTask(Long taskId, Long userId, String decOptionNumber, String auditMessage) {
        WFDecisionOption option = null;
        // The decision option is matched by number among the task's options, and the first match
        // ends the search.
        List<WFDecisionOption> options = getTaskService().getApprovalDecisionOptions(taskId);
        if (options != null) {
            for (WFDecisionOption item : options) {
                // Options with a null number are skipped, and the comparison is case-sensitive.
                if (item.getNumber() != null && item.getNumber().equals(decOptionNumber)) {
                    option = item;
                    break;
                }
            }
        }
        // An unknown number, or a task with no options, throws before anything is completed.
        if (option == null) {
            throw new WFEngineException(String.format("task %s has no decision option %s", taskId, decOptionNumber));
        }
        Map<String, Object> vars = new HashMap<>();
        vars.put("auditNumber", option.getNumber());
        vars.put("auditType", option.getAuditType());
        // auditName is left out when the option has no name.
        if (option.getName() != null) {
            vars.put("auditName", option.getName());
        }
        // A null message becomes an empty string.
        vars.put("auditMessage", auditMessage == null ? "" : auditMessage);
        getTaskService().complete(taskId, userId, vars);
    }

    @Override
    public void completeTask(String businessKey, String nodeId, Long userId, String decOptionNumber, String auditMessage,
            boolean checkUser) {
        // Tasks are matched by business key and node id, and only the first one found is used.
        List<TaskEntity> tasks = getTaskService().findTasksByFilter(new QFilter[] {
                new QFilter("businesskey", QCP.equals, businessKey),
                new QFilter("taskdefinitionkey", QCP.equals, nodeId) });
        if (tasks == null || tasks.isEmpty()) {
            throw new WFEngineException(String.format("no active task of node %s for bill %s", nodeId, businessKey));
        }
        Long taskId = tasks.get(0).getId();
        // The participant check runs only when checkUser is true; otherwise the user id is passed
        // on unchecked.
        if (checkUser && !WfPermUtils.isTaskParticipantByType(taskId, userId, "participant")) {
            throw new WFEngineException(String.format("user %s is not a participant of task %s", userId, taskId));
        }
        // Completion then goes through completeTask by id, with its option lookup.
        completeTask(taskId, userId, decOptionNumber, auditMessage);
    }

    @Override
    public Map<String, String> batchAgreeTaskWithUserId(String taskIds, ILocaleString message, Long userId) {
        // The result keeps the order of the ids given and maps each one to "success", a reason or
        // an exception message.
        Map<String, String> result = new LinkedHashMap<>();
        if (WfUtils.isEmpty(taskIds)) {
            return result;
        }
        // The message is resolved once, in the current locale, and used for every task.
        String msg = message == null ? "" : message.getLocaleValue();
        // Ids are separated by commas and trimmed, and empty pieces are skipped, e.g. "1, 2,,3"
        // handles 1, 2 and 3.
        for (String id : taskIds.split(",")) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            try {
                // A non-numeric id throws NumberFormatException, and the catch records it as that
                // id's result.
                Long taskId = Long.valueOf(trimmed);
                String agree = null;
                List<WFDecisionOption> options = getTaskService().getApprovalDecisionOptions(taskId);
                if (options != null) {
                    for (WFDecisionOption option : options) {
                        // The first option with audit type approve is the one used.
                        if ("approve".equals(option.getAuditType())) {
                            agree = option.getNumber();
                            break;
                        }
                    }
                }
                // A task with no approve option gets a reason and is skipped without throwing.
                if (agree == null) {
                    result.put(trimmed, "no approve decision option");
                    continue;
                }
                // Each task is completed on its own, so a failure does not stop the rest or undo
                // earlier completions.
                completeTask(taskId, userId, agree, msg == null ? "" : msg);
                result.put(trimmed, "success");
            } catch (RuntimeException e) {
                // The recorded text is null for exceptions that carry no message.
                result.put(trimmed, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public TaskInfo findTaskById(Long taskId) {
        return getTaskService().getTask(taskId);
    }

    @Override
    public void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participants) {
        getTaskService().updateTaskInfoAndParticipant(taskInfo, participants);
    }

    @Override
    public List<WFDecisionOption> getApprovalDecisionOptions(Long taskId) {
        return getTaskService().getApprovalDecisionOptions(taskId);
    }

    @Override
    public List<WFRejectNodesModel> getRejectNodes(Long taskId, String decisionOptionNumber) {
        return getTaskService().getRejectNode(taskId, decisionOptionNumber);
    }

    @Override
    public Map<String, Object> getPageVariables(Long taskId) {
        return getTaskService().getPageVariables(taskId);
    }

    @Override
    public Map<String, Map<String, List<Long>>> getNextUseableUserAndScope(Long taskId, String auditNumber) {
        return getTaskService().getNextUseableUserAndScope(taskId, auditNumber);
    }

    @Override
    public void assignNextParticipant(Long taskId, Map<String, List<String>> dynParticipants) {
        getTaskService().assignNextParticipant(taskId, dynParticipants);
    }

    @Override
    public List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String type) {
        return getTaskService().getAuditAllowModifiedFields(taskId, type);
    }

    @Override
    public List<IApprovalRecordItem> getAutoCoorinateUsers(Long taskId) {
        return getTaskService().getAutoCoordinateRecordCmd(taskId);
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        // The entity number comes from the newest historic process instance of the bill by
        // creation date; with no instance it is null and is passed on as null.
        String entityNumber = DB.query(DBRoute.workflow,
                "select fentitynumber from t_wf_hiprocinst where fbusinesskey = ? order by fcreatedate desc",
                new Object[] { businessKey }, rs -> rs.next() ? rs.getString(1) : null);
        // false here gives the same records as getApprovalRecords with allRecord true.
        return getTaskService().queryApprovalRecord(businessKey, entityNumber, false);
    }

    @Override
    public List<IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
        return getTaskService().getAllApprovalRecordInclCoordinate(businessKey);
    }

    @Override
    public BatchOperateResult taskReminders(Long processInstanceId, ILocaleString reminderMsg) {
        // The single instance id is wrapped in an array for the batch reminder.
        return getTaskService().taskReminders(new Long[] { processInstanceId }, reminderMsg);
    }

    @Override
    public void taskTransferNew(Long taskId, Long transfererId, String transferOpinion, Boolean transferSubscribe,
            Long userId) {
        // The plain opinion is wrapped in a LocaleString, and TRUE is passed as the final flag.
        getTaskService().taskTransfer(taskId, transfererId, new LocaleString(transferOpinion), transferSubscribe, userId,
                Boolean.TRUE);
    }

    @Override
    public String taskCoordinateNew(Long taskId, List<Long> userIds, ILocaleString coordinateMsg, Boolean isPublic,
            Long userId) {
        // FALSE goes in as the second argument, and isPublic moves to the end.
        return getTaskService().taskCoordinateRequest(taskId, Boolean.FALSE, userIds, coordinateMsg, userId, isPublic);
    }

    @Override
    public String taskCoordinateRequestWithdraw(Long taskId, List<Long> coordinaterIds, Long userId) {
        return getTaskService().taskCoordinateRequestWithdraw(taskId, coordinaterIds, userId);
    }

    @Override
    public Map<String, Object> taskCirculate(Long taskId, List<Long> userIds, ILocaleString circulationMsg) {
        // The fourth argument is always null.
        return getTaskService().taskCirculation(taskId, userIds, circulationMsg, null);
    }

    @Override
    public String addSignByAdmin(Long procInstId, String activityId, AddSignInfo addSignInfo) {
        return getTaskService().addSignByAdmin(procInstId, activityId, addSignInfo);
    }

    @Override
    public String addSignClearByAdmin(Long procInstId, String activityId) {
        return getTaskService().addSignClearByAdmin(procInstId, activityId);
    }

    @Override
    public Boolean existProcDefByEntityNumber(String entityNumber) {
        return getRuntimeService().existProcDefByEntityNumber(entityNumber);
    }

    @Override
    public List<EnabledProcessInfo> getEnabledProcesses(DynamicObject bill, String operation) {
        return getRuntimeService().getEnabledProcesses(bill, operation);
    }

    @Override
    public DynamicObjectCollection getToHandleTasksByUserId(int start, int limit, String userId,
            Map<String, String> filters, String orderBy) {
        StringBuilder filterSql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        appendLike(filterSql, params, filters, "subject", " and b.fsubject like ? ");
        appendLike(filterSql, params, filters, "billno", " and a.fbillno like ? ");
        appendLike(filterSql, params, filters, "entityName", " and b.fentityname like ? ");
        String showType = filters == null ? null : filters.get("terminalType");
        return getTaskService().getTasksDataForApi(start, limit, userId, filterSql.toString(), showType, params,
                orderBy);
    }

    @Override
    public DynamicObjectCollection getApplyedProcessAssistantDatas(Long userId, int start, int limit,
            String starterOrSubjectFilter, String timeFilter, Map<String, Object> paramFilter) {
        // Does the same as getApplyedProcessAssistantCollection; the int start and limit are boxed
        // to Integer.
        return getApplyedProcessAssistantCollection(userId, start, limit, starterOrSubjectFilter, timeFilter,
                paramFilter);
    }

    @Override
    public Map<String, Integer> getTaskCounts(String userId) {
        // All four count types start at 0 in a fixed order, so a type with no summary row still
        // appears.
        Map<String, Integer> counts = new LinkedHashMap<>();
        counts.put(QuantitySummaryInfo.TOHANDLE, 0);
        counts.put(QuantitySummaryInfo.HANDLED, 0);
        counts.put(QuantitySummaryInfo.TOAPPLY, 0);
        counts.put(QuantitySummaryInfo.APPLYED, 0);
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        // The user id is parsed with Long.valueOf, so a non-numeric id throws
        // NumberFormatException.
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(Long.valueOf(userId), infos);
        for (QuantitySummaryInfo info : infos) {
            // Rows of the same type add up, e.g. two to-handle rows of 3 and 4 give 7; a type
            // outside the four is added as a new key.
            counts.merge(info.getDataType(), info.getQuantitysum(), Integer::sum);
        }
        return counts;
    }

    @Override
    public int getTaskCountByType(String userId, String type) {
        // A null type means to-handle; any other type is lower-cased before the lookup.
        String key = type == null ? QuantitySummaryInfo.TOHANDLE : type.toLowerCase();
        Integer count = getTaskCounts(userId).get(key);
        // A type not among the keys throws rather than giving 0.
        if (count == null) {
            throw new WFEngineException(String.format("unknown task count type %s", type));
        }
        return count;
    }

    @Override
    public Map<String, Integer> getTaskEntityName(Long userId, String type) {
        // A null or empty type means to-handle; the summary rows are then grouped by bill type and
        // their counts summed.
        String dataType = WfUtils.isEmpty(type) ? QuantitySummaryInfo.TOHANDLE : type.toLowerCase();
        Map<String, Integer> result = new LinkedHashMap<>();
        List<QuantitySummaryInfo> infos = new ArrayList<>();
        MessageQuantitySummaryCorrectUtils.getMessageQuantitySummary(userId, dataType, infos);
        for (QuantitySummaryInfo info : infos) {
            result.merge(info.getBillType(), info.getQuantitysum(), Integer::sum);
        }
        return result;
    }

    @Override
    public List<Long> getWorkflowMultiLanguageIdsByAppId(String applicationId) {
        return ExtractMultiLanguageWordsUtil.getWorkflowMultiLanguageIds(applicationId);
    }

    @Override
    public Map<String, Object> getWorkflowMultiLanguageWords(Long resourceId) {
        return ExtractMultiLanguageWordsUtil.getMultiLanguageWords(resourceId);
    }

    @Override
    public void applyWorkflowMultiLanguageWords(Map<String, Object> mutiLangDatas) {
        ExtractMultiLanguageWordsUtil.applyMultiLanguageWords(mutiLangDatas);
    }

    @Override
    public Map<String, Object> makeWorkflowMultiLanguagePackage(Map<String, Object> mutiLangDatas) {
        return ExtractMultiLanguageWordsUtil.makeMultiLanguagePackage(mutiLangDatas);
    }

    /** The app side of a plug-in call through the service: makes the plug-in and calls its method on the arguments. */
    @Override
    public Object invokeBizPlugin(String plugin, String method, Object[] args) {
        try {
            // A new plug-in instance is made on each call, and MethodUtils picks a method whose
            // parameters accept the given arguments.
            return MethodUtils.invokeMethod(TypesContainer.createInstance(plugin), method, args);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the method is unwrapped: a runtime exception propagates
            // as it is, and a checked one is wrapped with its text.
            Throwable cause = e.getTargetException();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new WFEngineException(String.valueOf(cause), cause);
        } catch (ReflectiveOperationException e) {
            // Lookup failures, e.g. no matching method, are wrapped as well.
            throw new WFEngineException(String.valueOf(e), e);
        }
    }

    /** The app side of a custom bill relation: makes the relation class and calls its method, as for a plug-in. */
    @Override
    public Object invokeBillRelationMethod(String relationClass, String method, Object[] args) {
        // The call goes through invokeBizPlugin unchanged, so the relation class is created and
        // invoked exactly as a plug-in is.
        return invokeBizPlugin(relationClass, method, args);
    }
}
