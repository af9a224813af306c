/*
 * Runs a user-task node when an execution reaches it. It builds a task entity, resolves
 * participants plus any delegation trustees, then either skips the node or persists the task and
 * wires up notifications. A skipped first node is still inserted, given a submit comment and local
 * audit variables, then deleted before leaving; other skips leave without inserting the task. A
 * task that is not skipped is inserted and gets identity links, to-do and circulate jobs, listener
 * calls and a create event; a close listener may then wake pending exclusive jobs. Leaving is
 * queued as a callback while a continue-process operation is running, and otherwise runs at once.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CirculateModel;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiEventBuilder;
import kd.bos.workflow.engine.enumeration.TaskListenerInvocationType;
import kd.bos.workflow.engine.history.DeleteReason;
import kd.bos.workflow.engine.history.SkipReason;
import kd.bos.workflow.engine.impl.WfTracerHelper;
import kd.bos.workflow.engine.impl.agenda.AbstractOperation;
import kd.bos.workflow.engine.impl.agenda.ContinueProcessOperation;
import kd.bos.workflow.engine.impl.agenda.callback.AutoLeaveWhenContinueProcessCallback;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.jobexecutor.JobUtil;
import kd.bos.workflow.engine.impl.log.LogClassType;
import kd.bos.workflow.engine.impl.log.RunTimeLog;
import kd.bos.workflow.engine.impl.log.SceneType;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobStateEnum;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntityManager;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.task.TaskDelegateCalculateUtil;
import kd.bos.workflow.engine.task.TaskEventTypeEnum;
import kd.bos.workflow.engine.task.delegatesetting.TaskDelegateCalculateResult;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFTaskException;

import org.apache.commons.lang.StringUtils;

/**
 * Behavior bound to one UserTask model element; subclasses can override the protected hooks
 * (handleParticipants, setTaskOtherProperties, planToDoJob, canCreateTodo, planAutoCirculateJob)
 * to change how tasks are created and announced.
 */
