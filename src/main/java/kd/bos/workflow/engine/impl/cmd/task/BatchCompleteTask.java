/*
 * Completes a batch of workflow tasks in one command and, on the normal path, returns a JSON
 * summary of successes and failures. execute follows one of two paths. With compensation set, it
 * completes each found task one at a time using parameters from getAuditParameters, writes
 * comments, fires one completion event and may hand composite tasks to RevoteCompositeTaskIdCmd.
 * Otherwise it fills default audit variables and screens each task for forced signature, audit
 * category, permission and branch-reject conflicts. The surviving tasks go to TaskHelper for one
 * quick batch completion, followed by logs and compensation jobs. The shared variables map is
 * mutated along the way, so later steps read keys that earlier steps wrote, and a handled-request
 * cache keyed by the task ids blocks repeated submissions until the finally block clears it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.SignatureUtils;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskCompleteEventParams;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.exception.WFBizException;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;
import kd.bos.workflow.exception.WFObjectNotFoundException;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * 批量提交任务
 */
public class BatchCompleteTask implements Command<java.lang.String> {
    /**
     * Key in variables that can switch off composite-task handling in the compensation path. A
     * missing or blank value means on, and isNeedDealWithCompositeTask writes false into the map
     * once it decides on.
     */
    public static final String DEALWITHCOMPOSITETASK = "dealWithCompositeTask";
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Ids to complete. This stays null when the command is built from a single TaskEntity or from
     * an empty id string, and execute then relies on task instead.
     */
    private Long[] taskids;
    private ILocaleString opinion;
    /**
     * When true, execute runs the compensation path and returns before the duplicate-request
     * check.
     */
    private boolean compensation = false;// 是否补偿
    /**
     * Shared audit variables. The constructors store the caller's map reference, and execute,
     * getAuditParameters, isNeedDealWithCompositeTask and handleApiAndBatchSignature all write
     * into this same map.
     */
    private Map<String, Object> variables;
    private boolean verify = false;// 是否需要验证当前人是否有权力处理任务
    /**
     * getUserId falls back to the request's user id when this is empty and caches that value here.
     */
    private Long userId;// 当前处理人id
    /**
     * A task given directly; when set it replaces the id lookup, and its id alone forms the
     * duplicate-request key.
     */
    private TaskEntity task;
    /**
     * Overrides the async flag passed to quickBatchCompleteTask; null means async only when more
     * than one task was loaded.
     */
    private Boolean asyncTodo = null;
    /**
     * Joins a process instance id and a fork-path mark into a key for filterConflictingTasks, e.g.
     * "1001" and "$b" give "1001.$b".
     */
    private static final String LITERALPOINT = "%s.%s";
    /**
     * Filled by parseEventParams once per task completed in the compensation path, then sent whole
     * in a single completion event.
     */
    private List<TaskCompleteEventParams> taskCompleteEventParams = new ArrayList<>();
    /**
     * 表达式作用域时任务未选中分支时残存对应影射控制参数键
     */
    private static final String JOINNODEREJECTKEY = "lfn";

    // taskid以逗号分割
    public BatchCompleteTask(String taskIds, ILocaleString opinion, boolean verify, Map<String, Object> variables) {
        // An empty string leaves taskids null. Each comma-separated part must parse as a Long, or
        // Long.valueOf throws NumberFormatException; e.g. "11,12" gives {11, 12}.
        if (WfUtils.isNotEmpty(taskIds)) {
            String[] arrs = taskIds.split(",");
            taskids = new Long[arrs.length];
            int i = 0;
            for (String val : arrs) {
                taskids[i] = Long.valueOf(val);
                i++;
            }
        }

        // A non-blank userId entry in variables becomes the acting user and must already be a Long
        // for the cast to succeed.
        if ((variables != null) && (StringUtils.isNotBlank(variables.get("userId")))) {
            this.userId = (Long) variables.get("userId");
        }
        this.opinion = opinion;
        this.verify = verify;
        this.variables = variables;
    }

    /**
     * Takes the ids as given; the compensation flag here selects the path in execute, while
     * opinion stays null and verify stays false.
     */
    public BatchCompleteTask(Long[] taskids, Long userId, boolean compensation, Map<String, Object> variables) {
        this.taskids = taskids;
        this.compensation = compensation;
        this.variables = variables;
        this.userId = userId;
    }

    /**
     * Single-id form; userId stays null, so getUserId later falls back to the request's user.
     */
    public BatchCompleteTask(Long taskId, Map<String, Object> variables) {
        this.taskids = new Long[]{taskId};
        this.variables = variables;
    }

    /**
     * Completes one already loaded task. taskids stays null and compensation stays false, so
     * execute takes the normal path with this task as its only element.
     */
    public BatchCompleteTask(TaskEntity task, Long userId, Map<String, Object> variables, Boolean asyncTodo,
                             boolean verify) {
        this.task = task;
        this.variables = variables;
        this.userId = userId;
        this.asyncTodo = asyncTodo;
        this.verify = verify;
    }

