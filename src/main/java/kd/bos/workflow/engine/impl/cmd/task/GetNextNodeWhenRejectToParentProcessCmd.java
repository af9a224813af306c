/*
 * Works out, for a rejection from a subprocess back to its parent process, which parent-process
 * nodes the rejection can go to and who would handle each one. execute checks its inputs, then
 * initData loads the parent's main process and builds a pre-computation execution from the parent
 * execution. getRejectOptionsByDecisionScene picks the candidate nodes for the decision scene, and
 * getUsableUserTaskNodesResult splits them into usable nodes and one map of accumulated unusable
 * types and reasons. getUsersAndFormatData then resolves participants for each usable node and
 * builds one result map per node. All checks share the pre-computation execution, whose current
 * flow element is switched per node, and the taskEntityMap cache; initData must run before
 * everything else.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantDisplayValue;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 获取驳回到父流程下一节点
 */
public class GetNextNodeWhenRejectToParentProcessCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = -178911304515869637L;

    private final Log logger = LogFactory.getLog(this.getClass());

    private ExecutionEntity superExecution;// 获取父的Execution

    private ExecutionEntity execution;// 获取自己的Execution

    private CallActivity callActivity;// 父流程中的调用子流程节点

    /**
     * Main process of the parent's BPMN model, set by initData; it stays null when no model is
     * found.
     */
    private kd.bos.workflow.bpmn.model.Process process;

    private BpmnModel bpmnModel;

    /**
     * Selects how candidates are found. Only two scene values are recognised, and any other value
     * yields no reject options.
     */
    private String decisionScene;

    /**
     * The constructor replaces this default with the caller's map. The code reads throwException,
     * auditType and billInfo from it.
     */
    private Map<String, Object> variables = new HashMap<>();

    /**
     * Cache of tasks built with computed participants, keyed by node id. It lets
     * getNodeParticipants and the skip checks reuse the participants that getNodeTask already
     * computed instead of recalculating them.
     */
    private Map<String, TaskEntity> taskEntityMap = new HashMap<>();

    /**
     * Keys and values of the result maps. The unusable map uses type, reason and nextNodeId; the
     * usable maps use nextNode plus one key per user id.
     */
    private static final String TYPE = "type";

    private static final String REASON_TYPE_HASNOTREJECTNODE = "hasNotRejectNode";

    private static final String REASON_TYPE_NOPERSION = "noPersion";

    private static final String REASON_TYPE_SKIPNODE = "skipNode";

    private static final String REASON_TYPE_AUTOAUDITNODE = "autoAuditNode";

    private static final String REASON = "reason";

    private static final String NEXTNODEID = "nextNodeId";
    private static final String NEXTNODE = "nextNode";

    private static final String THROWEXCEPTION = "throwException";

    private static final String BOS_USER = "bos_user";

    private static final String SSCAPPROVE = "SSCApprove";

    /**
     * Added to every returned map, usable or not, by setRejectToParentProcessVariables.
     */
    private static final String ISREJECTTOPARENTPROCESS = "isRejectToParentProcess";

    private static final String PARENTPROCESSINSTANCEID = "parentProcessInstanceId";

    /**
     * superExecution is expected to be the parent execution sitting on the call activity, because
     * initData takes callActivity from its current element. Nothing is computed until execute
     * runs.
     */
    public GetNextNodeWhenRejectToParentProcessCmd(final ExecutionEntity superExecution,
                                                   final String decisionScene, final Map<String, Object> variables) {
        this.superExecution = superExecution;
        this.decisionScene = decisionScene;
        this.variables = variables;
    }

    @Override
    public List<Map<String, Object>> execute(final CommandContext commandContext) {

        List<Map<String, Object>> result = new ArrayList<>();
        // A missing execution or an empty scene returns an empty list before the command context
        // is touched.
        if (this.superExecution == null || StringUtils.isEmpty(this.decisionScene)) {
            logger.debug("没有找到可用执行实例或没有找到子流程实例中驳回至父流程的决策项");
            return result;
        }

        // Set before initData and the participant calculations, so all of them run with the
        // context flagged as a next-node query.
        commandContext.setGetNextNodeCmd(true);

        this.initData(commandContext);

        List<SelectNodesModel> rejectOptions = this.getRejectOptionsByDecisionScene(commandContext);

        List<FlowNode> usableUserTaskNodes = new ArrayList<>(rejectOptions.size());

        Map<String, Object> unusableTypeAndReason = new HashMap<>(rejectOptions.size());

        this.getUsableUserTaskNodesResult(commandContext, rejectOptions, usableUserTaskNodes, unusableTypeAndReason);

        // With nothing usable, one map carries the accumulated reasons. For example, if two
        // candidates are both skipped, the type becomes "skipNode,skipNode" and the reason joins
        // both node names. With no candidates at all, the type is hasNotRejectNode.
        if (usableUserTaskNodes.isEmpty()) {
            // 没有可用节点时，返回不可用的类型和原因
            this.setRejectToParentProcessVariables(unusableTypeAndReason);
            result.add(unusableTypeAndReason);
            return result;
        }
        // Otherwise the result has one map per usable node, in candidate order.
        result = this.getUsersAndFormatData(commandContext, usableUserTaskNodes);

        return result;
    }

    /**
     * Used both for the single unusable map and, through forEach, for every formatted usable map.
     */
    private void setRejectToParentProcessVariables(Map<String, Object> unusableTypeAndReason) {
        unusableTypeAndReason.put(ISREJECTTOPARENTPROCESS, true);
        unusableTypeAndReason.put(PARENTPROCESSINSTANCEID, this.superExecution.getProcessInstanceId());
    }

    private void getUsableUserTaskNodesResult(final CommandContext commandContext, final List<SelectNodesModel> rejectOptions, final List<FlowNode> usableUserTaskNodes,
                                              final Map<String, Object> unusableTypeAndReason) {

        // Leaves usableUserTaskNodes empty, so execute returns this map as its only entry.
        if (WfUtils.isEmptyForCollection(rejectOptions)) {
            unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.TYPE, GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_HASNOTREJECTNODE);
            unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.REASON, ResManager.loadKDString("没有计算出可驳回至父流程的节点。", "GetNextNodeWhenRejectToParentProcessCmd_1", "bos-wf-engine"));
            this.logger.debug("没有计算出可驳回至父流程的节点。");
            return;
        }

        // Walks backwards and inserts at index 0, so usable nodes keep the order of rejectOptions.
        // For candidates [A,B,C] that are all usable, C gives [C], B gives [B,C] and A gives
        // [A,B,C].
        for (int i = rejectOptions.size() - 1; i >= 0; i--) {
            SelectNodesModel rejectOption = rejectOptions.get(i);

            // Candidate ids not found in the parent main process give null and are dropped
            // silently, and the contains check drops duplicate candidates.
            FlowNode nextFlowNode = this.process.findFlowElementsOfTypeAndId(FlowNode.class, rejectOption.getItemId(), false);

            if (nextFlowNode != null && !usableUserTaskNodes.contains(nextFlowNode)) {
                // Auto tasks are accepted without participant, skip or auto-audit checks.
                if (nextFlowNode instanceof AutoTask) {
                    usableUserTaskNodes.add(0, nextFlowNode);
                } else if (nextFlowNode instanceof CallActivity) {
                    CallActivity nextCallActivity = (CallActivity) nextFlowNode;
                    // The current element is set first because the call-activity skip condition is
                    // evaluated against this execution.
                    this.execution.setCurrentFlowElement(nextCallActivity);
                    this.rejectToCallActivity(usableUserTaskNodes, unusableTypeAndReason, nextCallActivity);
                } else {
                    // Builds and caches the node's task with computed participants, so
                    // isSkipNodeWithoutPart and the later checks read the cached participants.
                    this.getNodeTask(nextFlowNode);
                    this.execution.setCurrentFlowElement(nextFlowNode);
                    // 无参与人时允许跳过的节点不可用
                    if (this.isSkipNodeWithoutPart(commandContext, nextFlowNode)) {
                        Object reason = unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.REASON);
                        if (reason == null) {
                            // TYPE becomes noPersion on its own here, replacing any earlier types,
                            // while REASON still appends this node's name to earlier reasons.
                            reason = String.format(ResManager.loadKDString("%1$s（无参与人)", "GetNextUseableUserTaskNodeCmd_3", "bos-wf-engine"), nextFlowNode.getName());
                        } else {
                            reason =
                                    String.format(ResManager.loadKDString("%1$s%2$s（无参与人）", "GetNextUseableUserTaskNodeCmd_4", "bos-wf-engine"), reason, nextFlowNode.getName());
                        }
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.TYPE,
                                GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_NOPERSION);
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.REASON, reason);
                        // Each unusable branch overwrites NEXTNODEID. Because the loop runs
                        // backwards, the value left is the earliest unusable node in candidate
                        // order.
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODEID, nextFlowNode.getId());
                    } else if (nextFlowNode instanceof UserTask && this.isSkipTask((UserTask) nextFlowNode)) {
                        Object reason = unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.REASON);
                        String type = (String) unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.TYPE);
                        if (reason == null) {
                            type = GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_SKIPNODE;
                            reason = String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine"), nextFlowNode.getName());
                        } else {
                            // Earlier types are joined with commas. For example, a previous
                            // "noPersion" becomes "noPersion,skipNode".
                            type += "," + GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_SKIPNODE;
                            reason =
                                    String.format(ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine"), reason, nextFlowNode.getName());
                        }
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.REASON, reason);
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.TYPE, type);
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODEID, nextFlowNode.getId());
                    } else if (nextFlowNode instanceof AuditTask && this.isAutoAuditTask((AuditTask) nextFlowNode)) {
                        Object reason = unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.REASON);
                        String type = (String) unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.TYPE);
                        if (reason == null) {
                            type = GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_AUTOAUDITNODE;
                            reason =
                                    String.format(ResManager.loadKDString("%1$s（自动审批）", "GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine"), nextFlowNode.getName());
                        } else {
                            type += "," + GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_AUTOAUDITNODE;
                            reason =
                                    String.format(ResManager.loadKDString("%1$s%2$s（自动审批）", "GetNextUseableUserTaskNodeCmd_12", "bos-wf-engine"), reason, nextFlowNode.getName());
                        }
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.TYPE, type);
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.REASON, reason);
                        unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODEID, nextFlowNode.getId());
                    } else {
                        // Any node that passes all three checks is usable, whatever its type.
                        usableUserTaskNodes.add(0, nextFlowNode);
                    }
                }
            }
        }
    }

    /**
     * Applies only the skip rule to a call activity. The no-participant and auto-audit checks do
     * not apply to it, and a skipped call activity adds to the type and reason in the same way as
     * a skipped user task.
     */
    private void rejectToCallActivity(List<FlowNode> finalUserTaskNodes, Map<String, Object> unusableTypeAndReason, CallActivity nextCallActivity) {
        if (nextCallActivity == null) {
            return;
        }
        if (this.isSkipTaskForCallActivity(nextCallActivity, this.execution)) {
            Object reason = unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.REASON);
            String type = (String) unusableTypeAndReason.get(GetNextNodeWhenRejectToParentProcessCmd.TYPE);
            if (reason == null) {
                type = GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_SKIPNODE;
                reason = String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine"), nextCallActivity.getName());
            } else {
                type += "," + GetNextNodeWhenRejectToParentProcessCmd.REASON_TYPE_SKIPNODE;
                reason = String.format(ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine"), reason, nextCallActivity.getName());
            }
            unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.REASON, reason);
            unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.TYPE, type);
            unusableTypeAndReason.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODEID, nextCallActivity.getId());
        } else {
            finalUserTaskNodes.add(0, nextCallActivity);
        }
    }


    /**
     * 判断任务是否跳过
     */
    private boolean isSkipTaskForCallActivity(CallActivity nextCallActivity, ExecutionEntity execution) {
        // The marker variable is keyed by the parent call activity id plus a fixed suffix and read
        // from the process instance. Its value is split on '-', and every node whose id differs
        // from the second part is skipped. For example, with value "a-b" only node b passes this
        // rule.
        String key = String.format("%s_%s", callActivity.getId(), "rejectToForkInnerAndSkip");
        String rejectInnerInfo = (String) execution.getProcessInstance().getVariable(key);
        if (WfUtils.isNotEmpty(rejectInnerInfo)) {
            String[] nodes = rejectInnerInfo.split("\\-");
            if (!nextCallActivity.getId().equals(nodes[1])) {
                return true;
            }
        }
        // Skip conditions with a plugin are evaluated as a whole condition object; otherwise only
        // the expression is evaluated. Both are evaluated against the execution.
        if (ConditionUtil.isConditionAvailable(nextCallActivity.getSkipCondition())) {
            if (WfUtils.isNotEmpty(nextCallActivity.getSkipCondition().getPlugin())) {
                return ConditionUtil.hasTrueCondition(nextCallActivity.getSkipCondition(), execution, "");
            } else {
                return ConditionUtil.hasTrueCondition(nextCallActivity.getSkipCondition().getExpression(), execution, null);
            }
        }
        return false;
    }

    /**
     * Returns the cached task when there is one. Gateway, notify and any other behavior that is
     * not a user task or a Yunzhijia multi-instance give null, and a null result is not cached, so
     * it is recomputed on each call.
     */
    private TaskEntity getNodeTask(FlowNode flowNode) {
        if (this.taskEntityMap.containsKey(flowNode.getId())) {
            return this.taskEntityMap.get(flowNode.getId());
        }
        Object behavior = flowNode.getBehavior();
        // 网关，通知节点没有参与人信息
        if (behavior instanceof WarpGatewayActivityBehavior || behavior instanceof YunzhijiaNotifyActivityBehavior) {
            return null;
        }
        UserTask userTask = null;
        if (behavior instanceof UserTaskActivityBehavior) {
            userTask = (UserTask) flowNode;
        } else if (behavior instanceof YunzhijiaParallelMultiInstanceBehavior || behavior instanceof YunzhijiaSequentialMultiInstanceBehavior) {
            userTask = (YunzhijiaTask) flowNode;
        } else {
            return null;
        }
        // Passes the caller's throwException setting to the participant calculation as a transient
        // variable.
        this.execution.setTransientVariable(GetNextNodeWhenRejectToParentProcessCmd.THROWEXCEPTION, this.variables.get(GetNextNodeWhenRejectToParentProcessCmd.THROWEXCEPTION));
        // The task is cached before setExecution and before currentApprover is written, so later
        // lookups see the same object.
        TaskEntity task =
                TaskBehaviorUtil.buildTaskEntityWithParticipant(this.execution, userTask, Collections.emptyMap(), Collections.emptyMap(), "", Collections.emptyMap());
        this.taskEntityMap.put(flowNode.getId(), task);
        task.setExecution(this.execution);
        // 将计算出的参与人写入currentApprover变量
        String uid = (String) task.getTransientVariable("currentParticipant");
        if (WfUtils.isNotEmpty(uid)) {
            List<Long> userIds = new ArrayList<>();
            // The participant variable is a comma-separated id list and empty pieces are skipped.
            // For example, "101,,102" gives [101,102]. A piece that is not a number makes
            // Long.valueOf throw.
            for (String u : uid.split("\\,")) {
                if (WfUtils.isNotEmpty(u)) {
                    userIds.add(Long.valueOf(u));
                }
            }
            this.execution.setVariable("currentApprover", userIds);
        } else {
            // An empty list is written when there are no participants, so the value from a
            // previously checked node does not carry over on the shared execution.
            this.execution.setVariable("currentApprover", new ArrayList<>());
        }
        return task;
    }

    /**
     * 判断节点是否设置了无参与人时跳过且当前无参与人
     */
    private boolean isSkipNodeWithoutPart(final CommandContext commandContext, final FlowNode flowNode) {

        // Only a UserTask whose participant settings allow skipping when nobody is assigned can
        // qualify; all other nodes return false.
        if (flowNode instanceof UserTask) {
            UserTask userTask = (UserTask) flowNode;

            if (userTask.getParticipant() != null && userTask.getParticipant().isSkipNodeWithoutPart()) {
                List<Long> userIds = this.getNodeParticipants(commandContext, userTask.getId());
                return userIds.isEmpty();
            }
        }

        return false;
    }

    /**
     * Uses the cached task's participant variable when one exists, so a cached task with no
     * participants yields an empty list without recalculation. Otherwise the engine's
     * ParticipantCalculator computes the users from the execution's definition, instance and
     * business key.
     */
    private List<Long> getNodeParticipants(final CommandContext commandContext, final String nodeId) {

        List<Long> userIds = new ArrayList<>();
        TaskEntity nextTask = this.taskEntityMap.get(nodeId);
        if (nextTask == null) {
            ParticipantCalculator participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();
            userIds = participantCalculator.getNextTaskUsers(this.execution.getProcessDefinitionId(), this.execution.getProcessInstanceId(), nodeId,
                    this.execution.getBusinessKey(), this.execution, Collections.emptyMap(), Collections.emptyMap(), "", Collections.emptyMap());
        } else {
            String currentParticipants = (String) nextTask.getTransientVariable("currentParticipant");
            if (StringUtils.isNotEmpty(currentParticipants)) {
                Collection<Long> col = WfUtils.stringToCollection(currentParticipants, "\\,");
                userIds.addAll(col);
            }
        }
        return userIds;
    }

    /**
     * 判断任务是否跳过
     */
    private boolean isSkipTask(final UserTask userTask) {
        // Uses the same marker rule as isSkipTaskForCallActivity, but the marker is ignored when
        // the caller's auditType is "reject".
        String key = String.format("%s_%s", this.callActivity.getId(), "rejectToForkInnerAndSkip");

        String rejectInnerInfo = (String) this.execution.getProcessInstance().getVariable(key);
        if (WfUtils.isNotEmpty(rejectInnerInfo)) {
            String[] nodes = rejectInnerInfo.split("\\-");
            // 驳回操作时不因该标记而跳过
            if (!userTask.getId().equals(nodes[1])
                    && (this.variables == null || !"reject".equals(this.variables.get("auditType")))) {
                return true;
            }
        }
        // A skip condition needs a built task. Node types for which getNodeTask returns null are
        // never skipped, and the condition is evaluated against the task rather than the
        // execution.
        if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            TaskEntity task = this.getNodeTask(userTask);
            if (task == null) {
                return false;
            }
            if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
                return ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), task, "");
            } else {
                return ConditionUtil.hasTrueCondition(userTask.getSkipCondition().getExpression(), task, null);
            }
        }
        return false;
    }

    /**
     * 判断任务是否自动审批
     */
    private boolean isAutoAuditTask(final AuditTask auditTask) {
        // Built first so both routes below see the cached task, which may be null.
        TaskEntity task = this.getNodeTask(auditTask);
        // Expression route: it needs auto-audit on match, a non-empty expression and a non-empty
        // decision. If the expression evaluates to false, control falls through to the plugin
        // route.
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch()
                && auditTask.getAutoAudit().getAutoAuditCondition() != null && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression())
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
            if (task == null) {
                return false;
            }
            if (ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition().getExpression(), task, null)) {
                return true;
            }
        }
        // Plugin route: it is evaluated whenever a plugin is configured, and its result is
        // returned directly.
        if (auditTask.getAutoAudit() != null && auditTask.getAutoAudit().isAutoAuditWhenMatch() && auditTask.getAutoAudit().getAutoAuditCondition() != null
                && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
            return ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition(), task, "");
        }
        return false;
    }

    /**
     * 获取参与人，并格式化数据
     */
    private List<Map<String, Object>> getUsersAndFormatData(final CommandContext commandContext, final List<FlowNode> usableUserTaskNodes) {

        // Keeps the order of usableUserTaskNodes.
        List<Map<String, Object>> formatResult = new ArrayList<>();
        for (FlowNode flowNode : usableUserTaskNodes) {
            // These node types get a map holding only the node. A node that is neither listed here
            // nor a UserTask adds no entry.
            if (flowNode instanceof EndEvent || flowNode instanceof AutoTask || flowNode instanceof NotifyTask || flowNode instanceof Gateway
                    || flowNode instanceof CallActivity) {
                Map<String, Object> map = new HashMap<>(1);
                map.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODE, flowNode);
                formatResult.add(map);
                continue;
            } else if (flowNode instanceof UserTask) {
                UserTask userTask = (UserTask) flowNode;
                List<Long> userIds = new ArrayList<>(2);

                // 历史参与人
                List<Long> userIdsForHis = new ArrayList<>(2);
                // 当前参与人
                List<Long> userIdsForNow = this.getNodeParticipants(commandContext, userTask.getId());

                // Historic activities of this node in the execution's process instance; one of
                // them is picked, and its assignee is the single historical participant.
                List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
                        ParticipantHelper.getHisActForParticipantFromHiActivity(commandContext, this.execution.getProcessInstanceId(), flowNode.getId());
                HistoricActivityInstanceEntity hiActivity = ParticipantHelper.getUserIdsAndTaskIdsForParticipantFromHiActivity(historicActivityInstanceEntities);
                if (hiActivity != null) {
                    userIdsForHis.add(hiActivity.getAssigneeId());
                }
                // 历史参与人为空或为云之家任务时，直接取当前参与人
                if (userIdsForHis.isEmpty() || "YunzhijiaTask".equals(flowNode.getType())) {
                    userIds = userIdsForNow;
                } else {
                    // 历史参与人不为空时，当前参与人为空则取历史参与人，否则根据包含关系和换人操作决定取历史参与人还是当前参与人
                    if (userIdsForNow.isEmpty()) {
                        userIds = userIdsForHis;
                    } else if (hiActivity != null) {
                        // 判断参与人有无换人指定其它人的操作
                        boolean isOperationChangeHisNodeAssignee =
                                commandContext.getTaskHandleLogEntityManager().isOperationChangeHisNodeAssignee((hiActivity.getTaskId()), hiActivity.getAssigneeId());
                        // 当前参与人包含历史参与人 或者 存在换人操作时，取历史参与人
                        if (userIdsForNow.containsAll(userIdsForHis) || isOperationChangeHisNodeAssignee) {
                            userIds = userIdsForHis;
                        } else {
                            userIds = userIdsForNow;
                        }
                    }
                }

                // Changes userIds in place. That list may be the same object as userIdsForHis or
                // userIdsForNow.
                this.judgeTransferUser(commandContext, flowNode, userIds);

                // Only id and name, ordered like userIds, with unknown ids dropped.
                DynamicObjectCollection users = this.queryUser(userIds);
                Map<String, Object> map = new HashMap<>(userIds.size() + 2);
                map.put(GetNextNodeWhenRejectToParentProcessCmd.NEXTNODE, userTask);
                // SSCApprove nodes get no users entry, but they still get the per-user display
                // keys below.
                if (!SSCAPPROVE.equals(flowNode.getType())) {
                    map.put("users", users);
                }
                String entityNumber = userTask.getEntityNumber();
                String displayInfoStr = "";
                ParticipatantModel participant = userTask.getParticipant();
                if (participant != null) {
                    displayInfoStr = participant.getDisplayInfo();
                }
                // Fuller user records for display formatting, loaded whichever display mode is
                // configured.
                DynamicObject[] userArray =
                        BusinessDataServiceHelper.load(BOS_USER, "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                                new QFilter[]{new QFilter("id", "in", userIds)});
                DynamicObjectCollection userCollection = new DynamicObjectCollection();
                for (DynamicObject user : userArray) {
                    userCollection.add(user);
                }

                // 是否禁用预计算参与人岗位
                if (WfConfigurationUtil.disablePreComputeParticipantPosition()) {
                    // 不计算参与人格式化
                    if (WfUtils.isNotEmptyForCollection(users)) {
                        // Each user id string is mapped to the plain name, next to the fixed keys
                        // already in the map.
                        for (DynamicObject user : users) {
                            map.put(String.valueOf(user.getLong("id")), user.get("name"));
                        }
                    }
                } else {
                    // Stays an empty LocaleString when the node has no display configuration.
                    // Otherwise the multi-language value stored under
                    // "<nodeId>.participant.displayInfo" for this process instance is used.
                    ILocaleString displayInfo = new LocaleString();
                    if (WfUtils.isNotEmpty(displayInfoStr)) {
                        displayInfo = BpmnModelUtil.getMultiLangFieldValue(this.execution.getProcessInstanceId(),
                                String.format("%s.participant.displayInfo", flowNode.getId()), displayInfoStr);
                    }
                    // Returns display text per user id, built from the full user records, the
                    // display setting and the bill identified by entityNumber and business key.
                    Map<Long, ILocaleString> formatMap =
                            new GetParticipantDisplayValue(userCollection, this.execution, displayInfo, entityNumber, this.execution.getBusinessKey()).execute(commandContext);
                    for (Map.Entry<Long, ILocaleString> format : formatMap.entrySet()) {
                        map.put(String.valueOf(format.getKey()), format.getValue());
                    }
                }
                formatResult.add(map);
                continue;
            }
        }

        // The parent flag and parent instance id are added to every map.
        formatResult.forEach(this::setRejectToParentProcessVariables);

        this.logger.debug("getNextNodeWhenRejectToParentProcessCmd format Result:" + formatResult);

        return formatResult;

    }

    /**
     * 根据转审记录，判断是否需要修改参与人
     */
    private void judgeTransferUser(final CommandContext commandContext, final FlowNode flowNode, final List<Long> userIds) {
        try {
            // Only the first node after the start event, and only when its type is UserTask
            // ignoring case, is adjusted. Transfer logs are looked up by the root process instance
            // id.
            if (!this.isFirstNodeByModel(flowNode) || !"UserTask".equalsIgnoreCase(flowNode.getType())) {
                return;
            }
            Long processInstanceId = this.execution.getRootProcessInstanceId();
            List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(processInstanceId);
            // 流程实例转审列表为空，不作处理；
            if (WfUtils.isEmptyForCollection(entities)) {
                return;
            }

            // 参与人为空的情况，直接把转审后人员添加进去
            if (userIds.isEmpty()) {
                // With no participants, the first log entry's new auditor is added; the remove
                // finds nothing in an empty list.
                userIds.remove(entities.get(0).getOrigAuditorId());
                userIds.add(Long.parseLong(entities.get(0).getNewAuditorId()));
                return;
            }

            // 将参与人中的转审前人员替换为转审后人员
            List<Long> userIdsClone = new ArrayList<>(userIds.size());
            userIdsClone.addAll(userIds);
            // Each user is replaced only by the first matching log entry. For example, [5,6] with
            // a log of 5 to 9 gives [6,9].
            for (Long userId : userIdsClone) {
                for (WorksTransferLogEntity entity : entities) {
                    if (userId.equals(entity.getOrigAuditorId())) {
                        userIds.remove(userId);
                        // A matched original auditor is replaced by the matching log entry's
                        // new auditor. The replacement goes to the
                        // end of the list.
                        userIds.add(Long.parseLong(entity.getNewAuditorId()));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller continues with userIds as they
            // stand at that point.
            logger.error("GetNextNodeWhenRejectToParentProcessCmd.judgeTransferUser is error,errorInfo is :" + WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * 根据流程图，判断是否开始节点后面的第一个节点
     */
    private boolean isFirstNodeByModel(final FlowNode flowNode) {
        // True only when at least one non-null, non-dynamic incoming flow exists and every such
        // flow comes from a StartEvent. For example, flows from a start event and a gateway give
        // false, and a node with no incoming flows gives false.
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            List<SequenceFlow> tmp = flowNode.getIncomingFlows();
            for (SequenceFlow seq : tmp) {
                if (seq == null) {
                    continue;
                }
                if (seq.isDynamic()) {
                    continue;
                }
                if (seq.getSourceFlowElement() instanceof StartEvent) {
                    first = true;
                } else {
                    first = false;
                    break;
                }
            }
        }
        return first;
    }

    /**
     * 查询用户信息
     */
    private DynamicObjectCollection queryUser(final List<Long> userIds) {
        // Re-sorts the unordered query result into the order of userIds and drops ids with no user
        // record. For example, ids [7,3] give the record for 7 and then 3.
        ORM orm = ORM.create();
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", userIds)};
        DynamicObjectCollection resultDisorders = orm.query(GetNextNodeWhenRejectToParentProcessCmd.BOS_USER, "id,name", qFilters);
        DynamicObjectCollection resultOrderlys = new DynamicObjectCollection();
        for (Long userId : userIds) {
            for (DynamicObject resultDisorder : resultDisorders) {
                if (userId.equals(resultDisorder.getLong("id"))) {
                    resultOrderlys.add(resultDisorder);
                    break;
                }
            }
        }
        return resultOrderlys;
    }

    private void initData(final CommandContext commandContext) {

        // callActivity stays null when the parent execution is not on a call activity. The
        // skip-marker checks read its id.
        if (this.superExecution.getCurrentFlowElement() instanceof CallActivity) {
            this.callActivity = (CallActivity) this.superExecution.getCurrentFlowElement();
        }

        Long processDefinitionId = this.superExecution.getProcessDefinitionId();
        Long processInstanceId = this.superExecution.getProcessInstanceId();
        this.bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        if (this.bpmnModel != null) {
            this.process = this.bpmnModel.getMainProcess();
        }
        // 构建预计算用的执行实例
        if(this.superExecution instanceof ExecutionEntityImpl) {
            this.execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl) this.superExecution);
        }else {
            // Any execution that is not an ExecutionEntityImpl is cast to
            // PreComputatorExecutionEntityImpl, and any other type throws ClassCastException.
            this.execution = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl) this.superExecution);
        }
        this.execution.setTransientVariable("isPreComputator", true);

        // A bill passed in as a DynamicObject is attached to the pre-computation execution as a
        // transient bill.
        Object billInfo = this.variables.get("billInfo");
        if (billInfo instanceof DynamicObject) {
            ((PreComputatorExecutionEntityImpl) this.execution).setTransientBill((DynamicObject) billInfo);
        }

        this.execution.setTransientVariable("scene", "getNextNode");

    }

    private List<SelectNodesModel> getRejectOptionsByDecisionScene(final CommandContext commandContext) {

        List<SelectNodesModel> rejectOptions = new ArrayList<>();
        // Edit-node scene: at most one option, the first user task of the parent process.
        if ("rejectToParentProcEditNode".equals(this.decisionScene)) {

            UserTask userTask = BpmnModelUtil.getFirstUserTask(this.process);
            if (userTask != null) {
                SelectNodesModel selectNodesModel = this.createOneSelectNodesModel(userTask.getId(), userTask.getName());
                rejectOptions.add(selectNodesModel);
            }

        } else if ("rejectToParentProcPreNode".equals(this.decisionScene)) {

            // Previous-node scene: the reject nodes computed for the parent call activity,
            // filtered. Any failure is logged at debug level and leaves the list empty, which
            // later gives hasNotRejectNode.
            List<FlowElement> nodes = new ArrayList<>();
            try {
                nodes = BpmnModelUtil.getRejectNodes(this.bpmnModel, this.callActivity.getId());
                nodes = this.filterOptionalNodes(nodes);
            } catch (Exception e) {
                this.logger.debug("get reject nodes from bpmnModel failed!" + WfUtils.getExceptionStacktrace(e));
            }
            nodes.forEach(flowElement -> rejectOptions.add(this.createOneSelectNodesModel(flowElement.getId(), flowElement.getName())));
        }
        return rejectOptions;
    }

    /**
     * Only the id and name are set, and later code reads only the id.
     */
    private SelectNodesModel createOneSelectNodesModel(final String id, final String name) {
        SelectNodesModel selectNodesModel = new SelectNodesModel();
        selectNodesModel.setItemId(id);
        selectNodesModel.setName(name);
        return selectNodesModel;
    }

    /**
     * 过滤候选节点，排除开始/结束/通知节点
     */
    private List<FlowElement> filterOptionalNodes(final List<FlowElement> nodes) {
        // Keeps the order of the input list.
        List<FlowElement> filterNodes = new ArrayList<>(nodes.size());
        for (FlowElement node : nodes) {
            if (!(node instanceof StartEvent) && !(node instanceof EndEvent) && !(node instanceof NotifyTask)) {
                filterNodes.add(node);
            }
        }
        return filterNodes;
    }

}
