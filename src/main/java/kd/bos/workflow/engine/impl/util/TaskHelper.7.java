package kd.bos.workflow.engine.impl.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BillSetting;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.PageParameter;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.cmd.task.AddTaskGroupCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.RuleTaskRelationEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskMarkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskToDoGroupEntityManager;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskUtils;

public class TaskHelper {

    /**
     * 获取退回到节点时的退回节点id
     *
     * @param commandContext 查询历史节点数据用
     * @param taskEntity 当前任务
     * @return 退回节点id，未找到时为空字符串
     */
    public String getRejectIdForRejectBackToNode(CommandContext commandContext, TaskEntity taskEntity) {
        String rejectNodeId = "";
        HistoricActivityInstanceEntityManager hiActivityInstManager = commandContext
            .getHistoricActivityInstanceEntityManager();
        HistoricActivityInstanceEntity hiActInst = null;
        // Yunzhijia tasks are looked up through their parent task, or through themselves when they
        // have no parent.
        if ("YunzhijiaTask".equals(taskEntity.getCategory())) {
            Long parentTaskId =
                WfUtils.isNotEmpty(taskEntity.getParentTaskId()) ? taskEntity.getParentTaskId() : taskEntity.getId();
            hiActInst =
                hiActivityInstManager.findActivityByYzjAuditParentTaskId(taskEntity.getProcessInstanceId(), parentTaskId);
        } else {
            hiActInst = hiActivityInstManager.findActivityByTaskId(taskEntity.getId());
        }
        // With no historic activity the result stays empty.
        if (hiActInst != null) {
            HistoricActivityInstanceEntity rejectHiActInstEntity =
                getRejectHiActInstEntity(taskEntity.getProcessInstanceId(), hiActInst.getId());
            if (rejectHiActInstEntity != null) {
                rejectNodeId = rejectHiActInstEntity.getActivityId();
            } else {
                // 取最近一次驳回任务所在的节点
                QFilter filter1 = new QFilter("processInstanceId", "=", taskEntity.getProcessInstanceId());
                // Fallback: the newest reject or forced reject in the process instance. Ordering
                // by createdate desc puts it first.
                List<String> handleStates = new ArrayList<>(2);
                handleStates.add("reject");
                handleStates.add("forceReject");
                QFilter filter2 = new QFilter("handleState", "in", handleStates);
                QFilter[] filters = {filter1, filter2};
                List<HistoricTaskInstanceEntity> hiTasks =
                    commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters, "id,taskDefinitionKey",
                        "createdate desc");
                if (hiTasks != null && !hiTasks.isEmpty()) {
                    rejectNodeId = hiTasks.get(0).getTaskDefinitionKey();
                }
            }
        }
        return rejectNodeId;
    }

    /***
     * 添加分类信息
     */
    public static Long addGroupInfo(TaskEntity taskEntity, ExecutionEntity execution) {
        Map<String, Object> variables = execution.getProcessInstance().getVariables();
        String groupById = (String)variables.get("groupby_id");
        TaskToDoGroupEntityManager groupManager = Context.getCommandContext().getTaskToDoGroupEntityManager();
        Long groupId = 0L;
        // Without a configured grouping, the business trace number serves as both the name and the
        // rule. With no trace number the task gets group 0.
        if (WfUtils.isEmpty(groupById)) {
            String bizTraceNo = taskEntity.getBizTraceNo();
            if (WfUtils.isNotEmpty(bizTraceNo)) {
                groupId = getTaskToDoGroupEntityId(groupManager, new LocaleString(bizTraceNo), bizTraceNo);
            }
            return groupId;
        }
        String multiKey = String.format("node_1.variableGroup.variables.[%s].grouprealvalue.showinfo", groupById);
        ILocaleString showInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(), multiKey, null);
        // No display text for the group means no group, so 0 is returned.
        if (WfUtils.isEmpty(showInfo)) {
            return groupId;
        }
        ILocaleString groupName = new LocaleString();
        DynamicObject obj = WfUtils.findBusinessObject(execution.getBusinessKey(), execution.getEntityNumber());
        Set<Map.Entry<String, String>> showInfos = showInfo.entrySet();
        for (Map.Entry<String, String> si : showInfos) {
            String lang = si.getKey();
            // While each localized text is parsed, the current language is exposed as transient
            // variable "lang" so an expression can depend on it. It is removed after the loop so
            // it does not reach later evaluations.
            execution.setTransientVariable("lang", lang);
            String name = ExpressionCalculatorUtil.contentParser(si.getValue(), obj, execution, true);
            // Names and rules are cut to 500 characters; a 620-character result keeps its first
            // 500.
            name = (name.length() <= 500) ? name : name.substring(0, 500);
            groupName.setItem(lang, name);
        }
        execution.removeTransientVariable("lang");
        String groupRule = (String)variables.get("groupby_rule");
        groupRule = ExpressionCalculatorUtil.contentParser(groupRule, obj, execution, true);
        groupRule = (groupRule.length() <= 500) ? groupRule : groupRule.substring(0, 500);
        // groupby_node is unboxed below, so it must be set whenever groupby_id is.
        Boolean isGroupbynode = (Boolean)variables.get("groupby_node");
        // 如果按节点分组，需要将节点标识拼接进去
        if (isGroupbynode) {
            FlowElement currentFlowElement = taskEntity.getExecution().getCurrentFlowElement();
            StringBuilder sb = new StringBuilder();
            if (currentFlowElement instanceof UserTask
                && WfUtils.isNotEmpty(((UserTask)currentFlowElement).getBizIdentifyKey())) {
                // Grouping per node appends the node key. For example, rule "R1" with business key
                // "K" becomes "R1_K". Without a business key the task definition key is used, so
                // the same rule at two nodes gives two groups.
                groupRule = sb.append(groupRule).append("_").append(((UserTask)currentFlowElement).getBizIdentifyKey())
                    .toString();
            } else {
                groupRule = sb.append(groupRule).append("_").append(taskEntity.getTaskDefinitionKey()).toString();
            }
        }
        groupId = getTaskToDoGroupEntityId(groupManager, groupName, groupRule);
        return groupId;
    }

    private static Long getTaskToDoGroupEntityId(TaskToDoGroupEntityManager groupManager, ILocaleString groupName,
        String groupRule) {
        Long groupId = 0L;
        // First pass, without the lock: among groups with this rule, reuse one whose name equals
        // the new name ignoring case, and return that group's number.
        List<TaskToDoGroupEntity> groups = groupManager.getTaskToDoGroupEntityByRule(groupRule);
        for (int i = 0; i < groups.size(); i++) {
            TaskToDoGroupEntity group = groups.get(i);
            if (WfUtils.isNotEmpty(group.getName()) && WfUtils.isNotEmpty(groupName)) {
                if (WfUtils.isNotEmpty(groupName.toString())
                    && groupName.toString().equalsIgnoreCase(group.getName().toString())) {
                    groupId = group.getGroupNumber();
                    return groupId;
                }
            }
        }

        // The distributed lock is keyed by rule, so callers creating the same group take turns and
        // do not insert duplicate rows. A caller that cannot get the lock within 60 seconds gets
        // 0, meaning no group.
        try (DLock lock = DLock.create(String.format("wf/updateToHandleGroup/%s", groupRule)).fastMode()) {
            if (!lock.tryLock(60000L)) {
                return groupId;
            }
            // Re-checked under the lock by rule only, ignoring the name, so a group that another
            // lock holder created since the first lookup is reused instead of added twice.
            QFilter f1 = new QFilter("rule", "=", groupRule);
            DynamicObject[] dyobjs = BusinessDataServiceHelper.load("wf_tohandlegroup", "id",
                new QFilter[] {f1});
            if (dyobjs != null && dyobjs.length > 0) {
                return dyobjs[0].getLong("id");
            } else {
                ProcessEngineConfigurationImpl processEngineConfiguration = Context.getCommandContext().getProcessEngineConfiguration();
                // The insert runs in a new transaction of its own. It commits before the lock is
                // released at the end of the try block, so the next holder's query finds it even
                // if the outer command later rolls back.
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                groupId = processEngineConfiguration.getCommandExecutor().execute(commandConfig, new AddTaskGroupCmd(groupRule, groupName));
                return groupId;
            }
        }
    }

    public void autoTransferRepeaterApproval(CommandContext commandContext, Long taskId, Long transfererId) {
        TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
        // Acts only on a task with exactly one participant. The transferred task is checked again
        // for after-audit skipping and then for repeated approval by the new handler.
        if (task != null && task.getIdentityLinks().size() == 1) {
            Long processInstanceId = task.getProcessInstanceId();
            Long prodefid = task.getProcessDefinitionId();
            kd.bos.workflow.bpmn.model.Process process = ProcessDefinitionUtil.getProcess(prodefid, processInstanceId);
            FlowElement ele = process.getFlowElement(task.getTaskDefinitionKey());
            ExecutionEntity execution = task.getExecution();

            // 审批人后审控制：与后续节点处理人相同时跳过当前任务
            if (WfAfterAuditUtil.canDoAfterAudit(task)) {
                IPreComputorRecord record = PreComputorHelper.doAfterAuditPreComputor(execution.getProcessInstanceId());
                IPreComputorRecordItem item =
                    PreComputorHelper.getNextAfterAuditNode(record, execution.getCurrentActivityId(), transfererId);
                task.setExecution(execution);
                // After-audit takes precedence. When a later node has the same handler, the task
                // is skipped as consented and a log note names that node. The repeated-approval
                // rules below are not consulted.
                if (item != null) {
                    TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                    Map<String, Object> variables = new HashMap<>();
                    variables.put("auditNumber", "Consent");
                    taskHelper.skipTask(task, transfererId, variables);
                    saveOperationLog(task.getId(), item.getNodeName()); // 记录日志
                    Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                        "skip", "SameParticipant");
                    return;
                }
            }

            if (ele instanceof AuditTask || ele instanceof YunzhijiaTask) {
                AuditTask auditTask = (AuditTask)ele;
                if (!auditTask.isRepeaterbtn()) // 没开启重复审批处理
                {
                    return;
                }
                String repeaterModel = auditTask.getRepeaterModel();
                Boolean adjacentnodeonly = auditTask.isAdjacentnodeonly(); // 是否只判断相邻节点
                // Only approve-type options are collected, so an earlier result whose number is
                // not among them is ignored in the loop below.
                Map<String, DecisionOption> approvalNumbers = new HashMap<>();
                for (DecisionOption op : auditTask.getDecisionOptions()) {
                    if ("approve".equals(op.getAuditType())) {
                        approvalNumbers.put(op.getNumber(), op); // 只处理同意类型
                    }
                }

                Map<String, String> remainSourceIdKeyMap = new HashMap<>();
                List<Long> transfererIds = new ArrayList<>();
                transfererIds.add(transfererId);

                List<Map<String, String>> repeaterApprovalInfo = new ArrayList<>();
                if (adjacentnodeonly) { // 只处理相邻节点
                    repeaterApprovalInfo =
                        TaskUtils.getRepeaterAdjacentNodes(transfererIds, execution.getProcessInstanceId(), auditTask.getId());
                } else {
                    repeaterApprovalInfo = TaskUtils.getRepeaterApprovalAllNumber(transfererIds, processInstanceId,
                        prodefid, execution, remainSourceIdKeyMap);
                }

                String hiAuditNumber = "";
                ILocaleString auditMessage = new LocaleString();
                Long hicommentId = 0L;
                // Takes the first earlier approval that carries a comment and reuses its result
                // and comment message. If no entry passes the check, neither mode branch below
                // acts.
                for (Map<String, String> appInfo : repeaterApprovalInfo) {
                    String num = appInfo.get("resultNumber");
                    if (!approvalNumbers.containsKey(num)) {
                        continue;
                    }
                    // 历史表comment中存的数据 comment id和审批结果
                    hicommentId = Long.valueOf(appInfo.get("commentId"));
                    hiAuditNumber = appInfo.get("resultNumber");
                    if (WfUtils.isNotEmpty(hicommentId)) {
                        CommentEntity comment =
                            Context.getCommandContext().getCommentEntityManager().findById(hicommentId);
                        auditMessage = comment.getCommentMessage();
                        break;
                    }
                }

                // Auto mode completes the task with the earlier decision. The audit name is the
                // decision name followed by the "[自动]" prompt word, joined through "%s%s". That
                // name is also the default message, replaced by the earlier comment text when that
                // text is not empty.
                if ("auto".equals(repeaterModel)) {
                    if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
                        Map<String, Object> variables = new HashMap<>();
                        DecisionOption autoDecision = approvalNumbers.get(hiAuditNumber);
                        variables.put("autoAudit", true);
                        variables.put("auditNumber", autoDecision.getNumber());

                        String multiKey =
                            BpmnModelUtil.getDecisionNameMultiKey(execution.getActivityId(), autoDecision.getId());
                        ILocaleString autoDecisionName = BpmnModelUtil.getMultiLangFieldValue(
                            execution.getProcessInstanceId(), multiKey, autoDecision.getName());
                        ILocaleString auto = WfUtils.getPromptWordLocaleString("[自动]", "AuditTaskActivityBehavior_1",
                            "bos-wf-engine");
                        ILocaleString auditName =
                            WfMultiLangUtils.getMultiLangValue(new LocaleString("%s%s"), autoDecisionName, auto);

                        variables.put("auditName", auditName);
                        variables.put("auditType", autoDecision.getAuditType());
                        variables.put("auditMessage", auditName);
                        variables.put("decisionscene", autoDecision.getDecisionScene());
                        if (WfUtils.isNotEmpty(auditMessage)) {
                            variables.put("auditMessage", auditMessage);
                        }
                        // 自动审批
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        taskHelper.autoAudit(execution, task, variables, transfererId);
                    }

                } else if ("skip".equals(repeaterModel)) {
                    if (WfUtils.isNotEmpty(hicommentId) && WfUtils.isNotEmpty(hiAuditNumber)) {
                        TaskHelper taskHelper = Context.getProcessEngineConfiguration().getTaskHelper();
                        Map<String, Object> variables = new HashMap<>();
                        variables.put("auditNumber", hiAuditNumber);
                        taskHelper.skipTask(task, transfererId, variables);
                        Context.getCommandContext().getHistoryManager().recordActivityExecutionType(execution,
                            "skip", "SameParticipant");
                    }
                }
            }
        }
    }

    private void saveOperationLog(Long taskId, ILocaleString nodeName) {
        CommandContext commandContext = Context.getCommandContext();
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        // Uses the engine clock, so the log time follows the engine's time source.
        Date date = commandContext.getProcessEngineConfiguration().getClock().getCurrentTime();
        operationLog.setTaskId(taskId);
        operationLog.setCreateDate(date);
        operationLog.setType("comment");
        // The localized note embeds the name of the later node whose handler matched.
        operationLog.setNote(
            WfMultiLangUtils.replaceILocaleString(ResManager.getLocaleString("审批人后审控制，与后序节点（%s）处理人相同",
                "AuditTaskActivityBehavior_3", "bos-wf-engine"), nodeName));
        operationLog.setTerminalWay("background");
        WfOperationLogUtil.recordOperationLog(commandContext, operationLog);
    }

    /**
     * 设置任务的优先级
     */
    public static void setTaskPriority(String taskLevel, List<IdentityLinkEntity> identityLinkEntities,
        TaskEntity task) {
        // Nothing changes unless there are identity links and the mark number is found. An empty
        // mark value leaves the task priority unchanged but still writes a null priority to each
        // link and to the relation row. A non-numeric value throws NumberFormatException.
        if (WfUtils.isNotEmptyForCollection(identityLinkEntities)) {
            Long taskId = task.getId();
            TaskMarkEntity entity =
                Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel);
            if (null != entity) {
                String value = entity.getValue();
                Integer priority = null;
                if (WfUtils.isNotEmpty(value)) {
                    priority = Integer.valueOf(value);
                    task.setPriority(priority);
                }
                IdentityLinkEntityManager identityLinkEntityManager =
                    Context.getCommandContext().getIdentityLinkEntityManager();
                HistoricIdentityLinkEntityManager hIdentityLinkEntityManager =
                    Context.getCommandContext().getHistoricIdentityLinkEntityManager();
                HistoricIdentityLinkEntity hIdentityLinkEntity = null;
                for (IdentityLinkEntity identityLinkEntity : identityLinkEntities) {
                    identityLinkEntity.setPriority(priority);
                    identityLinkEntityManager.update(identityLinkEntity);
                    // Each runtime link is expected to have a historic link with the same id, and
                    // both get the same priority.
                    hIdentityLinkEntity = hIdentityLinkEntityManager.findById(identityLinkEntity.getId());
                    hIdentityLinkEntity.setPriority(priority);
                    hIdentityLinkEntityManager.update(hIdentityLinkEntity);
                }
                RuleTaskRelationEntityManager manager = Context.getCommandContext().getRuleTaskRelationEntityManager();
                RuleTaskRelationEntity relationEntity = new RuleTaskRelationEntityImpl();
                relationEntity.setTaskid(taskId);
                relationEntity.setMarkid(entity.getId());
                relationEntity.setRuletype(entity.getNumber());
                // The relation row records the user of the current request.
                relationEntity.setUserid(Long.valueOf(RequestContext.get().getUserId()));
                relationEntity.setPriority(priority);
                manager.insert(relationEntity);
            }
        }
    }

    public static void planSavePageParameter(UserTask userTask, TaskEntity task) {
        Map<String, Object> pageParameterMap = new HashMap<>();
        if (null != userTask) {
            BillSetting billSetting = userTask.getBillSetting();
            if (null != billSetting) {
                List<PageParameter> pageParameter = billSetting.getPageParameter();
                if (WfUtils.isNotEmptyForCollection(pageParameter)) {
                    String parameterValue = null;
                    Object expressionValue = null;
                    for (PageParameter p : pageParameter) {
                        parameterValue = p.getParameterValue();
                        if (WfUtils.isNotEmpty(parameterValue)) {
                            // Only a value that is one whole ${...} expression is evaluated.
                            // "a${x}" or "${}" is stored as literal text.
                            if (parameterValue.startsWith("${") && parameterValue.matches("\\$\\{.+\\}")) {
                                expressionValue = ExpressionCalculatorUtil.parseValue(null, task, parameterValue, null); // 解析表达式
                            } else {
                                expressionValue = parameterValue;
                            }
                            pageParameterMap.put(p.getParameterNumber(), expressionValue);
                        }
                    }
                }
            }
        }
        // The variable is written only when at least one parameter has a value. It is stored as a
        // JSON string keyed by parameter number.
        if (WfUtils.isNotEmptyForMap(pageParameterMap)) {
            task.setVariableLocal("pageParameter", SerializationUtils.toJsonString(pageParameterMap));
        }
    }

    /**
     * 根据任务的紧急程度标识，获取任务的优先级
     * 
     * @param taskLevel 审批标识的编码
     * @param taskId 任务的id
     * @return 任务优先级，未找到时为0
     */
    public static Integer getPriorityValueByTaskLevel(Object taskLevel, Long taskId) {
        Integer priority = 0;
        String priorityValue = getMarkValueByTaskLevel(taskLevel, taskId);
        if (WfUtils.isNotEmpty(priorityValue)) {
            // A mark value that is not an integer throws NumberFormatException.
            priority = Integer.valueOf(priorityValue);
        }
        return priority;
    }

    /**
     * 根据审批标识获取标识对应的值
     * 
     * @param taskLevel 审批标识的编码
     * @param taskId 任务id
     * @return 标识对应的值，未找到时为空字符串
     */
    public static String getMarkValueByTaskLevel(Object taskLevel, Long taskId) {
        String priority = "";
        if (WfUtils.isNotEmptyString(taskLevel)) {
            String level = null;
            TaskMarkEntity entity =
                Context.getCommandContext().getTaskMarkEntityManager().getTaskMarkEntityByNumber(taskLevel.toString());
            if (null != entity) {
                priority = entity.getValue();
                ILocaleString levelILocal = entity.getName();
                if (null != levelILocal) {
                    level = levelILocal.getLocaleValue();
                }
            }
        }
        return priority;
    }

    /**
     * 为批量处理的任务添加操作日志
     */
    public void addOperationLogForTasks(CommandContext commandContext, List<TaskEntity> ts,
        Map<String, Object> variables, Long userId) {
        // Does nothing for an empty task list or null variables.
        if (!WfUtils.isEmptyForCollection(ts) && null != variables) {
            // With neither a batch operation type nor an audit number there is nothing to log. The
            // savedLogMark marker is still removed from the caller's map before returning.
            if (variables.get("batchOpType") == null && variables.get("auditNumber") == null) {
                variables.remove("savedLogMark");
                return;
            }
            for (TaskEntity t : ts) {
                OperationLogEntity operationLog = new OperationLogEntityImpl();
                operationLog.setTaskId(t.getId());
                buildLogInfoLikeComment(operationLog, variables, userId, t);
                // One log per task, filed under type "comment" with that task's process instance.
                WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, t.getProcessInstanceId(),
                    "comment");
            }
        }
    }

}