    /**
     * Returns null from the compensation path, when nothing was given, or on a repeated request. A
     * compensation run that finds no task returns a message instead. Otherwise it returns a JSON
     * string with success, failedCount, successCount, result, message, successIds, failList and
     * opType.
     */
    @Override
    public java.lang.String execute(CommandContext commandContext) {
        JSONObject jsonObject = new JSONObject();
        JSONArray successIds = new JSONArray();
        // balance counts requested ids that the lookup did not return; e.g. 5 ids with 3 found
        // gives 2, which is later added to failedCount.
        int failedCount = 0, successCount = 0, balance = 0;
        ArrayList<String> failList = new ArrayList<>();
        StringBuilder result = new StringBuilder();
        StringBuilder message = new StringBuilder();
        String resultFinal = "", messageFinal = "";
        List<TaskEntity> tasks = null;

        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        IdentityLinkEntityManager identityLinkEntityManager = commandContext.getIdentityLinkEntityManager();
        if (compensation) {// 提交时执行任务代办补偿
            // Looked up with false as the second argument, where the normal path passes true. An
            // empty result is reported using only the first id, taskids[0].
            tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids, false);
            if ((tasks == null) || (tasks.size() == 0)) {
                return String.format(ResManager.loadKDString("任务“%s”已处理。", "BatchCompleteTask_6", "bos-wf-engine"),
                        taskids[0]);
            }

            Map<String, Object> varaibles = null;
            Long taskId = null;
            Long procinstanceId = null;
            // Evaluated once before the loop. The call also writes false into variables, so later
            // reads of that key see composite handling switched off.
            boolean dealWithCompositeTask = isNeedDealWithCompositeTask();
            // The compensation path needs a non-null variables map; unlike the normal path, it
            // never replaces a null map.
            String auditType = (String) variables.get(VariableConstants.AUDITTYPE);
            List<Long> allTaskIds = new ArrayList<>(tasks.size());
            List<TaskEntity> compositeTaskEntities = null;
            for (TaskEntity task : tasks) {
                taskId = task.getId();
                procinstanceId = task.getProcessInstanceId();
                if (dealWithCompositeTask) {
                    // Composite tasks are planned for compensation only for non-reject audit
                    // types. compositeTaskEntities keeps only the list from the last such task,
                    // and that list is what RevoteCompositeTaskIdCmd receives.
                    if (!("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType))) {
                        compositeTaskEntities = planBatchCompensationForCompositeTask(commandContext, taskId,
                                procinstanceId, taskHelper);
                    }
                    // For reject or forceReject, isRevoteCompositeTask returns true without a
                    // query, so every task is collected. For other types, a task is collected only
                    // when it has composite identity links held by other users.
                    boolean isRevoteCompositeTask = isRevoteCompositeTask(task, auditType, identityLinkEntityManager);
                    if (isRevoteCompositeTask) {
                        allTaskIds.add(taskId);
                    }
                }

                // getAuditParameters may return the shared variables map itself rather than a
                // fresh map, so the two puts below can land in this.variables.
                varaibles = getAuditParameters(task);
                varaibles.put(VariableConstants.TASKCOMPENSATION, true);
                varaibles.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
                // nocomment不为空时跳过增加补偿日志信息
                if ((variables.isEmpty()) || (!(variables.get("nocomment") != null))) {
                    // Runs when variables is empty or has no nocomment entry; any non-null
                    // nocomment value skips the comment and its attachment.
                    Comment comment = taskHelper.addComment(taskId, procinstanceId, userId, null, varaibles);
                    taskHelper.addHiAttachment(comment, varaibles);
                }
                // 日志, 针对审批类型处理中的终端
                if (variables.get(VariableConstants.TERMINAL) != null) {
                    // Records the terminal on this task's handle log under the resolved acting
                    // user.
                    taskHelper.updateTaskHandleLogForTasks(commandContext, task.getId(), variables.get(VariableConstants.TERMINAL),
                            getUserId());
                }
                parseEventParams(task, varaibles);
                // The transient flag surrounds only this CompleteTask call and is removed right
                // after it.
                task.setTransientVariable(VariableConstants.SYNCTASKCOMPLATE, true);
                // Each task is completed individually inside this loop, so this path makes one
                // completion call per task rather than one batch call.
                taskHelper.CompleteTask(task, getUserId(), varaibles, true);// 提交任务
                task.removeTransientVariable(VariableConstants.SYNCTASKCOMPLATE);
            }
            // 任务完成事件
            if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
                Map<String, Object> eventMap = new HashMap<>();
                Object auditMsg = null;
                if (varaibles != null) {
                    auditMsg = varaibles.get(VariableConstants.AUDITMESSAGE);
                }
                eventMap.put("auditMessage", auditMsg);
                eventMap.put("taskCompleteEventParams", taskCompleteEventParams);
                new EventTriggerCmd(TaskEventTypeEnum.COMPLATE_TASK_EVENT.getCode(),
                        SerializationUtils.toJsonString(eventMap)).execute(commandContext);
            }

            // The collected ids are handed on only when composite handling was on and at least one
            // id was collected.
            if (dealWithCompositeTask && WfUtils.isNotEmptyForCollection(allTaskIds)) {
                new RevoteCompositeTaskIdCmd(allTaskIds, compositeTaskEntities).execute(commandContext);
            }
            return null;
        }

        // With neither ids nor a task there is nothing to do, so this returns before the request
        // key is built.
        if ((null == taskids) && (this.task == null)) return null;
        // 判断本次请求是否已经处理过了，防止短时间内重复提交
        String key = (this.task != null) ? this.task.getId().toString() :
                WfUtils.listToString(Arrays.asList(this.taskids), ",");
        // If another run already marked the same key, this returns null with no result. The
        // finally block below releases only keys that this run marked.
        if (TaskUtils.handledRequest("BatchCompleteTask", key)) {
            logger.debug("return cause of handledRequest cache");
            return null;
        }