public class UserTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    /**
     * The node model read on every call for its type, participants, decision options, circulate
     * settings, entity number and attributes.
     */
    protected UserTask userTask;

    public UserTaskActivityBehavior(UserTask userTask) {
        this.userTask = userTask;
    }

    /**
     * Order matters here: the duplicate-task check runs before the task is built, participants are
     * resolved before the skip decision, and the task is inserted only after both the participant
     * and skip outcomes are known.
     */
    @Override
    public void execute(DelegateExecution execution) {

        CommandContext commandContext = Context.getCommandContext();
        // The process instance supplies the process type and the instance-level variables
        // (operation, audit message, priority) used further down.
        ExecutionEntity mainExecution = ((ExecutionEntity) execution).getProcessInstance();
        ExecutionEntityManager executionEntityManager = commandContext.getExecutionEntityManager();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        ParticipantCalculator participantCalculator = processEngineConfiguration.getParticipantCalculator();
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();

        // The model is looked up by definition and instance id, so its auto-flow flag applies to
        // this instance.
        BpmnModel bpm = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(), execution.getProcessInstanceId());
        boolean isAutoProcess = bpm.isAutoFlow();

        // In an auto flow, node types that BpmnModelUtil.instanceofUserTaskOnly accepts pass
        // straight through without building a task; other types still take the full path below.
        if (isAutoProcess && BpmnModelUtil.instanceofUserTaskOnly(userTask.getType())) {
            //处理自动流程，如果是自动流程，自动流程为人工任务，直接执行跳过
            leaveByRightWay(execution);
            return;
        }

        //如果任务重复，需要给出提示
        isTaskRepeated(execution, taskEntityManager);
        //创建任务
        TaskEntity task = buildTaskEntity(execution);
        ((ExecutionEntity) execution).setCurrentTask(task);

        // May be null; every later read of its flags checks for null first.
        ParticipatantModel activeTaskParticipant = this.userTask.getParticipant();
        // Stays null when participant resolution throws and the node may be skipped; the
        // empty-participant branch below treats null like an empty list.
        List<Long> userIds = null;
        //如果是低代码类型的流程，业务主键从业务流流程获取
        String businessKey = task.getBusinessKey();
        // isNoCodeUserTask also disables the first-node fallback to the process starter further
        // down.
        boolean isNoCodeUserTask = ModelType.NoCodeFlow.name().equals(mainExecution.getProcessType()) && "UserTask".equals(userTask.getType());
        // Filled by handleParticipants through getTrusteeIds with assignor ids mapped to
        // delegation settings; later it decides which ids receive participant links.
        Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys = new HashMap<>();
        try {
            if (isNoCodeUserTask) {
                businessKey = execution.getBusinessKey();
            }
            //处理任务处理人
            userIds = handleParticipants(activeTaskParticipant, businessKey, participantCalculator, execution, assignorIdAndDelegateSettingEntitys, task);
            //将处理人分别写入到流程变量中
            TaskBehaviorUtil.updateParticipantVariable(task, userIds, this.userTask.getParticipant() == null ? false : this.userTask.getParticipant().isAllowNoneParticipant());
            // 设置任务主题名称 > 任务描述
            task.setSubject(TaskBehaviorUtil.getTaskSubject(this.userTask, task, execution.getBusinessKey(), execution.getEntityNumber()));
        } catch (Exception e) {
            // Exceptions from participant resolution, the participant-variable update or subject
            // building are swallowed only when DynamicFlowUtil allows skipping the current node;
            // otherwise they propagate unchanged. When swallowed, userIds may still be null.
            if (!DynamicFlowUtil.isSkipCurNode(task.getExecution())) {
                throw e;
            }
            // 如果是智能流程，异常跳过处理逻辑
            logger.debug(String.format("节点[%s-%s] cannot get participants, and skip,exception is [%s]", userTask.getId(), userTask.getName(),
                    WfUtils.getExceptionStacktrace(e)));
        }

        //检查是否节点可跳过
        SkipInfo skipInfo = getSkipInfo(task, (ExecutionEntity) execution);
        //无处理人
        if (userIds == null || userIds.isEmpty()) {
            // The dynamic-node attribute counts only when it is a Boolean; the participant model's
            // own skip flag is checked separately below.
            boolean skipNodeWithoutPart = false;
            Object skipNodeWithoutPartObj = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, userTask.getId(), VariableConstants.SKIPNODEWITHOUTPART);
            if (skipNodeWithoutPartObj instanceof Boolean) {
                skipNodeWithoutPart = (Boolean) skipNodeWithoutPartObj;
            }
            // A reject-back skip reason blocks the no-participant skip, so the node falls through
            // to the remaining branches instead.
            boolean rejectBackNotSkip = false;
            if (!skipInfo.getSkipReason().isEmpty()) {
                if (SkipReason.REJECTTOBACKNOTSKIP.equalsIgnoreCase(skipInfo.getSkipReason())) {
                    rejectBackNotSkip = true;
                }
            }

            // Ladder for an empty participant list: skip with NOPARTICIPANT; on a first node of a
            // flow that is not no-code, use the starter; allow an empty task when configured or
            // already skipping; on a node the model marks as first, reuse participants from
            // activity history; otherwise fail. Example: empty list, no skip flags, skipInfo first
            // node, ordinary flow gives userIds = [startUserId].
            if ((skipNodeWithoutPart || (activeTaskParticipant != null && activeTaskParticipant.isSkipNodeWithoutPart())) && !rejectBackNotSkip) {
                skipInfo.setSkip(true);
                skipInfo.setSkipReason(SkipReason.NOPARTICIPANT);
            } else if (skipInfo.isFirstNode() && !isNoCodeUserTask) {
                // A fresh list is needed because userIds may be null when resolution failed and
                // was swallowed.
                userIds = new ArrayList<>();
                userIds.add(execution.getStartUserId());
            } else if ((activeTaskParticipant != null && activeTaskParticipant.isAllowNoneParticipant()) || skipInfo.isSkip()) {
                // 人员为空也创建任务，或者任务跳过不判断人员是否为空
            } else {
                // Reached when skipInfo does not report a first node, or the flow is no-code, but
                // the model still marks this node as first.
                if (BpmnModelUtil.isFirstNodeByModel(userTask)) {
                    //表单变更后，首节点无人员，获取原人员作为处理人
                    userIds = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext, task.getProcessInstanceId(),
                            execution.getCurrentFlowElement().getId());
                    if (userIds.isEmpty()) {
                        throw ExceptionUtil.createWFNullParticipantException(execution);
                    }

                    //校验此人是否存在，以及是否有效。如果抛出异常则给出提示：未查找到人员？
                    userIds = participantCalculator.validateUserIds(execution, userIds);
                } else {
                    throw ExceptionUtil.createWFNullParticipantException(execution);
                }
            }
        }

        //人员可跳过或需跳过
        if (skipInfo.isSkip()) {
            // Skipped first node: the task is still inserted, linked and given a submit comment so
            // history shows who submitted, then deleted with FIRST_USERTASK_SKIP before leaving.
            if (skipInfo.isFirstNode()) {
                //流程无需等待，直接到下一个节点
                if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                    Context.getProcessEngineConfiguration().getEventDispatcher()
                            .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
                }
                // The due date is cleared because this task never waits for anyone.
                task.setDueDate(null);
                // When the submit log is not shown, the task is hidden from display.
                if (!MessageSystemParamterUtils.showSubmitLog())//显示提交意见，首节点的时候把任务设为不显示。
                {
                    task.setDisplay(false);
                }
                // The task is inserted and bound to the execution before links, listeners and
                // comments refer to its id.
                taskEntityManager.insert(task, (ExecutionEntity) execution);
                ((ExecutionEntity) execution).setCurrentTask(task);
                ((ExecutionEntity) execution).setCurrentTaskId(task.getId());
                executionEntityManager.update((ExecutionEntity) execution);
                // 发送办理人变更事件
                Long initor = task.getStarterId();
                String initiatorValue = (String) execution.getVariable(VariableConstants.INITIATOR);
                if (WfUtils.isNotEmpty(initiatorValue)) {
                    initor = Long.valueOf(initiatorValue);
                }
                // The handler gets a participant link before the approverModify listeners run and
                // before the assignee is changed to them.
                task.addUserIdentityLink(initor, "participant");
                commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                        .executeTaskListeners(userTask, task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);
                taskEntityManager.changeTaskAssignee(task, initor, null);//首节点自动跳过后，待办处理人为发起人。

                // The operation variable is both the audit number and the key for the localized
                // result name, which falls back to the submit prompt word.
                String operation = (String) ((ExecutionEntity) execution).getProcessInstance().getVariable(VariableConstants.OPERATION);
                ILocaleString defaultValue = WfUtils.getPromptWordLocaleString("提交", "UserTaskActivityBehavior_1", "bos-wf-engine");
                //首节点自动跳过，前端看不到跳过的审批结果码和审批结果名，导致面板只显示空置的默认数据（提交）
                ILocaleString resultName = TaskBehaviorUtil.getOperationName(task.getEntityNumber(), operation, defaultValue);
                // A JSON audit message is parsed into a Map. An empty map is dropped, and a parse
                // failure only logs and keeps the raw value.
                Object auditMessageObj = ((ExecutionEntity) execution).getProcessInstance().getVariable("auditmessage");
                if (null != auditMessageObj && WfUtils.isJSONFormat(auditMessageObj)) {
                    try {
                        Map auditMessageMap = SerializationUtils.fromJsonString(auditMessageObj.toString(), Map.class);
                        if (auditMessageMap.isEmpty()) {
                            auditMessageObj = null;
                        } else {
                            auditMessageObj = auditMessageMap;
                        }
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                }
                // An empty audit message is replaced by the result name, so the comment and local
                // variables always carry some text.
                if (WfUtils.isEmptyString(auditMessageObj)) {
                    auditMessageObj = resultName;
                }
                // When both this execution and its super execution are audit flows and the node
                // model is exactly UserTask (not a subclass), no comment is written; otherwise one
                // is recorded with number, name, message and the handler's name.
                boolean audit = BizFlowUtil.isAuditFlowExecution((ExecutionEntity) execution);
                boolean parentAudit = BizFlowUtil.isAuditFlowExecution(((ExecutionEntity) execution).getSuperExecution());
                if (audit && parentAudit && userTask.getClass().getName().equalsIgnoreCase(UserTask.class.getName())) {
                    //空置结果嵌入日志内，否则单据上日志展示会显示undefined
                } else {
                    Map<String, Object> vars = new HashMap<>();
                    vars.put(VariableConstants.AUDITNUMBER, operation);
                    vars.put(VariableConstants.AUDITNAME, resultName);
                    vars.put(VariableConstants.AUDITMESSAGE, auditMessageObj);
                    vars.put("assignee", WfUtils.findUserName(initor));
                    // A two-argument format: the handler first, then the starter. It applies only
                    // when the initiator variable named someone other than the starter, once for
                    // the plain name and once for the formatted display name; an empty handler
                    // name leaves an empty LocaleString.
                    ILocaleString dai = WfUtils.getPromptWordLocaleString("%1$s(代%2$s)", "UserTaskActivityBehavior_2", "bos-wf-engine");
                    if (!initor.equals(task.getStarterId())) { //如果是代办理
                        ILocaleString name = new LocaleString();
                        ILocaleString assignee = WfUtils.findUserName(initor);
                        ILocaleString startName = task.getStartName();
                        if (assignee != null && WfUtils.isNotEmpty(assignee)) {
                            name = WfMultiLangUtils.getMultiLangValue(dai, assignee, startName);
                        }
                        vars.put("assignee", name);
                    }
                    if (!initor.equals(task.getStarterId())) { //如果是代发起
                        ILocaleString name = new LocaleString();
                        ILocaleString startNameFormat = task.getStartNameFormat();
                        ILocaleString assigneeFormat = ParticipantHelper.getParticipantDisplayInfo(task, Collections.singletonList(initor)).get(initor);
                        if (assigneeFormat != null && WfUtils.isNotEmpty(assigneeFormat)) {
                            name = WfMultiLangUtils.getMultiLangValue(dai, assigneeFormat, startNameFormat);
                        }
                        vars.put("assigneeFormat", name);
                    }
                    // 记录提交意见
                    taskHelper.addComment(task.getId(), task.getProcessInstanceId(), initor, "comment", vars);
                }

                //审批结果空置的时候，也给本地变量设置空值
                Map<String, Object> variables = new HashMap<>();
                // The same audit values become task-local variables even when no comment was
                // written; priority is copied only when the instance holds a non-empty value.
                variables.put(VariableConstants.AUDITNAME, resultName);
                variables.put(VariableConstants.AUDITNUMBER, operation);
                variables.put(VariableConstants.AUDITMESSAGE, auditMessageObj);
                Object priority = ((ExecutionEntity) execution).getProcessInstance().getVariable("priority");
                if (WfUtils.isNotEmptyString(priority)) {
                    variables.put("priority", priority);
                }
                task.setVariablesLocal(variables);

                //触发分配事件 ，因为首节点跳过后需要给首节点的执行人推送待办
                TaskBehaviorUtil.dispatchTaskAssignListener(task, "UserTask");
                // Sequence: mark the task as skipped, delete it with the first-node reason,
                // reassign its historic links to the current request user, then record the
                // activity as skipped.
                taskEntityManager.changeTaskExecutionType(task, "skip");
                taskHelper.deleteTaskEntity(task, DeleteReason.FIRST_USERTASK_SKIP, false, false);
                // The request context user id is parsed as a long and may differ from the
                // initiator computed above.
                taskHelper.updateHistoricIdentityLinkEntities(commandContext, task.getId(), Long.parseLong(RequestContext.get().getUserId()));//employeeid需要发送recordid
                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, "skip", skipInfo.getSkipReason());
                // Complete listeners run after deletion, so they see the task already finished.
                processEngineConfiguration.getListenerNotificationHelper().executeTaskListeners(task, "complete");//触发历史表任务时长监听器

                // A task whose execution type is enterBoundary does not leave from here; every
                // other case leaves through leaveByRightWay.
                if (!"enterBoundary".equals(task.getExecutionType())) {
                    //如果是包含边界事件的任务跳转（入边界），需要先完成任务的
                    //检查是否是续办流程
                    leaveByRightWay(execution);
                }
            } else {
                // A skip that is not on the first node records the execution type and reason, and
                // this method does not insert the task.
                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity) execution, skipInfo.getExecutionType(), skipInfo.getSkipReason());
                AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
                // Inside a running continue-process operation, leaving is queued as a callback
                // instead of running now, like leaveByRightWay but with an audit-number rewrite
                // first.
                if (agendaOperation instanceof ContinueProcessOperation) {
                    if (userTask instanceof AuditTask) {
                        // For audit tasks, a transient audit number whose approve type is not
                        // approve is replaced by the model's first approve option number, when one
                        // exists. Example: the transient number belongs to a reject option and the
                        // first option is A1, so AUDITNUMBER becomes A1 before leaving.
                        String auditNum = (String) ((ExecutionEntity) execution).getCurrentTask().getTransientVariableLocal(VariableConstants.AUDITNUMBER);//如果审批结果的类型是否决、终止、退回其中一种，则将审批动作复写为审批结果下拉项的第一个。
                        String approveType = BpmnModelUtil.getApproveTypeByNum(userTask, auditNum);
                        if (!"approve".equals(approveType)) {
                            String firstApproveOptNum = BpmnModelUtil.getFirstApproveOptNum(userTask);
                            if (WfUtils.isNotEmpty(firstApproveOptNum)) {
                                ((ExecutionEntity) execution).getCurrentTask().setTransientVariableLocal(VariableConstants.AUDITNUMBER, firstApproveOptNum);
                            }
                        }
                    }
                    ((ContinueProcessOperation) agendaOperation).getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
                } else {
                    // Without a continue-process operation, the node is left immediately.
                    leave(execution);
                }
            }
        } else {
            // Normal path: the task is persisted and waits for its participants.
            if (Context.getProcessEngineConfiguration().getEventDispatcher().isEnabled()) {
                Context.getProcessEngineConfiguration().getEventDispatcher()
                        .dispatchEvent(ActivitiEventBuilder.createEntityEvent(ActivitiEventType.TASK_CREATED, task));
            }

            // For the one task type compared here, the last-used node is stored on the parent
            // execution instead of this one.
            DelegateExecution varScope = execution;
            if ("YunzhijiaTask".equals(userTask.getType())) {
                varScope = execution.getParent();
            }

            //保存上次使用的环节
            taskHelper.setLastUsedDealNode(varScope, commandContext, userTask);


            //检查当前任务是否需要转发
            setTaskOtherProperties(task, (ExecutionEntity) execution);

            // Inserted only after setTaskOtherProperties has had its chance to adjust the task.
            taskEntityManager.insert(task, (ExecutionEntity) execution);
            ((ExecutionEntity) execution).setCurrentTask(task);
            ((ExecutionEntity) execution).setCurrentTaskId(task.getId());
            executionEntityManager.update((ExecutionEntity) execution);
            // taskType restricts to-do jobs and create events to the UserTask and BillTask types.
            String taskType = userTask.getType();//忽略ccTask

            //如果执行对象不为空
            Map<String, IdentityLinkEntity> identityLinkMap = new HashMap<>();
            // With no participants (an allowed empty task) the task gets no links, no delegation,
            // no composite calculation and no to-do.
            if (userIds != null && !userIds.isEmpty()) {
                logger.debug(String.format("English display,userId are:%s", userIds.toString()));
                // When the delegation map has entries, participant links go only to its keys and
                // TaskDelegateCalculateUtil.taskDelegate handles delegation; otherwise every
                // resolved id, including appended trustees, becomes a participant.
                List<Long> nodeParticipantIds = new ArrayList<>();
                //参与人
                if (assignorIdAndDelegateSettingEntitys != null && !assignorIdAndDelegateSettingEntitys.isEmpty()) {
                    Set<Long> userIdKeySet = assignorIdAndDelegateSettingEntitys.keySet();
                    nodeParticipantIds.addAll(userIdKeySet);
                } else {
                    nodeParticipantIds.addAll(userIds);
                }


                //为任务添加人员
                Map<Long, IdentityLinkEntity> userIdentityLinks = task.addUserIdentityLinks(nodeParticipantIds, "participant");

                //受托人
                TaskDelegateCalculateUtil.taskDelegate(task, nodeParticipantIds, assignorIdAndDelegateSettingEntitys);

                // Keyed by the id as a string; ids in userIds that addUserIdentityLinks returned
                // no link for map to null.
                for (Long userId : userIds) {
                    identityLinkMap.put(String.valueOf(userId), userIdentityLinks.get(userId));
                }

                // Composite tasks get per-user calculation from the full userIds list and the link
                // map built above.
                boolean isCompositeTasks = userTask.isCompositeTasks();
                if (isCompositeTasks) {
                    commandContext.getProcessEngineConfiguration().getTaskHelper()
                            .calcCompositeTask(mainExecution, userTask, userIds, identityLinkMap);
                }

                //发送待办前，设置流程实例 自定义官方变量（承办任务优先级）
                Object taskLevel = DynamicFlowUtil.getDynNodeInfoByAttr((ExecutionEntity) execution, userTask.getId(), "priority");
                // A non-empty node priority from the dynamic node info is applied to the task and
                // its identity links before the to-do is planned.
                if (WfUtils.isNotEmptyString(taskLevel)) {
                    TaskHelper.setTaskPriority(taskLevel.toString(), task.getIdentityLinks(), task);
                }
                //抄送任务和审批节点，只发送待办,并且不能预判断是否需要发送
                if ("UserTask".equals(taskType) || "BillTask".equals(taskType)) {
                    planToDoJob(commandContext, task.getId(), execution);
                }
            }

            // Circulation jobs and pre-computation are skipped when WfUtils.isTesting() is true
            // and run only for the UserTask type.
            if (!WfUtils.isTesting()) {
                //抄送改成在任务创建完成就触发推送抄送消息
                if ("UserTask".equals(userTask.getType())) {
                    //任务为即开，抄抄送延迟任务
                    planAutoCirculateJob(commandContext, execution, task.getId(), "start");
                    //确定待办和抄送针对头像的处理。
                    PreComputorHelper.doPreComputorFromActivityBehavior(execution.getProcessInstanceId(), "through", userTask, task);
                }
            }

            // Order after insertion: approverModify listeners, afterCreate listeners, assign
            // dispatch, page-parameter saving, the create event, and finally the exclusive-job
            // wake-up.
            commandContext.getProcessEngineConfiguration().getListenerNotificationHelper()
                    .executeTaskListeners(userTask, task, "approverModify", TaskListenerInvocationType.NOTWITHDRAW);

            processEngineConfiguration.getListenerNotificationHelper().executeAfterTaskListeners(task, "afterCreate");
            //触发分配事件
            TaskBehaviorUtil.dispatchTaskAssignListener(task, "UserTask");
            TaskHelper.planSavePageParameter(userTask, task);
            if ("UserTask".equals(taskType) || "BillTask".equals(taskType)) {
                triggerCreateTaskEvent(task, userIds, commandContext);
            }
            // Called last so that the close listener it registers runs after everything above in
            // this command context.
            judgeExitJobAndExecute(commandContext, task);
        }
    }

    /**
     * Publishes a task-create event only when the engine enables that dispatcher; the payload is a
     * JSON map of task fields plus the participant list, and the command runs synchronously in the
     * current context.
     */
    protected void triggerCreateTaskEvent(TaskEntity task, List<Long> userIds, CommandContext commandContext) {
        if (!commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("taskId", task.getId());
        map.put("userIds", userIds);
        map.put("busKey", task.getBusinessKey());
        map.put("billNo", task.getBillNo());
        map.put("entityNum", task.getEntityNumber());
        map.put("taskTitle", task.getSubject());
        map.put("activityId", task.getTaskDefinitionKey());
        map.put("activityName", task.getName());
        map.put("createTime", task.getCreateDate());
        EventTriggerCmd cmd = new EventTriggerCmd(TaskEventTypeEnum.TASK_CREATE_EVENT.getCode(), SerializationUtils.toJsonString(map));
        cmd.execute(commandContext);
    }

    /**
     * Queues the leave as a callback while a continue-process operation is on the agenda;
     * otherwise leaves at once.
     */
    protected void leaveByRightWay(DelegateExecution execution) {
        AbstractOperation agendaOperation = Context.getCommandContext().getAgendaOperation();
        if (agendaOperation instanceof ContinueProcessOperation) {
            ((ContinueProcessOperation) agendaOperation).getCallbacks().add(new AutoLeaveWhenContinueProcessCallback(this, execution));
        } else {
            leave(execution);
        }
    }

    /**
     * judge whether exist extend operation,
     * <p>
     * if exist, we will execute immediate
     */
    private void judgeExitJobAndExecute(CommandContext commandContext, TaskEntity task) {
        // Proceeds only when WfConfigurationUtil.isNotDelayTriggerOperation() is true, for task
        // categories that instanceofUserTaskOnly accepts, and for nodes with at least one decision
        // option.
        if (!WfConfigurationUtil.isNotDelayTriggerOperation()) {
            return;
        }
        if (!BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
            return;
        }
        List<DecisionOption> options = userTask.getDecisionOptions();//校验 续办区间动作判断是否存在。
        if (options == null || options.isEmpty()) { //多动作区间动作校验
            return;
        }
        // Decision option numbers become the IN filter on the job operation.
        List<String> operations = new ArrayList<>(options.size());
        for (DecisionOption dp : options) {
            operations.add(dp.getNumber());
        }
        logger.debug(String.format("judge operation exist [%s] ", userTask.getNumber()));

        ProcessEngineConfigurationImpl processEngineConfiguration = commandContext.getProcessEngineConfiguration();
        // The work runs when the current command context closes, inside a new command configured
        // with transactionRequiresNew.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {

            @Override
            public void closed(CommandContext commandContext) {
                CommandConfig commandConfig = processEngineConfiguration.getCommandExecutor().getDefaultConfig().transactionRequiresNew();
                processEngineConfiguration.getCommandExecutor().execute(commandConfig, new Command<Void>() {
                    @Override
                    public Void execute(CommandContext commandContext) {
                        // Matches exclusive jobs with handler type address-process-event for this
                        // task's business key, the node's entity number and any decision option
                        // operation.
                        QFilter pkf = new QFilter("businessKey", "=", task.getBusinessKey()); //业务主键
                        QFilter enf = new QFilter("entityNumber", "=", userTask.getEntityNumber()); //单据标识
                        QFilter jtf = new QFilter("jobHandlerType", "=", "address-process-event");
                        QFilter opf = new QFilter("operation", "in", operations);
                        QFilter exf = new QFilter("exclusive", "=", true);
                        JobEntityManager jobManager = commandContext.getJobEntityManager();
                        List<JobEntity> jobs = jobManager.findByQueryFilters(new QFilter[]{pkf, enf, jtf, opf, exf});
                        JobEntity firstJob = null;
                        // The first match is reset to CREATED with the workflow source; every
                        // match is made non-exclusive and updated. Example: three matches all lose
                        // exclusivity, but only the first is re-created and later sent to the
                        // queue.
                        for (JobEntity job : jobs) {
                            if (firstJob == null) {
                                job.setState(JobStateEnum.CREATED.getNumber());
                                job.setSource(JobHandleStrategyFactory.getWFSource());
                                firstJob = job;
                            }
                            job.setExclusive(false);
                            jobManager.update(job);
                            logger.debug(String.format("find address job [%s],job[%s] ", userTask.getNumber(), job.getId()));
                        }
                        final JobEntity tmp = firstJob;
                        if (jobs.size() > 0 && tmp != null) {
                            // 发送到队列中
                            commandContext.addCloseListener(new DefaultCommandContextCloseListener("") {
                                @Override
                                public void closed(CommandContext commandContext) {
                                    JobUtil.sendJobToMQ(tmp);
                                    logger.debug(String.format("send address job to mq [%s],job[%s] ", userTask.getNumber(), jobs.size()));
                                }
                            });
                        } else {
                            logger.debug(String.format("not found address job for [%s] ", userTask.getNumber()));
                        }
                        return null;
                    }
                });
            }
        });
    }

    /**
     * 初始化任务时，设置任务的 Identity Links等
     *
     * @param task
     */
    protected void setTaskOtherProperties(TaskEntity task, ExecutionEntity execution) {
    }

    /**
     * Public hook used by execute; the result decides both the skip branch and the no-participant
     * ladder.
     */
    public SkipInfo getSkipInfo(TaskEntity task, ExecutionEntity execution) {
        return DynamicFlowUtil.isSkipTask(userTask, task, execution);
    }

    /**
     * 判断任务是否重复。如果同一抽象节点，只能生成一个任务
     *
     * @param execution
     * @param taskEntityManager
     */
    protected void isTaskRepeated(DelegateExecution execution, TaskEntityManager taskEntityManager) {
        // Any task on this execution id that is not deleted throws taskRepeated with its name and
        // id; deleted tasks are ignored, so re-entry after a skipped and deleted task passes.
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());
        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskRepeated(), taskEntity.getName(), taskEntity.getId());
            }
        }
    }

    /**
     * Signal handler: leaves only when no live task remains for the execution; otherwise it throws
     * taskUnFinished with the node name and the first live task id found.
     */
    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        CommandContext commandContext = Context.getCommandContext();
        TaskEntityManager taskEntityManager = commandContext.getTaskEntityManager();
        List<TaskEntity> taskEntities = taskEntityManager.findTasksByExecutionId(execution.getId());
        for (TaskEntity taskEntity : taskEntities) {
            if (!taskEntity.isDeleted()) {
                throw new WFTaskException(WFErrorCode.taskUnFinished(), userTask.getName(), taskEntity.getId());
            }
        }
        leave(execution);
    }

    /**
     * 处理执行人
     *
     * @param participant
     * @param businessKey
     * @param participantCalculator
     * @param execution
     * @return
     */
    protected List<Long> handleParticipants(ParticipatantModel participant, String businessKey, ParticipantCalculator participantCalculator, DelegateExecution execution, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys, TaskEntity task) {
        // Resolves ids through the calculator inside a trace span and a runtime log block; the
        // finally ends the log block even when resolution throws. Trustees are appended to the
        // calculator's list, and the assignor map is filled as a side effect.
        try {
            // 任务执行人解析
            try (TraceSpan tracer = Tracer.create("WF_PARTICIPANT", WfTracerHelper.wrapTagValue("handleParticipants", String.valueOf(execution.getProcessDefinitionId()), businessKey, execution.getCurrentActivityId()))) {

                // This init is paired with the end call in the finally below.
                RunTimeLog.get().init(SceneType.TASKPARTICIPANTPARSE, LogClassType.PARTICIPANT_LOG_BLOCK);//任务的人员和获取参数标识
                List<Long> userIds = participantCalculator.getUserIds(execution.getProcessInstanceId(), execution.getCurrentActivityId(), businessKey, execution, true);
                Set<Long> trusteeIds = this.getTrusteeIds(task, userIds, assignorIdAndDelegateSettingEntitys);
                if (trusteeIds != null && !trusteeIds.isEmpty()) {
                    userIds.addAll(trusteeIds);
                }
                logger.debug("participant parse end ");
                return userIds;
            }
        } finally {
            RunTimeLog.get().end(execution);
            logger.debug("longcontext end  ");
        }
    }

    /**
     * Builds the task and binds it to the execution. For no-code UserTask nodes the business key
     * is replaced by one parsed from node attributes, an empty result throws KDBizException naming
     * the node, and a differing node entity number resets the task's entity number and properties.
     */
    public TaskEntity buildTaskEntity(DelegateExecution execution) {
        ExecutionEntity executionEntity = (ExecutionEntity) execution;
        //创建任务
        TaskEntity task = TaskBehaviorUtil.buildTaskEntity(execution, userTask);
        executionEntity.setCurrentTask(task);

        if (ModelType.NoCodeFlow.name().equals(executionEntity.getProcessType()) && "UserTask".equals(userTask.getType())) {
            //设置业务主键
            String newBusinessKey = parseAndResetBusinessKey(executionEntity, task);
            if (WfUtils.isEmpty(newBusinessKey)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s节点业务主键不能为空。", "UserTaskActivityBehavior_3", "bos-wf-engine"), userTask.getName()));
            }

            //设置entityNumber和audioAssign
            if (!executionEntity.getEntityNumber().equals(userTask.getEntityNumber())) {
                task.setEntityNumber(userTask.getEntityNumber());
                TaskBehaviorUtil.setEntityProperties(task, userTask.getEntityNumber(), newBusinessKey);
            }
        }

        return task;
    }

    /**
     * Reads the bill-id expression from noCodeData.billId, falling back to extData.noCode_billId
     * only when the first is null, not when it is empty. Returns null without touching the task
     * when both are empty.
     */
    private String parseAndResetBusinessKey(ExecutionEntity executionEntity, TaskEntity task) {
        //取用户任务中人员选择里的billId
        String billId = userTask.getAttributeValue("noCodeData.billId");
        if (billId == null) {
            billId = userTask.getAttributeValue("extData.noCode_billId");
        }
        if (WfUtils.isEmpty(billId)) {
            logger.debug("billId is null.");
            return null;
        }

        String businessKey = null;
        // The exact literal copies the execution's key; any other value has its first ${...}
        // wrapper stripped to {...} and is evaluated against the execution's business object.
        // Example: ${x} becomes {x} before parseContent.
        if ("${execution.businessKey}".equals(billId)) {
            businessKey = executionEntity.getBusinessKey();
        } else {
            DynamicObject dynObj = WfUtils.findBusinessObject(executionEntity.getBusinessKey(), executionEntity.getEntityNumber());
            businessKey = ExpressionCalculatorUtil.parseContent(billId.replaceFirst("\\$(\\{.+\\})", "$1"), dynObj, executionEntity, null, false);
        }
        // Set even when the parsed result is empty; the caller raises the error afterwards.
        task.setBusinessKey(businessKey);
        logger.debug(String.format("The value after parsing %s is %s. ActivityId: %s, ProcInstId: %s", billId, businessKey, userTask.getId(), executionEntity.getProcessInstanceId()));
        return businessKey;
    }

    /**
     * 获取委托人Id
     */
    private Set<Long> getTrusteeIds(TaskEntity task, List<Long> nodeParticipantIds, Map<Long, List<DelegateSettingEntity>> assignorIdAndDelegateSettingEntitys) {
        // Nodes the model marks as first get no trustees. Otherwise the trustees and assignor map
        // come from TaskDelegateCalculateUtil; the map is merged into the caller's only when the
        // trustee collection is non-null, and duplicate trustees collapse in the Set.
        Set<Long> trusteeIds = new HashSet<>();
        // 判断是否为发送节点
        if (BpmnModelUtil.isFirstNodeByModel(userTask)) {
            return trusteeIds;
        }

        // 获取委托人信息
        TaskDelegateCalculateResult taskDelegateCalculateResult = TaskDelegateCalculateUtil.getTrusteeIds(task, nodeParticipantIds, new ArrayList<>());
        if (taskDelegateCalculateResult.getTrustees() != null) {
            trusteeIds.addAll(taskDelegateCalculateResult.getTrustees());
            assignorIdAndDelegateSettingEntitys.putAll(taskDelegateCalculateResult.getAssignorIdAndDelegateSettingEntitys());
        }

        return trusteeIds;
    }

    /**
     * A node that disallows to-dos only sets a transient flag on the execution; createToDo is
     * still called whenever canCreateTodo agrees, after the received-message flag is set.
     */
    protected void planToDoJob(CommandContext commandContext, Long taskId, DelegateExecution execution) {
        if (!userTask.isAllowSendTodo()) {
            execution.setTransientVariableLocal(VariableConstants.ISNOTALLOWSENDTODO, Boolean.TRUE);
            logger.debug(String.format("[%s] is not allow send to do", userTask.getNumber()));
        }
        if (canCreateTodo(commandContext, String.valueOf(taskId), execution)) {
            execution.setTransientVariableLocal(VariableConstants.ALLOWSENDTASKRECEIVEDMSG, Boolean.TRUE);
            commandContext.getMessageService().createToDo(taskId);
        } else {
            logger.debug(String.format("cannot send todo msg for task[%s]", taskId));
        }
    }

    /**
     * Subclass hook deciding whether a to-do is created; this base version returns true.
     */
    protected boolean canCreateTodo(CommandContext commandContext, String taskId, DelegateExecution execution) {
        return Boolean.TRUE;
    }

    /**
     * Without a circulate model allowCirculate is true, yet nothing is scheduled because
     * scheduling needs the model's trigger. With a model, circulate-when-match must be set and the
     * trigger must equal the one passed in (execute passes start); then an async circulate job is
     * created and scheduled.
     */
    protected void planAutoCirculateJob(CommandContext commandContext, DelegateExecution execution, Long taskId, String trigger) {
        boolean allowCirculate = false;
        CirculateModel circulateModel = userTask.getCirculateModel();
        if (circulateModel != null) {
            allowCirculate = circulateModel.isCirculateWhenMatch();
        } else {
            allowCirculate = true;
        }
        if (allowCirculate) {
            if (circulateModel != null && circulateModel.getCirculate() != null && circulateModel.getCirculate().getTrigger() != null) {
                //判断触发事件是否允许
                if (StringUtils.equals(trigger, circulateModel.getCirculate().getTrigger())) {
                    JobEntity circulateJob = commandContext.getJobManager().createCirculateJob((ExecutionEntity) execution, taskId);
                    commandContext.getJobManager().scheduleAsyncJob(circulateJob);
                }
            }
        }
    }


}