        try {
            if (this.task != null) {
                tasks = new ArrayList<>();
                tasks.add(this.task);
            } else {
                // Ids that are not found are counted in balance rather than failing the batch at
                // once.
                tasks = commandContext.getTaskEntityManager().findByTaskIds(taskids, true);
                int resultSize = (tasks == null) ? 0 : tasks.size();
                balance = taskids.length - resultSize;
            }

            // A null map is replaced so that the puts below work. The replacement also becomes
            // what getAuditParameters, checkIsForceSign and the final opType read.
            if (variables == null) variables = new HashMap<>();

            // auditTime comes from the engine clock on every run, overwriting any value the caller
            // supplied.
            variables.put("auditTime", commandContext.getProcessEngineConfiguration().getClock()
                    .getCurrentTime().getTime());
            if (WfUtils.isNotEmpty(opinion)) {
                variables.put(VariableConstants.AUDITMESSAGE, opinion);
            }
            // Defaults: audit type approve, terminal taken from the request client, and the audit
            // user set only when userId is known. An opinion, if given, overrides any caller audit
            // message.
            if (variables.get(VariableConstants.AUDITTYPE) == null) {
                variables.put(VariableConstants.AUDITTYPE, "approve");
            }
            if (variables.get(VariableConstants.TERMINAL) == null) {
                variables.put(VariableConstants.TERMINAL, RequestContext.get().getClient());
            }
            if (WfUtils.isNotEmpty(userId)) {
                variables.put(VariableConstants.AUDITUSERID, userId);
            }
            // Without asyncTodo, async is true only for more than one task; e.g. one task with
            // asyncTodo null gives false.
            boolean async = true;
            if (asyncTodo != null) {
                async = asyncTodo.booleanValue();
            } else {
                async = tasks.size() > 1;
            }

            if (!variables.isEmpty()) {
                // A batch op type decides the handle way and audit name. approve (any case) keeps
                // the audit type, and any other value forces reject; e.g. "Reject" sets AUDITTYPE
                // to reject. Without a batch type, API calls get a handle way matching their audit
                // type, and other audit types set none.
                if (variables.get(VariableConstants.BATCHOPTYPE) != null) {
                    if ("approve".equalsIgnoreCase((String) variables.get(VariableConstants.BATCHOPTYPE))) {
                        variables.put(VariableConstants.HANDLEWAY, VariableConstants.BATCHAGREE);
                        variables.put(VariableConstants.AUDITNAME, ResManager.loadKDString("同意", "BatchCompleteTask_11", "bos-wf-engine"));
                    } else {
                        variables.put(VariableConstants.HANDLEWAY, VariableConstants.BATCHREJECT);
                        variables.put(VariableConstants.AUDITTYPE, "reject");
                        variables.put(VariableConstants.AUDITNAME, ResManager.loadKDString("驳回", "BatchCompleteTask_12", "bos-wf-engine"));
                    }
                } else if (VariableConstants.TERMIAL_API.equals(variables.get(VariableConstants.TERMINAL))) {
                    String auditType = (String) variables.get(VariableConstants.AUDITTYPE);
                    if ("approve".equalsIgnoreCase(auditType)) {
                        variables.put(VariableConstants.HANDLEWAY, VariableConstants.AGREEAPI);
                    } else if ("reject".equalsIgnoreCase(auditType)) {
                        variables.put(VariableConstants.HANDLEWAY, VariableConstants.REJECTAPI);
                    } else if ("terminate".equalsIgnoreCase(auditType)) {
                        variables.put(VariableConstants.HANDLEWAY, VariableConstants.TERMINATEAPI);
                    }
                }
            }

            List<TaskEntity> ts = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            // checkMap holds the first accepted task per process instance, and needQueryTaskIds
            // gathers every accepted task of an instance that has two or more. Only those
            // instances are checked for conflicts later.
            Map<Long, Set<Long>> checkMap = new HashMap<>();
            Set<Long> needQueryTaskIds = new HashSet<>();
            if (WfUtils.isNotEmptyForCollection(tasks)) {
                Map<String, Boolean> judgeForkTaskCanRejectKeys = new HashMap<>(tasks.size());
                // Only reject and forceReject need the preloaded map of branch keys whose control
                // variable already exists.
                if ("reject".equalsIgnoreCase((String) variables.get(VariableConstants.AUDITTYPE)) || "forceReject".equalsIgnoreCase((String) variables.get(VariableConstants.AUDITTYPE))) {
                    judgeForkTaskCanRejectKeys = getAllForkTaskCanRejectKeys(tasks);
                }
                for (TaskEntity task : tasks) {
                    // Forced-signature tasks fail before the try block, so they never receive the
                    // UPDATEQSDONE transient flag.
                    boolean isForceSign = checkIsForceSign(task, failList, result);
                    if (isForceSign) {
                        failedCount++;
                        continue;
                    }

                    try {
                        // 非审批类任务无法批量处理
                        boolean isAuditTask = BpmnModelUtil.instanceofAuditTask(task.getCategory());
                        if (isAuditTask) {
                            boolean handle = true;
                            if (verify) {// 校验任务处理者是否有权力处理该任务
                                // With verify off, every audit task counts as handled. A failed
                                // permission check skips the task without counting it as either
                                // success or failure.
                                handle = taskHelper.isValidate(task, variables);
                            }
                            if (handle) {
                                // judgeForkTaskCanReject also records the key, so within one batch
                                // the first task of a branch passes and a later task with the same
                                // key throws. The catch below turns that throw into a counted
                                // failure.
                                if (("reject".equalsIgnoreCase((String) variables.get(VariableConstants.AUDITTYPE)) || "forceReject".equalsIgnoreCase((String) variables.get(VariableConstants.AUDITTYPE))) && judgeForkTaskCanReject(task, judgeForkTaskCanRejectKeys)) {
                                    logger.debug(String.format("other nodes within the current branch have been rejected, so the current node can't be rejected. taskId:%s,userId:%s", task.getId(), userId));
                                    throw new WFException(WFErrorCode.completedTaskError(), ResManager.loadKDString("当前节点为分支内部节点，已经有其他分支节点驳回，暂时不能驳回", "BatchCompleteTask_15", "bos-wf-formplugin"));
                                }

                                // E.g. tasks 1 and 2 of instance 9: task 1 goes into checkMap,
                                // then task 2 adds {1, 2} to needQueryTaskIds; a third task adds
                                // itself and 1 again.
                                Long procInstId = task.getProcessInstanceId();
                                Set<Long> checkIds = checkMap.get(procInstId);
                                if (checkIds == null) {
                                    checkIds = new HashSet<>();
                                    checkMap.put(procInstId, checkIds);
                                    checkIds.add(task.getId());
                                } else {
                                    needQueryTaskIds.addAll(checkIds);
                                    needQueryTaskIds.add(task.getId());
                                }

                                // Hidden before completion; filterConflictingTasks makes it
                                // visible again if it is pulled out of the batch.
                                if (task.isDisplay()) {
                                    task.setDisplay(false);
                                    commandContext.getTaskEntityManager().update(task);
                                }
                                successCount++;
                                ts.add(task);
                                sb.append(task.getId()).append(",");

                                // ts and successIds grow together here; later conflict filtering
                                // or a batch failure removes entries from both or clears them.
                                successIds.add(task.getId());
                            }
                        } else {
                            String format = String.format(
                                    ResManager.loadKDString("单据实体：%1$s，单据编码：%2$s，为非审批类任务，无法批量处理。", "BatchCompleteTask_7", "bos-wf-engine"),
                                    task.getEntityName().getLocaleValue(), task.getBillNo());
                            failList.add(format);
                            result.append(format);
                            failedCount++;
                        }
                        // Set for accepted tasks, non-audit tasks and tasks skipped by the
                        // permission check, but not for tasks whose handling threw above.
                        task.setTransientVariable(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
                    } catch (Exception e) {
                        logger.error(e);
                        failedCount++;
                        String LITERAL = ResManager.loadKDString("%1$s：原因：%2$s", "BatchCompleteTask_13", "bos-wf-engine");
                        // Business exceptions report their own message, WFObjectNotFoundException
                        // reports the task as already handled, and anything else uses the generic
                        // system-error text. Each failure line ends with a semicolon, which the
                        // final trim relies on.
                        if ((e instanceof WFBizOperationException) || (e instanceof KDBizException)) {
                            String format = String.format(LITERAL, task.getBillNo(), e.getMessage());
                            failList.add(format);
                            result.append(format).append(";");
                        } else if (e instanceof WFBizException) {
                            String format = String.format(LITERAL, task.getBillNo(), e.getMessage());
                            failList.add(format);
                            result.append(format).append(";");
                        } else if (e instanceof WFObjectNotFoundException) {
                            String format = String.format(LITERAL, task.getBillNo(),
                                    ResManager.loadKDString("任务已处理，无法再次提交。", "BatchCompleteTask_2", "bos-wf-engine"));
                            failList.add(format);
                            result.append(format).append(";");
                        } else {
                            String format = String.format(
                                    ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。", "BatchCompleteTask_3",
                                            "bos-wf-engine"),
                                    task.getBillNo(), e.getMessage());
                            failList.add(format);
                            result.append(format).append(";");
                        }
                    }
                }
            }
            // 不可驳回任务置为待办
            try {
                // Conflict filtering runs only when the config-center value is the string "true"
                // and the batch op type is exactly "reject". The number of filtered tasks moves
                // from successCount to failedCount.
                Object needFilter = WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.KEY_FILTER_CONFLICTINGTASKS);
                if ("true".equals(needFilter) && "reject".equals(variables.get(VariableConstants.BATCHOPTYPE))) {
                    Integer filterCount = filterConflictingTasks(commandContext, ts, needQueryTaskIds, result,
                            successIds);
                    failedCount = failedCount + filterCount;
                    successCount = successCount - filterCount;
                }
                // 提交任务
                taskHelper.quickBatchCompleteTask(ts, getUserId(), async);
                // Runs after the batch completion, on the same ts from which conflicting tasks
                // have already been removed.
                taskHelper.deleteUndealCoordinateTask(commandContext, ts);
                variables.put(VariableConstants.UPDATEQSDONE, Boolean.TRUE);
                variables.put(VariableConstants.SAVEDLOGMARK, "true");
                // 生成审批记录
                taskHelper.addOperationLogForTasks(commandContext, ts, variables, userId);

                // 规划任务补偿定时任务
                taskHelper.planBatchCompensationTaskJob(ts, variables);
                // Everything from the batch completion to this call shares one try, so a failure
                // at any step counts the whole of ts as failed.
                taskHelper.gatherAsyncCompensationData(ts);
            } catch (Exception e) {
                // The system-error text is appended to sb, so it also reaches the wf_task log
                // below.
                sb.append(String.format(ResManager.loadKDString("系统异常：%s", "BatchCompleteTask_9", "bos-wf-engine"),
                        e.getMessage()));
                logger.error(String.format("批量处理任务失败，原因：%s", WfUtils.getExceptionStacktrace(e)));
                // The tasks handed to the batch completion move from the success count to the
                // failure count.
                for (TaskEntity t : ts) {
                    String format = String.format(
                            ResManager.loadKDString("系统异常。单据编码“%1$s”，异常原因：%2$s。", "BatchCompleteTask_3",
                                    "bos-wf-engine"),
                            t.getBillNo(), e.getMessage());
                    failList.add(format);
                    result.append(format).append(";");
                }
                failedCount += ts.size();
                successCount -= ts.size();
                successIds.clear();
            }
            logger.debug("sb val is:" + sb);
            if (sb.length() > 0)
                WfUtils.addLog("wf_task",
                        ResManager.loadKDString("提交审批任务", "BatchCompleteTask_4", "bos-wf-engine"),
                        sb.toString());

        } catch (Exception e) {
            // Errors outside the per-task handling are only logged, and the counts gathered so far
            // are still returned.
            logger.error(WfUtils.getExceptionStacktrace(e));
        } finally {
            // Releases this run's request key whether the batch succeeded or threw.
            TaskUtils.removeHandledRequest("BatchCompleteTask", key);
        }

        // Missing ids produce a single message in total but count as one failure each.
        if (balance > 0) {// 系统缺少，不存在
            failedCount += balance;
            result.append(ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine"))
                    .append(";");
        }

        // Drops the last character; e.g. "A;B;" becomes "A;B". Every append above ends with a
        // separator, so that character is always one.
        if (0 != result.length()) {// 去掉最后一个符号
            resultFinal = result.substring(0, result.toString().length() - 1);
        }
        if (0 != message.length()) {// 去掉最后一个符号
            messageFinal = message.substring(0, message.toString().length() - 1);
        }
        // With no task loaded, failedCount is forced to 1 regardless of earlier counts, and this
        // message replaces any other.
        if (WfUtils.isEmptyForCollection(tasks)) {// 没有查到任务时按失败处理
            failedCount = 1;
            messageFinal = ResManager.loadKDString("任务不存在，可能已被处理。", "BatchCompleteTask_8", "bos-wf-engine");
        }

        jsonObject.put("success", failedCount == 0);
        jsonObject.put("failedCount", failedCount);
        jsonObject.put("successCount", successCount);
        jsonObject.put("result", resultFinal);
        jsonObject.put("message", messageFinal);
        jsonObject.put("successIds", successIds);
        jsonObject.put("failList", failList);
        // opType echoes the batch op type and is null when none was given.
        jsonObject.put("opType", variables.get(VariableConstants.BATCHOPTYPE));
        return jsonObject.toJSONString();
    }

    /**
     * Returns true unless variables holds a non-empty value that Boolean.parseBoolean reads as
     * false; since only "true" in any case parses as true, a value like "yes" turns handling off.
     * A true result writes false back, so a second call on the same map returns false.
     */
    private boolean isNeedDealWithCompositeTask() {
        boolean dealWithCompositeTask = true;
        if (WfUtils.isNotEmptyForMap(variables)) {
            Object dealWithCompositeTaskObj = variables.get(DEALWITHCOMPOSITETASK);
            if (WfUtils.isNotEmptyString(dealWithCompositeTaskObj)) {
                dealWithCompositeTask = Boolean.parseBoolean(dealWithCompositeTaskObj.toString());
            }
        }
        if (dealWithCompositeTask) {
            variables.put(DEALWITHCOMPOSITETASK, false);
        }
        return dealWithCompositeTask;
    }

    /**
     * Reject and forceReject return true without querying. Other types return whether an identity
     * link exists in the task's process instance whose compositetaskid equals this task's id and
     * whose user differs from the current request user.
     */
    private boolean isRevoteCompositeTask(TaskEntity task, String auditType,
                                          IdentityLinkEntityManager identityLinkEntityManager) {
        boolean dealWithCompositeTask = false;
        if (!("reject".equalsIgnoreCase(auditType) || "forceReject".equalsIgnoreCase(auditType))) {
            QFilter filter0 = new QFilter("processInstanceId", "=", task.getProcessInstanceId());
            QFilter filter1 = new QFilter("userId", "!=", Long.valueOf(RequestContext.get().getCurrUserId()));
            QFilter filter2 = new QFilter("compositetaskid", "is not null", null);
            QFilter filter3 = new QFilter("compositetaskid", "=", task.getId());
            QFilter[] filters = new QFilter[]{filter0, filter1, filter2, filter3};
            return identityLinkEntityManager.exist(filters);
        }
        return !dealWithCompositeTask;
    }

    /**
     * Uses the request user, or 0 when there is none, whenever userId is null or 0. Each composite
     * task found is hidden if shown and then planned as a compensation job using the shared
     * variables.
     */
    private List<TaskEntity> planBatchCompensationForCompositeTask(CommandContext commandContext, Long taskId,
                                                                   Long procinstanceId, TaskHelper taskHelper) {
        Long tmpUser = userId;
        if ((userId == null) || (userId == 0)) {
            String currentUserId = RequestContext.get().getUserId();
            tmpUser = currentUserId == null ? 0 : Long.parseLong(currentUserId);
        }

        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        List<TaskEntity> compositeTaskEntities = taskEntityManager.findCompositeTasksByTaskId(taskId, procinstanceId,
                tmpUser);
        if (WfUtils.isNotEmptyForCollection(compositeTaskEntities)) {
            for (TaskEntity task : compositeTaskEntities) {
                if (task.isDisplay()) {
                    task.setDisplay(false);
                    commandContext.getTaskEntityManager().update(task);
                }
                taskHelper.planCompensationTaskJob(task, this.variables);
            }
        }
        return compositeTaskEntities;
    }

    /**
     * Builds audit parameters from the task's AuditTask model element. When variables has an audit
     * number, either given or set from a batch option, it enriches and returns the shared
     * variables map itself. Otherwise it returns a new map for the model's chosen approve
     * decision, which is empty when the node has no approve decision.
     */
    public Map<String, Object> getAuditParameters(TaskInfo info) {
        Long processDefinitionId = info.getProcessDefinitionId();
        Long processInstanceId = info.getProcessInstanceId();
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);

        // The cast requires the task definition key to name an AuditTask element in the model.
        AuditTask element = (AuditTask) bpmnModel.getFlowElement(info.getTaskDefinitionKey());
        if ((variables != null) && (variables.get(VariableConstants.BATCHOPTYPE) != null)) {
            String batchOpType = (String) variables.get(VariableConstants.BATCHOPTYPE);
            // Node-level batch approve or reject settings supply the decision number; a batch
            // reject also sets a reject dynamic type and the target node. AUDITTYPE then takes the
            // batch op type exactly as given.
            if (("approve".equals(batchOpType)) && (null != element.getBatchApprove()) && (element.getBatchApprove().isBatchApprove())) {
                variables.put(VariableConstants.AUDITNUMBER, element.getBatchApprove().getBatchApproveDec());
            }

            if (("reject".equals(batchOpType)) && (null != element.getBatchReject()) && (element.getBatchReject().isBatchReject())) {
                variables.put(VariableConstants.AUDITNUMBER, element.getBatchReject().getBatchRejectDec());
                variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_REJECT);
                variables.put(VariableConstants.NEXTNODEID, element.getBatchReject().getBatchRejectNode());
            }
            variables.put(VariableConstants.AUDITTYPE, batchOpType);
        }

        String activityId = element.getId();
        List<DecisionOption> decisionOptions = element.getDecisionOptions();
        if ((variables != null) && (variables.get(VariableConstants.AUDITNUMBER) != null)) {
            Object decisionNumber = variables.get(VariableConstants.AUDITNUMBER);
            DecisionOption decision = null;
            // Matches the decision number case-insensitively. With no match, the map is returned
            // with only the batch settings above applied.
            for (DecisionOption decisionOption : decisionOptions) {
                if ((decisionNumber != null) && (decisionOption.getNumber().equalsIgnoreCase(decisionNumber.toString()))) {
                    decision = decisionOption;
                    break;
                }
            }

            if (decision != null) {
                Object decisionName = variables.get(VariableConstants.AUDITNAME);
                String decisionNameMultiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, decision.getId());
                ILocaleString decisionNameMulti = BpmnModelUtil.getMultiLangFieldValue(processInstanceId,
                        decisionNameMultiKey, decision.getName());
                ILocaleString decisionNameLocale = null;
                // A map-valued name fills in missing languages from the model's name only when it
                // has at most one entry; e.g. a name given in a single language gets the other
                // supported languages from decisionNameMulti.
                if ((decisionName instanceof Map)) {
                    decisionNameLocale = LocaleString.fromMap((Map) decisionName);
                    if ((decisionNameLocale != null) && (decisionNameLocale.size() <= 1)) {
                        for (Lang lang : WfUtils.getSupportLangs()) {
                            String lan = lang.toString();
                            if (WfUtils.isEmpty(decisionNameLocale.get(lan))) {
                                decisionNameLocale.setItem(lan, decisionNameMulti.get(lan));
                            }
                        }
                    }
                } else if ((decisionName instanceof String)) {
                    // A string name is looked up under a key built from the audit number, whereas
                    // the cases around it use the matched decision's id.
                    String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId,
                            (String) variables.get(VariableConstants.AUDITNUMBER));
                    decisionNameLocale = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey,
                            decisionName.toString());
                } else {
                    decisionNameLocale = decisionNameMulti;
                }
                this.variables.put(VariableConstants.AUDITNAME, decisionNameLocale);
                handleApiAndBatchSignature(info, this.variables, getUserId());
                // Applied after the audit name, this overrides any dynamic type that a batch
                // reject set earlier.
                if (decision.isRejectToParentProcessScene()) {
                    this.variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_ABORTBYREJECTTOPARENTPROCESS);
                }
            }
            return this.variables;
        }

        DecisionOption ret = null;
        // Picks the first approve decision but stops at the first one marked default; e.g. approve
        // options A, B(default), C give B, and A alone gives A.
        for (DecisionOption d : decisionOptions) {
            if (!"approve".equals(d.getAuditType())) {
                continue;
            }
            if (ret == null) {
                ret = d;
            }
            if (d.isDefaultDecision()) {
                ret = d;
                break;
            }
        }
        Map<String, Object> mapParams = new HashMap<>();
        if (ret != null) {
            mapParams.put("auditNumber", ret.getNumber());
            String multiKey = BpmnModelUtil.getDecisionNameMultiKey(activityId, ret.getId());
            ILocaleString decisionName = BpmnModelUtil.getMultiLangFieldValue(processInstanceId, multiKey, ret.getName());
            mapParams.put("auditName", decisionName);
            mapParams.put("auditType", ret.getAuditType());
            if (null != variables) {
                Object message = variables.get(VariableConstants.AUDITMESSAGE);
                ILocaleString value = null;
                if (message instanceof Map) {
                    value = LocaleString.fromMap((Map) message);
                } else {
                    value = WfUtils.getMultiLangValue((message != null) ? message.toString() : "");
                }

                // An empty audit message falls back to the localized agree prompt.
                if (WfUtils.isEmpty(value)) {
                    ILocaleString auditMessage = WfUtils.getPromptWordLocaleString("同意", "BatchCompleteTask_5",
                            "bos-wf-engine");
                    mapParams.put("auditMessage", auditMessage);
                } else {
                    mapParams.put("auditMessage", value);
                }

                mapParams.put(VariableConstants.TERMINAL, variables.get(VariableConstants.TERMINAL));
                if (variables.get(VariableConstants.SAVEDLOGMARK) != null) {
                    mapParams.put(VariableConstants.SAVEDLOGMARK, variables.get(VariableConstants.SAVEDLOGMARK));
                }

                /*
                 * 支持自动补签权限
                 */
                mapParams.put("signature", variables.get("signature"));
                // The signature copied in above makes handleApiAndBatchSignature return at once
                // when it is already non-empty.
                handleApiAndBatchSignature(info, mapParams, getUserId());
            }
        }
        return mapParams;
    }

    /**
     * 1.api或者批量处理的时候，采取另一种专属签名处理；
     * 2.优先使用自己的签名。
     *
     * @param taskInfo  任务信息
     * @param variables 执行变量
     * @param userId    用户id
     */
    private static void handleApiAndBatchSignature(TaskInfo taskInfo, Map<String, Object> variables, long userId) {
        // An existing signature is kept as it is, and signatures are filled only for calls from
        // the API terminal or for batch operations.
        Object signatureObj = variables.get("signature");
        if (WfUtils.isNotEmptyString(signatureObj)) {
            return;
        }
        //1.调用来源
        Object terminal = variables.get(VariableConstants.TERMINAL);
        Object batchOpType = variables.get(VariableConstants.BATCHOPTYPE);
        if (!Objects.equals(VariableConstants.TERMIAL_API, terminal) && WfUtils.isNullObject(batchOpType)) {
            return;
        }
        //2.api或者批量处理的时候，取签名
        String signature = SignatureUtils.getDefaultSignatureIfAllow(taskInfo, userId);
        // Stored only when SignatureUtils returns a non-empty default signature for this task and
        // user.
        if (WfUtils.isNotEmptyString(signature)) {
            variables.put("signature", signature);
        }
    }

    /**
     * Parses the request user id once and caches it in the field; a null or non-numeric id makes
     * Long.parseLong throw NumberFormatException.
     */
    private Long getUserId() {
        if (WfUtils.isEmpty(this.userId)) {
            this.userId = Long.valueOf(Long.parseLong(RequestContext.get().getUserId()));
        }
        return userId;
    }

    /**
     * 过滤同一流程实例内分支之间存在冲突、不能批量驳回的任务
     *
     * @param ts               待提交的任务，冲突任务会被移除并重新置为待办
     * @param needQueryTaskIds 同一流程实例下有多个任务时需要检查的任务id
     * @return 被过滤掉的任务数量
     */
    private Integer filterConflictingTasks(CommandContext commandContext, List<TaskEntity> ts,
                                           Set<Long> needQueryTaskIds, StringBuilder resultStr, JSONArray successIds) {
        int ret = 0;
        // Nothing to check when no process instance contributed two or more tasks.
        if ((needQueryTaskIds == null) || (needQueryTaskIds.isEmpty()) || (ts == null) || (ts.isEmpty())) {
            return ret;
        }

        // 根据tasks过滤减少查询出来的范围
        QFilter filter = new QFilter("taskId", "in", needQueryTaskIds);
        // Loads historic activities only for the ids being checked, with just the fields used
        // below.
        List<HistoricActivityInstanceEntity> actInsts = commandContext.getHistoricActivityInstanceEntityManager()
                .findByQueryFilters(new QFilter[]{filter}, "processInstanceId,taskId,forkPath,activityName", "");
        // key由流程实例id与forkPath中最后一个$起的片段组成
        Map<String, Set<Long>> rt = new HashMap<>();
        Map<String, List<String>> keyCols = new HashMap<>();
        Map<Long, String> taskNames = new HashMap<>(0);
        // Activity names are recorded for every row, but rows whose fork path is #M, empty or
        // without a $ take no part in grouping.
        for (HistoricActivityInstanceEntity i : actInsts) {
            String forkPath = i.getForkPath();
            Long taskId = i.getTaskId();
            ILocaleString lActName = i.getActivityName();
            String actName = null == lActName ? "" : i.getActivityName().getLocaleValue();
            taskNames.put(taskId, actName);
            String procInstId = String.valueOf(i.getProcessInstanceId());
            if ("#M".equals(forkPath) || WfUtils.isEmpty(forkPath) || (forkPath.contains("$") == false)) {
                continue;
            }
            // markKey is the fork path from its last $ onward; e.g. "a$b$c" gives "$c".
            String markKey = forkPath.substring(forkPath.lastIndexOf("$"));

            // The first mark seen for an instance starts a group keyed instance.mark, e.g. "9.$c",
            // holding that task.
            List<String> fps = keyCols.get(procInstId);
            if (fps == null) {
                fps = new ArrayList<>();
                keyCols.put(procInstId, fps);
                fps.add(markKey);
                Set<Long> taskCols = new HashSet<>();
                rt.put(String.format(BatchCompleteTask.LITERALPOINT, procInstId, markKey), taskCols);
                taskCols.add(taskId);
                continue;
            }
            // Every later activity of the same instance is added to each of that instance's
            // existing groups, not only to matching ones.
            Iterator<String> iter = fps.iterator();
            while (iter.hasNext()) {
                String s = iter.next();
                String longForkPathMark = String.format(BatchCompleteTask.LITERALPOINT, procInstId, s);
                Set<Long> taskCols = rt.get(longForkPathMark);
                taskCols.add(taskId);

                // A group whose mark contains the new mark is merged with any group under
                // instance.markKey, then re-keyed under the bare markKey and dropped from fps.
                if (s.contains(markKey)) {// 新的子集
                    String currLongForkPathMark = String.format(BatchCompleteTask.LITERALPOINT, procInstId, markKey);
                    Set<Long> originalTaskCols = rt.get(currLongForkPathMark);
                    if (originalTaskCols != null) {
                        taskCols.addAll(originalTaskCols);
                    }
                    iter.remove();
                    rt.remove(longForkPathMark);
                    rt.put(markKey, taskCols);
                }
            }
        }

        // Any group holding two or more tasks marks all of its tasks as conflicting.
        if (rt.values().isEmpty()) return ret;
        Set<Long> canNotRejectTasks = new HashSet<>();
        for (Set<Long> taskIds : rt.values()) {
            if (taskIds.size() > 1) canNotRejectTasks.addAll(taskIds);
        }
        // Walks ts backwards so that removals do not shift unvisited elements. Each conflicting
        // task is made visible again, saved, and dropped from successIds.
        for (int i = ts.size(); i > 0; i--) {
            TaskEntity t = ts.get(i - 1);
            if (canNotRejectTasks.contains(t.getId())) {
                ts.remove(t);
                t.setDisplay(true);
                commandContext.getTaskEntityManager().update(t);
                successIds.remove(t.getId());
                ret++;
            }
        }
        // Joins the activity names of the conflicting tasks with commas, dropping the leading
        // comma, into a single message.
        StringBuilder idStr = new StringBuilder();
        for (Long i : canNotRejectTasks) {
            idStr.append(",").append(taskNames.get(i));
        }
        if (idStr.length() > 0) {
            resultStr.append(
                            String.format("[%s][%s]", idStr.toString().substring(1), ResManager.loadKDString("任务之间存在冲突，不能批量驳回。",
                                    "BatchCompleteTask_10", "bos-wf-engine")))
                    .append(";");
        }

        return ret;
    }

    /**
     * Adds one event entry per completed task; the audit number is read from the given map and
     * cast to String.
     */
    private void parseEventParams(TaskEntity task, Map<String, Object> variables) {
        TaskCompleteEventParams taskCompleteEventParam = new TaskCompleteEventParams();
        taskCompleteEventParam.setTaskId(task.getId());
        taskCompleteEventParam.setBusinessKey(task.getBusinessKey());
        taskCompleteEventParam.setEntityNumber(task.getEntityNumber());
        taskCompleteEventParam.setAuditNumber((String) variables.get(VariableConstants.AUDITNUMBER));
        taskCompleteEventParam.setBillNum(task.getBillNo());
        taskCompleteEventParams.add(taskCompleteEventParam);
    }

    /**
     * 判断同一分支内是否已有其他任务驳回，已有则当前任务暂时不能驳回
     *
     * @param task
     * @param judgeForkTaskCanRejectKeys key:processInstanceId + controlParamName, value:judgeForkTaskCanReject
     * @return true,false
     */
    @SuppressWarnings("unchecked")
    private Boolean judgeForkTaskCanReject(TaskEntity task, Map<String, Boolean> judgeForkTaskCanRejectKeys) {
        // Tasks missing an instance, a definition key or control data are never blocked here.
        if (WfUtils.isEmpty(task.getProcessInstanceId()) || WfUtils.isEmpty(task.getTaskDefinitionKey())
                || WfUtils.isEmptyString(task.getControl())) {// 任务不合法的场景，外层处理执行失败逻辑
            return Boolean.FALSE;
        }
        // Returns true only when instance id plus the JOINNODEREJECTKEY value is already marked,
        // either preloaded or by an earlier task in this batch. Otherwise it marks the key, so two
        // tasks of instance 9 with the same value give false, then true.
        Map<String, Object> control = SerializationUtils.fromJsonString(task.getControl(), Map.class);
        if (WfUtils.isNotEmptyForMap(control) && StringUtils.isNotBlank(control.get(BatchCompleteTask.JOINNODEREJECTKEY))) {
            // 只考虑控制参数JOINNODEREJECTKEY
            String judgeForkTaskCanRejectKey = task.getProcessInstanceId() + (String) control.get(BatchCompleteTask.JOINNODEREJECTKEY);
            if (Boolean.TRUE.equals((judgeForkTaskCanRejectKeys.get(judgeForkTaskCanRejectKey)))) {
                return Boolean.TRUE;
            }
            judgeForkTaskCanRejectKeys.put(judgeForkTaskCanRejectKey, Boolean.TRUE);
        }

        return Boolean.FALSE;
    }

    /**
     * Preloads a key for each existing variable matching the JOINNODEREJECTKEY control values of
     * the tasks, so branches whose control variable already exists block every reject in this
     * batch.
     */
    private Map<String, Boolean> getAllForkTaskCanRejectKeys(List<TaskEntity> tasks) {
        Map<String, Boolean> judgeForkTaskCanRejectMap = new HashMap<>(tasks.size());

        List<String> variableNames = new ArrayList<>(tasks.size());
        List<Long> procInstIds = new ArrayList<>(tasks.size());
        tasks.forEach(task -> {
            if (WfUtils.isEmpty(task.getProcessInstanceId()) || WfUtils.isEmpty(task.getTaskDefinitionKey())
                    || WfUtils.isEmpty(task.getControl())) {// 任务不合法的场景，外层处理执行失败逻辑
                return;
            }

            // Only tasks whose control JSON has a non-empty JOINNODEREJECTKEY entry contribute a
            // name and an instance id to the query.
            Map<String, Object> control = SerializationUtils.fromJsonString(task.getControl(), Map.class);
            if (WfUtils.isNotEmptyForMap(control) && WfUtils.isNotEmptyString(control.get(BatchCompleteTask.JOINNODEREJECTKEY))) {
                variableNames.add((String) control.get(BatchCompleteTask.JOINNODEREJECTKEY));
                procInstIds.add(task.getProcessInstanceId());
            }
        });
        if (variableNames.isEmpty()) {
            return judgeForkTaskCanRejectMap;
        }

        List<VariableInstanceEntity> variables = Context.getCommandContext()
                .getVariableInstanceEntityManager()
                .findVariableInstancesByProcessInstanceIdsAndnames(procInstIds, variableNames);
        for (VariableInstanceEntity variable : variables) {
            // Same key format as judgeForkTaskCanReject: the instance id followed directly by the
            // name, with no separator.
            String key = variable.getProcessInstanceId() + variable.getName_2();
            judgeForkTaskCanRejectMap.put(key, Boolean.TRUE);
        }

        return judgeForkTaskCanRejectMap;
    }

    /**
     * Returns true and records a failure line when a non-API batch operation meets a task whose
     * control JSON has the fS flag set. That line ends with a comma, which the final trim removes
     * when it comes last.
     */
    private boolean checkIsForceSign(TaskEntity task, ArrayList<String> failList, StringBuilder result) {
        Object terminal = variables.get(VariableConstants.TERMINAL);
        Object batchOpType = variables.get(VariableConstants.BATCHOPTYPE);
        // 只有非api的批量处理才校验强制签名
        if (Objects.equals(VariableConstants.TERMIAL_API, terminal) || WfUtils.isNullObject(batchOpType)) {
            // API calls and calls without a batch op type never fail on this check.
            return false;
        }

        String control = task.getControl();
        Map<String, Object> valueFromMapJson = WfCommonUtil.getValueFromMapJson(control);
        boolean forceSignature = WfCommonUtil.getBooleanValueFromJson(valueFromMapJson, "fS");

        if (!forceSignature) {
            return false;
        }

        // The bill number fills {0} and the entity name fills {1} of the localized text.
        String info = ResManager.loadKDString("编号为{0}的{1}，需完成手写签名，请在审批处理页面审批。", "BatchCompleteTask_14",
                "bos-wf-engine", task.getBillNo(), task.getEntityName().getLocaleValue());
        failList.add(info);
        result.append(info).append(",");
        return true;
    }
}
