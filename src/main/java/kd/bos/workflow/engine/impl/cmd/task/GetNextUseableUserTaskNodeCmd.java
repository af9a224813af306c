package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.DecisionOption;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowNode;
import kd.bos.workflow.bpmn.model.Gateway;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.SelectNodesModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.AuditRuleForYzjUtil;
import kd.bos.workflow.engine.WfAfterAuditUtil;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.agenda.ForkJoinUtils;
import kd.bos.workflow.engine.impl.bpmn.behavior.TaskBehaviorUtil;
import kd.bos.workflow.engine.impl.bpmn.behavior.UserTaskActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.WarpGatewayActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaNotifyActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaParallelMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.bpmn.behavior.YunzhijiaSequentialMultiInstanceBehavior;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculator;
import kd.bos.workflow.engine.impl.calculator.ParticipantCalculatorImpl;
import kd.bos.workflow.engine.impl.cmd.GetLastAuditCountCmd;
import kd.bos.workflow.engine.impl.cmd.model.GetParticipantDisplayValue;
import kd.bos.workflow.engine.impl.cmd.precomputation.PreComputorHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.monitor.worktransfer.WorksTransferLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.PreComputatorExecutionEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.engine.precomputor.IPreComputorRecord;
import kd.bos.workflow.engine.precomputor.IPreComputorRecordItem;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Runs as an engine Command and returns a list of maps. Each found node gives one map holding
 * nextNode, and for user tasks also users, extAttrGroup and one display value per user keyed by
 * the user id as text. When nothing is found, the list holds a single reason map instead.
 */
public class GetNextUseableUserTaskNodeCmd implements Command<List<Map<String, Object>>>, Serializable {

    private static final long serialVersionUID = 2486837981335247483L;

    /**
     * 驳回节点没有审批节点
     */
    public static final String REASON_TYPE_HASNOTREJECTNODE = "hasNotRejectNode";
    /**
     * 未计算到节点
     */
    public static final String REASON_TYPE_NOTFINDNODE = "notFindNode";

    /**
     * 插件计算
     */
    public static final String REASON_TYPE_PLUGININFLOW = "pluginInFlow";

    /**
     * 节点无参与人
     */
    public static final String REASON_TYPE_NOPERSION = "noPersion";

    /**
     * 跳过节点
     */
    public static final String REASON_TYPE_SKIPNODE = "skipNode";

    /**
     * 自动审批
     */
    public static final String REASON_TYPE_AUTOAUDITNODE = "autoAuditNode";

    /**
     * REASON, "type" and NEXTNODEID are the keys of the reason map. The type value is one of the
     * REASON_TYPE constants, or several joined by commas, for example skipNode,autoAuditNode when
     * one reject target is skipped and another is auto-approved.
     */
    public static final String REASON = "reason";

    /**
     * Used as the column alias in both history queries and read back by that alias from each row.
     */
    public static final String ACTID = "actId";

    /**
     * Serves as the key in the caller's variables, as the execution variable written by
     * setTaskResultVariable and as the transient task variable that carries a predicted decision
     * number to the next step of the walk.
     */
    public static final String AUDITNUMBER = "auditNumber";

    /**
     * Entity name of the user records that queryUser and getUsersAndFormatData load by id.
     */
    public static final String BOS_USER = "bos_user";

    /**
     * Reason-map key that holds the id of the last reject target reported as skipped,
     * auto-approved or without participants.
     */
    public static final String NEXTNODEID = "nextNodeId";

    /**
     * Nodes of this type still appear in the result, but their map gets no users entry.
     */
    private static final String SSCAPPROVE = "SSCApprove";

    private final Log log = LogFactory.getLog(getClass());

    /**
     * Stays null when the TaskInfo-only constructor is used; execute then resolves it from the
     * task definition key. Every fork-inner skip check builds its variable key from this node's
     * id.
     */
    protected UserTask currentNode;
    protected String businessKey;
    protected Long taskId;
    protected Map<String, Object> variables;
    protected kd.bos.workflow.bpmn.model.Process process;
    protected BpmnModel bpmnModel;
    /**
     * Pre-computation copy of the task's execution. Every condition, participant calculation and
     * result variable of the walk runs against it instead of the real execution.
     */
    private ExecutionEntity execution;

    /**
     * Taken from the engine configuration in execute. getNodeParticipants uses it only for nodes
     * that have no built task in nextTasks.
     */
    protected ParticipantCalculator participantCalculator;

    /**
     * Maps a node id to the decision number chosen there. It is seeded from comment history,
     * overwritten as the walk passes nodes (empty text for skipped ones) and handed to macro
     * expansion and participant calculation.
     */
    protected Map<String, String> nodeIdMapAuditNumber = new HashMap<String, String>();
    /**
     * Records the audit type under which each node entered the result. getUsersAndFormatData reads
     * it to decide whether reject targets use historical or recalculated participants.
     */
    private Map<String, String> nodeIdMapLastNodeAuditType = new HashMap<String, String>();
    /**
     * Maps a node id to comma-joined approver ids. filterNodeIdMapAgreePersonId replaces the whole
     * map before each target is visited, so the field must not be held by reference across that
     * call.
     */
    protected Map<String, String> nodeIdMapAgreePersonId = new HashMap<String, String>();
    /**
     * Marks how each node is handled: byHand for the current node, byAuto for automatic or
     * auto-approved nodes, skip for skipped ones. Condition macros can read these values.
     */
    protected Map<String, String> nodeIdMapExecutionType = new HashMap<String, String>();
    /**
     * Caches the task entity built by getNodeTask for each node id. Participant lookups, skip
     * checks and auto-audit checks all share one built task per node. Nodes that produce no task
     * are not stored.
     */
    private Map<String, TaskEntity> nextTasks = new HashMap<String, TaskEntity>();
    protected String lastNodId;
    /**
     * Comma-joined ids of the most recent approver or approvers. It defaults to the requesting
     * user and is replaced whenever a repeater rule approves a node automatically.
     */
    protected String lastAssign;
    protected TaskInfo taskInfo = null;
    /**
     * Kept so that helpers without a context parameter can run nested commands, such as vote
     * counting in isStarterSameAsYzjAuditor.
     */
    private CommandContext commandContextForCurrent;

    /**
     * Returned as the only list entry when the forward walk finds no node. execute fills in the
     * not-found reason if the map is still empty.
     */
    private Map<String, Object> reasonMap = new HashMap<String, Object>();

    /**
     * Counts every call of getNextUseableUserTaskNodes on this instance, including sibling
     * branches, and is never decremented. After 101 calls the walk aborts, which stops endless
     * loops in cyclic models.
     */
    private int cycleCount = 0;

    /**
     * Loaded at most once per instance by isAfterAuditTask, then reused for every later
     * after-audit check.
     */
    private IPreComputorRecord preComputorRecord = null;

    /**
     * 相邻节点审批人
     */
    private List<Long> adjacentNodeUserIds = new ArrayList<>(1);

    /**
     * 前置审批节点
     **/
    private Map<String, List<FlowElement>> previousNodes = new HashMap<>();

    /**
     * No TaskInfo is kept here, so execute loads the task by taskId.
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, String businessKey, Long taskId, Map<String, Object> variables) {
        this.currentNode = userTask;
        this.businessKey = businessKey;
        this.taskId = taskId;
        this.variables = variables;
    }

    /**
     * Leaves currentNode null so that execute resolves it. task must be a TaskEntity, because
     * execute casts taskInfo to that type.
     */
    public GetNextUseableUserTaskNodeCmd(String businessKey, TaskInfo task, Map<String, Object> variables) {
        this.businessKey = businessKey;
        this.taskId = task.getId();
        this.taskInfo = task;
        this.variables = variables;
    }

    /**
     * Supplies both the node and the task, so execute needs neither a node lookup nor a database
     * load.
     */
    public GetNextUseableUserTaskNodeCmd(UserTask userTask, TaskInfo task, Map<String, Object> variables) {
        this.currentNode = userTask;
        this.businessKey = task.getBusinessKey();
        this.taskId = task.getId();
        this.variables = variables;
        this.taskInfo = task;

    }

    @Override
    public List<Map<String, Object>> execute(CommandContext commandContext) {
        this.commandContextForCurrent = commandContext;
        // Flags the context as running a next-node computation before any model or participant
        // work starts.
        commandContext.setGetNextNodeCmd(true);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        TaskEntity task = (TaskEntity)taskInfo;
        // Prefers the TaskInfo given to the constructor and falls back to loading by id. A task
        // missing in both cases raises taskNotFound.
        if (task == null) {
            task = commandContext.getTaskEntityManager().findById(taskId);

        }
        if (null == task) {
            throw ExceptionUtil.createWFMessageServiceException(null, null, WFErrorCode.taskNotFound());
        }
        // Saved because the task's execution is replaced by the pre-computation copy further down,
        // and the finally block must restore it even when an exception occurs.
        ExecutionEntity orandialExecution = task.getExecution();
        try {
            // Places the caller's variables on the task as transient locals, so conditions
            // evaluated with the task as scope can see the pending form values.
            task.setTransientVariablesLocal(variables);
            // 发起提交
            String auditType = (String)variables.get("auditType");
            // Without an auditType, an audit-category task ends with an empty list, and a plain
            // user task continues with an empty type, meaning a submit. Any other category keeps
            // null.
            if (auditType == null) {
                // 判断活动对应的任务是不是审批类型
                if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
                    return list;
                } else if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                    auditType = "";
                }
            }

            Long procdefId = task.getProcessDefinitionId();
            Long procinstid = task.getProcessInstanceId();
            
            bpmnModel = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
            // process is the main process of the instance-specific model. Every element lookup in
            // the walk goes through it.
            process = bpmnModel.getMainProcess();

            if (currentNode == null) {
                currentNode = (UserTask)process.getFlowElement(task.getTaskDefinitionKey());
            }

            // Builds a fresh copy whether the task sits on a real execution or on an earlier
            // pre-computation copy, so nested predictions stack copies rather than touching the
            // real execution.
            if (task.getExecution() instanceof ExecutionEntityImpl) {
                execution = new PreComputatorExecutionEntityImpl((ExecutionEntityImpl)task.getExecution());
            } else {
                execution = new PreComputatorExecutionEntityImpl((PreComputatorExecutionEntityImpl)task.getExecution());
            }
            execution.setTransientVariable("isPreComputator", true);

            // A DynamicObject under billInfo is attached to the copy as its transient bill, so
            // conditions evaluated on the copy can read the bill as currently edited.
            Object billInfo = variables.get("billInfo");
            if (billInfo instanceof DynamicObject) {
                ((PreComputatorExecutionEntityImpl)execution).setTransientBill((DynamicObject)billInfo);
                task.setExecution(execution);
            }

            execution.setTransientVariable("scene", "getNextNode");

            // Writes the chosen decision's number, name, type and message as execution variables,
            // so the current node's outgoing conditions see the pending decision. For example,
            // auditNumber Consent matching an option sets auditType to that option's type. The
            // first getNodeOutgoingSequences call clears them again.
            setTaskResultVariable(currentNode, getDecisionNumber(currentNode, auditType, (String)variables.get(AUDITNUMBER)));
            // Assigned here as well, because the assignment above happens only when a bill was
            // supplied.
            task.setExecution(execution);

            // 获取参与人的领域类
            participantCalculator = commandContext.getProcessEngineConfiguration().getParticipantCalculator();

            String actid = task.getTaskDefinitionKey();
            String category = task.getCategory();
            // When approving, the users of the current task, or of its parent task if it has one,
            // become the adjacent approvers against which adjacent-only repeater rules compare.
            if ("approve".equals(auditType)) {
                TaskEntity parentTask = task.getParentTaskInstance();
                if (parentTask == null) {
                    adjacentNodeUserIds.addAll(task.getParticipants());
                } else {
                    adjacentNodeUserIds.addAll(parentTask.getParticipants());
                }
            }
            // Must run before the walk: the maps and lastAssign it fills feed every condition
            // macro and participant calculation that follows.
            getAgreePersonId(procinstid, auditType, procdefId, actid, category);
            this.lastNodId = currentNode.getId();
            // Keeps the lastAssign that getAgreePersonId may already have set to the current
            // node's combined approvers. Otherwise the requesting user is used.
            if (WfUtils.isEmpty(lastAssign)) {
                this.lastAssign = RequestContext.get().getUserId();
            }
            this.nodeIdMapExecutionType.put(currentNode.getId(), "byHand");

            boolean isBackRejectedActivity = false;
            List<FlowNode> finalUserTaskNodes = new ArrayList<FlowNode>();
            // For a task that was rejected back to, this may fill finalUserTaskNodes with the
            // rejecting node and return true. The forward walk is then skipped.
            isBackRejectedActivity = getNextNodeForRejectBackToNode(commandContext, task, auditType, isBackRejectedActivity, finalUserTaskNodes);
            Map<String, Object> rejectReasonMap = new HashMap<String, Object>();
            String auditNumber = (String)variables.get(AUDITNUMBER);
            // A dynamic reject to the parent process is handed over entirely to another command
            // built on the super execution. The finally block still restores the task's execution.
            if (isDynamicRejectToParentProcess(currentNode, auditType, auditNumber)) {
                DecisionOption decisionOption = BpmnModelUtil.getDecisionOption((AuditTask)currentNode, auditNumber);
                return new GetNextNodeWhenRejectToParentProcessCmd(execution.getSuperExecution(), decisionOption.getDecisionScene(), variables).execute(commandContext);
            }

            // A dynamic reject lists the configured reject targets instead of walking forward.
            // When none qualifies, only the reason collected by getDynamicReject is returned.
            if (isDynamicReject(auditType, currentNode)) {
                finalUserTaskNodes = getDynamicReject(finalUserTaskNodes, currentNode, task, rejectReasonMap);
                if (finalUserTaskNodes.isEmpty()) {
                    list.add(rejectReasonMap);
                    return list;
                }
            } else {
                if (!isBackRejectedActivity) {
                    // A plain forward walk from the current node, used whenever no reject-back
                    // result was produced.
                    finalUserTaskNodes = getNextUseableUserTaskNodes(currentNode, task, auditType, finalUserTaskNodes);
                }
                if (finalUserTaskNodes.isEmpty()) {
                    if (reasonMap.isEmpty()) {
                        reasonMap.put(REASON, ResManager.loadKDString("未预计算到节点，请联系管理员查看。", "GetNextUseableUserTaskNodeCmd_6",
                            "bos-wf-engine", new Object[0]));
                        reasonMap.put("type", REASON_TYPE_NOTFINDNODE);
                    }
                    list.add(reasonMap);
                    return list;
                }
            }

            // Resolves participants and display values for the nodes found, in the order they were
            // collected.
            list = getUsersAndFormatData(finalUserTaskNodes, commandContext, isBackRejectedActivity);
        } catch (Exception e) {
            // Exceptions are swallowed, and the list built so far (empty unless the failure came
            // after formatting) is returned. The exception is rethrown only if variables carry a
            // throwException value whose text parses as true.
            Object throwExceptionObj = variables.get("throwException");
            if (null != throwExceptionObj && Boolean.parseBoolean(throwExceptionObj.toString())) {
                throw e;
            }
        } finally {
            task.setExecution(orandialExecution);
        }
        return list;
    }

    /**
     * Handles a task in dismissed state that now gets a decision other than reject or forceReject.
     * finalUserTaskNodes is filled in place, and the boolean argument is only the starting value
     * of the result.
     */
    private boolean getNextNodeForRejectBackToNode(CommandContext commandContext, TaskEntity task, String auditType, boolean isBackRejectedActivity,
        List<FlowNode> finalUserTaskNodes) {
        if (!"reject".equals(auditType) && "dismissed".equals(task.getHandleState())
            && !"forceReject".equals(auditType)) {
            TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
            String curNodeId = task.getTaskDefinitionKey();
            Long processInstanceId = task.getProcessInstanceId();
            Long currentActInstId = task.getExecution().getCurrentActInstId();
            // The rejecting node is looked up from history for the current activity instance. If
            // that gives an empty id, it is looked up again below by another route.
            String rejectNodeId = taskHelper.getRejectNodeId(processInstanceId, currentActInstId);
            FlowNode rejectNode = (FlowNode)process.getFlowElement(rejectNodeId);
            boolean isRejectBackToNode = taskHelper.isRejectBackToNode(commandContext, task);
            UserTask userTask = (UserTask)process.getFlowElement(curNodeId);
            // A node configured to go back to the node that rejected it adds that node directly,
            // with no skip or auto-audit evaluation.
            if (userTask.isBackRejectedActivity()) {
                isBackRejectedActivity = true;
                finalUserTaskNodes.add(rejectNode);
            }
            // A fork node whose pass type after an inner reject is "all" never goes straight back,
            // even when the task helper says it should.
            if (ForkJoinUtils.isForkNode(userTask) && "all".equals(userTask.getPassTypeAfterInnerReject())) {
                isRejectBackToNode = false;
            }
            if (isRejectBackToNode) {
                isBackRejectedActivity = true;
                if (WfUtils.isEmpty(rejectNodeId)) {
                    rejectNodeId = taskHelper.getRejectIdForRejectBackToNode(commandContext, task);
                    rejectNode = (FlowNode)process.getFlowElement(rejectNodeId);
                }
                // Passing true for rejectBackToNode lets the configuration option add the
                // rejecting node directly. Without that option, the node still goes through the
                // usual skip and auto-audit rules.
                if (rejectNode instanceof YunzhijiaTask) {
                    getNextUseableUserTaskNodesForYZJTask(auditType, rejectNode, finalUserTaskNodes, currentNode, isRejectBackToNode);
                } else {
                    getNextUseableUserTaskNodesForAuditTask(auditType, rejectNode, finalUserTaskNodes, currentNode, isRejectBackToNode);
                }

            }
        }
        return isBackRejectedActivity;
    }

    /**
     * 获取当前节点之前的同意人、审批结果编码
     *
     * @param proinstId
     * @param auditType
     * @param prodefid
     * @param currentNodeId
     * @param category
     */
    private void getAgreePersonId(Long proinstId, String auditType, Long prodefid, String currentNodeId, String category) {
        // Lists historical activity instances that had tasks, newest step first, and maps each
        // node id to its task ids joined by commas. For example, two runs of a node with tasks 11
        // and then 7 in step order give "11,7".
        String findActinstSql =
            "SELECT a.FACTID actId, a.FTASKID taskId, a.FSTEP step, a.FCYCLE cycle FROM t_wf_hiactinst a "
                + "WHERE a.FPROCINSTID = ? AND a.FTASKID != 0 ORDER BY a.FSTEP DESC";
        Object[] finActinstParams = {proinstId};
        Map<String, String> taskDefKeyMapTaskId = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, findActinstSql, finActinstParams);) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                String taskDefKeyMapTaskIdValue = taskDefKeyMapTaskId.get(r.getString(ACTID));
                if (WfUtils.isNotEmpty(taskDefKeyMapTaskIdValue)) {
                    taskDefKeyMapTaskId.put(r.getString(ACTID), taskDefKeyMapTaskIdValue + "," + r.getLong("taskId"));
                    continue;
                } else {
                    taskDefKeyMapTaskId.put(r.getString(ACTID), r.getString("taskId"));
                }
            }
        }
        // With no task history at all, only the current node is recorded: the requesting user as
        // its approver when approving, and the pending auditNumber as its result. A missing
        // auditNumber is stored as the text null.
        if (taskDefKeyMapTaskId.isEmpty()) {
            if ("approve".equals(auditType)) {
                this.nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
            }
            this.nodeIdMapAuditNumber.put(currentNode.getId(), "" + variables.get(AUDITNUMBER));
            return;
        }

        StringBuilder taskIds = new StringBuilder(); // 找到所有审批节点的任务ID
        taskIds.append('(');
        // Only the current node and the nodes preceding it take part, so approvals on unrelated
        // branches are left out of the IN list.
        List<FlowElement> elements = getPreviousNodes(ProcessDefinitionUtil.getBpmnModel(prodefid, proinstId), currentNodeId);
        elements.add(currentNode);
        for (FlowElement key : elements) {
            if (WfUtils.isNotEmpty(taskDefKeyMapTaskId.get(key.getId()))) {
                taskIds.append(taskDefKeyMapTaskId.get(key.getId())).append(',');
            }
        }
        // A length below 2 means only the opening bracket was written, because no preceding node
        // ran a task. A YunzhijiaTask category does not record the requesting user in this case.
        if (taskIds.length() < 2) { // 第一个节点
            if ("approve".equals(auditType)) {
                if (!"YunzhijiaTask".equals(category)) {
                    this.nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
                }
            }
            this.nodeIdMapAuditNumber.put(currentNode.getId(), "" + variables.get(AUDITNUMBER));
            return;
        }
        HashMap<String, Long> latestNodeInfo = new HashMap<>(); // 保存最新一次审批的节点信息
        // Swaps the trailing comma for the closing bracket, for example "(11,7,5," becomes
        // "(11,7,5)". The ids are concatenated into the SQL text, which is why the parameter array
        // is empty.
        String inTasks = taskIds.substring(0, taskIds.length() - 1) + ")";
        // 最后一次审批的人员信息
        String sql =
            "SELECT a.FUSERID assigneeId, a.FRESULTNUMBER, a.FGROUPID groupid, a.FACTIVITYID actId, a.FTIME FROM t_wf_hicomment a "
                + "WHERE a.FTASKID in " + inTasks + " AND a.FDECISIONTYPE = 'approve' ORDER BY a.FTIME DESC ";
        Object[] params = {};
        // Only approve-type comments are read, newest first, so the first row seen for a node
        // carries its latest result.
        try (DataSet ds = DB.queryDataSet("wf_task.getApprovalUser", DBRoute.workflow, sql, params);) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long assigneeId = r.getLong("assigneeId");
                String groupId = r.getString("groupid");
                String actId = r.getString(ACTID);
                Long latestNodeActId = latestNodeInfo.get(actId);
                if (assigneeId == null) {
                    continue;
                }
                // putIfAbsent keeps the newest result number per node because of the descending
                // time order.
                this.nodeIdMapAuditNumber.putIfAbsent(r.getString(ACTID), r.getString("FRESULTNUMBER"));
                if (latestNodeInfo.containsKey(actId)) {
                    if (WfUtils.isNotEmpty(groupId) && StringUtils.equals(groupId, String.valueOf(latestNodeActId))) { // 非最新关联节点的同时审批节点审批人
                        nodeIdMapAgreePersonId.putIfAbsent(actId, assigneeId + "");
                    } else {
                        String nodeIdMapAgreePersonIdValue = nodeIdMapAgreePersonId.get(actId);
                        if (WfUtils.isNotEmpty(nodeIdMapAgreePersonIdValue)) {
                            nodeIdMapAgreePersonId.put(actId, nodeIdMapAgreePersonIdValue + "," + assigneeId);
                        } else {
                            nodeIdMapAgreePersonId.put(actId, assigneeId + "");
                        }
                    }
                } else {
                    // The first row per node, which is the newest one, gives that node's approver.
                    nodeIdMapAgreePersonId.putIfAbsent(actId, assigneeId + "");
                }
            }
        }

        // When approving, the requesting user is appended to earlier approvers of the current
        // node, for example "101" becomes "101,205", and that combined value becomes lastAssign.
        // Otherwise the requesting user alone is stored.
        if ("approve".equals(auditType)) {
            if (nodeIdMapAgreePersonId.containsKey(currentNode.getId())) {
                String currentAgreePerson = nodeIdMapAgreePersonId.get(currentNode.getId());
                nodeIdMapAgreePersonId.put(currentNode.getId(), String.format("%s,%s", currentAgreePerson, RequestContext.get().getUserId()));
                lastAssign = nodeIdMapAgreePersonId.get(currentNode.getId());
            } else {
                nodeIdMapAgreePersonId.put(currentNode.getId(), RequestContext.get().getUserId());
            }
        }
        // The current node's result is always the pending decision, overriding any historical
        // value read above.
        this.nodeIdMapAuditNumber.put(currentNode.getId(), "" + variables.get(AUDITNUMBER));
    }

    /**
     * 获取当前节点的前置审批节点
     *
     * @param bpmnModel
     * @param currentNodeId
     * @return
     */
    private List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String currentNodeId) {
        // An empty cached list counts as a miss, so the lookup is done again.
        List<FlowElement> elements = previousNodes.get(currentNodeId);
        if (WfUtils.isNotEmptyForCollection(elements)) {
            return elements;
        } else {
            FlowNode flowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, currentNodeId, false);
            // With exactly one incoming flow, the list is derived from the predecessor's cached
            // list plus the predecessor itself. For example, if B's only predecessor A has [S]
            // cached, B gets [S, A] without a model traversal.
            if (flowNode != null && flowNode.getIncomingFlows().size() == 1) {
                String preNodeId = flowNode.getIncomingFlows().get(0).getSourceRef();
                if (previousNodes.containsKey(preNodeId)) {
                    elements = new ArrayList<FlowElement>(previousNodes.get(preNodeId));
                    elements.add(bpmnModel.getFlowElement(preNodeId));
                    previousNodes.put(currentNodeId, new ArrayList<>(elements));
                }
            }
            // Otherwise the full model traversal in BpmnModelUtil is used, and a copy of its
            // result is cached.
            if (WfUtils.isEmptyForCollection(elements)) {
                elements = BpmnModelUtil.getPreviousNodes(bpmnModel, currentNodeId);
                previousNodes.put(currentNodeId, new ArrayList<>(elements));
            }
            return elements;
        }
    }

    /**
     * End events, automatic tasks, notify tasks, gateways and call activities become maps with
     * only nextNode. User tasks additionally get participants and display values, and any other
     * node type is left out of the result.
     */
    private List<Map<String, Object>> getUsersAndFormatData(List<FlowNode> finalUserTaskNodes, CommandContext commandContext,
        boolean isBackRejectedActivity) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (FlowNode flowNode : finalUserTaskNodes) {
            if (flowNode instanceof EndEvent || flowNode instanceof AutoTask || isNotifyTaskGatewayCallActivity(flowNode)) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("nextNode", flowNode);
                list.add(map);
                continue;
            }
            if (flowNode instanceof UserTask) {
                UserTask userTask = (UserTask)flowNode;
                List<Long> userIds = new ArrayList<Long>(2);
                List<Long> userIdsForHis = new ArrayList<Long>(2);
                List<Long> userIdsForNow = new ArrayList<Long>(2);
                // Participants as calculated now, taken from the node's built task when there is
                // one.
                userIdsForNow = getNodeParticipants(userTask.getId());
                String auditType = nodeIdMapLastNodeAuditType.get(flowNode.getId());
                // 驳回节点如果重新计算了人员，以重新计算的人员为准，没有以历史为准
                if (WfUtils.isNotEmpty(auditType) && ("reject".equals(auditType) || "forceReject".equals(auditType))) {
                    List<HistoricActivityInstanceEntity> historicActivityInstanceEntities =
                        ParticipantHelper.getHisActForParticipantFromHiActivity(commandContext, execution.getProcessInstanceId(), flowNode.getId());
                    HistoricActivityInstanceEntity hiActivity =
                        ParticipantHelper.getUserIdsAndTaskIdsForParticipantFromHiActivity(historicActivityInstanceEntities);
                    if (hiActivity != null) {
                        userIdsForHis.add(hiActivity.getAssigneeId());
                    }
                    if (userIdsForHis.isEmpty() || "YunzhijiaTask".equals(flowNode.getType())) {
                        userIds = userIdsForNow;
                    } else {
                        if (userIdsForNow.isEmpty()) {
                            userIds = userIdsForHis;
                        } else if (hiActivity != null) {
                            boolean isOperationChangeHisNodeAssignee = false;
                            isOperationChangeHisNodeAssignee = commandContext.getTaskHandleLogEntityManager()
                                .isOperationChangeHisNodeAssignee(hiActivity.getTaskId(), hiActivity.getAssigneeId());
                            if (userIdsForNow.containsAll(userIdsForHis)) {
                                userIds = userIdsForHis;
                            } else {
                                if (isOperationChangeHisNodeAssignee) {
                                    userIds = userIdsForHis;
                                } else {
                                    userIds = userIdsForNow;
                                }
                            }
                        }
                    }
                    // Only nodes right after the start event are affected; there, original
                    // auditors are replaced using the work-transfer log.
                    judgeTransferUser(commandContext, flowNode, userIds);
                }
                // 开始节点的驳回节点，可能驳回到自己，或者驳回时，历史被删除。
                else if (isFirstNodeByModel(flowNode)) {
                    userIdsForHis = ParticipantHelper.getUserIdsForParticipantFromHiActivity(commandContext, execution.getProcessInstanceId(), flowNode.getId());
                    userIds = userIdsForHis;
                } else {
                    userIds = userIdsForNow;
                    // With the recalculation option on and a reject-back result, users are
                    // recalculated from the node's last historic activity rather than used as
                    // computed now.
                    if (WfConfigurationUtil.rejectToBackAndRecalculationParticipant() && isBackRejectedActivity) {
                        HistoricActivityInstanceEntity historicAct = commandContext.getHistoricActivityInstanceEntityManager()
                            .findNodeLastActiveByProcInstIdAndActivityId(execution.getProcessInstanceId(), flowNode.getId());
                        ParticipantCalculatorImpl participantCalculator = new ParticipantCalculatorImpl(commandContext.getProcessEngineConfiguration());
                        userIds = participantCalculator.getRejectToBackUser(flowNode, historicAct);
                    }
                }

                // queryUser restores the order of userIds, which the display relies on.
                DynamicObjectCollection users = queryUser(userIds); // 需要按照userIds的顺序来显示
                Map<String, Object> map = new HashMap<String, Object>(userIds.size() + 2);
                map.put("nextNode", userTask);
                if (!SSCAPPROVE.equals(flowNode.getType())) {
                    map.put("users", users);
                }
                map.put("extAttrGroup", BpmnModelUtil.extendAttributeGroupConverterToWF(flowNode));

                String entityNumber = userTask.getEntityNumber();
                String displayInfoStr = "";
                ParticipatantModel participant = userTask.getParticipant();
                if (participant != null) {
                    displayInfoStr = participant.getDisplayInfo();
                }

                // Loads the fuller user records needed for display formatting. Their order does
                // not matter, because values are keyed by user id.
                DynamicObject[] userArray =
                    BusinessDataServiceHelper.load(BOS_USER, "id,name,entryentity.position,entryentity.dpt,simplepinyin,fullpinyin,number,usertype,phone,email",
                        new QFilter[] {new QFilter("id", "in", userIds)});
                DynamicObjectCollection userCollection = new DynamicObjectCollection();
                for (DynamicObject user : userArray) {
                    userCollection.add(user);
                }
                // When position display is disabled, each user id maps straight to the user name.
                // Otherwise GetParticipantDisplayValue formats each user with the node's display
                // template, localised under the key "<nodeId>.participant.displayInfo".
                if (WfConfigurationUtil.disablePreComputeParticipantPosition()) {
                    if (WfUtils.isNotEmptyForCollection(users)) {
                        for (DynamicObject user : users) {
                            map.put(String.valueOf(user.getLong("id")), user.get("name"));
                        }
                    }
                } else {
                    ILocaleString displayInfo = new LocaleString();
                    if (WfUtils.isNotEmpty(displayInfoStr)) {
                        displayInfo = BpmnModelUtil.getMultiLangFieldValue(execution.getProcessInstanceId(),
                            String.format("%s.participant.displayInfo", flowNode.getId()), displayInfoStr);
                    }
                    Map<Long, ILocaleString> formatMap =
                        new GetParticipantDisplayValue(userCollection, execution, displayInfo, entityNumber, businessKey).execute(commandContext);
                    for (Map.Entry<Long, ILocaleString> format : formatMap.entrySet()) {
                        map.put(String.valueOf(format.getKey()), format.getValue());
                    }
                }
                list.add(map);
            }
        }
        return list;
    }

    /**
     * Applies only to a UserTask-typed node whose incoming flows all come from the start event.
     * Logs are read for the root process instance, and any exception is logged and swallowed,
     * leaving userIds with whatever changes were already made.
     */
    private void judgeTransferUser(CommandContext commandContext, FlowNode flowNode, List<Long> userIds) {
        try {
            if (!(isFirstNodeByModel(flowNode) && "UserTask".equalsIgnoreCase(flowNode.getType()))) {
                return;
            }
            Long processInstanceId = execution.getRootProcessInstanceId();
            List<WorksTransferLogEntity> entities = commandContext.getWorksTransferLogEntityManager().getWorksTransferLog(processInstanceId);
            if (WfUtils.isEmptyForCollection(entities)) {
                return;
            }
            // With no participants, the new auditor of the first log entry becomes the only
            // participant.
            if (userIds.isEmpty()) {
                userIds.remove(entities.get(0).getOrigAuditorId());
                userIds.add(Long.parseLong(entities.get(0).getNewAuditorId()));
            } else {
                // The copy is iterated while the list itself changes. Each original auditor found
                // in the log is removed and its new auditor appended at the end, so [5, 8] with a
                // log 5→12 becomes [8, 12].
                List<Long> userIdsClone = new ArrayList<Long>(userIds.size());// 防止遍历时删除userIds里面的元素出现的问题
                userIdsClone.addAll(userIds);
                for (Long userId : userIdsClone) { // 只替换在转交日志里出现过的原审批人
                    for (WorksTransferLogEntity entity : entities) {
                        if (userId.equals(entity.getOrigAuditorId())) {
                            userIds.remove(userId);
                            userIds.add(Long.parseLong(entity.getNewAuditorId()));
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("GetNextUseableUserTaskNodeCmd.judgeTransferUser is error,errorInfo is :" + WfUtils.getExceptionStacktrace(e));
        }

    }

    /**
     * 获取节点的现在审批人
     *
     * @param nodeId
     * @return
     */
    private List<Long> getNodeParticipants(String nodeId) {
        List<Long> userIdsForNow = new ArrayList<Long>(2);
        // A node with a built task reads the task's transient currentParticipant text, splits it
        // on commas and drops empty ids. Without a built task, the participant calculator works
        // from the history maps and lastAssign.
        TaskEntity nextTask = nextTasks.get(nodeId);
        if (nextTask != null) {
            String currentParticipants = (String)nextTask.getTransientVariable("currentParticipant");
            if (WfUtils.isNotEmpty(currentParticipants)) {
                Collection<Long> col = WfUtils.stringToCollection(currentParticipants, "\\,");
                if (col != null && !col.isEmpty()) {
                    for (Long a : col) {
                        if (WfUtils.isNotEmpty(a)) {
                            userIdsForNow.add(a);
                        }
                    }
                }
            }
        } else {
            userIdsForNow = this.participantCalculator.getNextTaskUsers(execution.getProcessDefinitionId(), execution.getProcessInstanceId(), nodeId,
                businessKey, execution, nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
        }
        return userIdsForNow;
    }

    /**
     * True only when at least one non-dynamic incoming flow starts at a StartEvent and none starts
     * elsewhere. Null and dynamic flows are ignored, and a node without incoming flows gives
     * false.
     */
    private boolean isFirstNodeByModel(FlowNode flowNode) {
        boolean first = false;
        if (flowNode.getIncomingFlows() != null) {
            List<SequenceFlow> tmp = flowNode.getIncomingFlows();
            for (SequenceFlow seq : tmp) {
                if (seq != null && !seq.isDynamic()) {
                    if (seq.getSourceFlowElement() instanceof StartEvent) {
                        first = true;
                    } else {
                        first = false;
                        break;
                    }
                }
            }
        }
        return first;
    }

    private boolean isNotifyTaskGatewayCallActivity(FlowNode flowNode) {
        return flowNode instanceof NotifyTask || flowNode instanceof Gateway || flowNode instanceof CallActivity;
    }

    /**
     * Ids without a user row are dropped, and an id listed twice yields the same row twice. The
     * nested loop costs ids times rows.
     */
    private DynamicObjectCollection queryUser(List<Long> userIds) {
        ORM orm = ORM.create();
        QFilter[] qFilters = {new QFilter("id", "in", userIds)};
        // 查询结果无序，下面按照userIds的顺序重新排列
        DynamicObjectCollection resultDisorders = orm.query(BOS_USER, "id,name", qFilters);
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

    /**
     * 可驳回到指定多个节点
     *
     * @param finalUserTaskNodes
     * @param flowNode
     * @param task
     * @param hasnotNodeReason
     * @return
     */
    private List<FlowNode> getDynamicReject(List<FlowNode> finalUserTaskNodes, FlowNode flowNode, TaskEntity task, Map<String, Object> hasnotNodeReason) {
        // The decision number is read from the task's variables, not from the caller's map. Only
        // AuditTask nodes with such a number are examined, and any other node returns the list
        // unchanged.
        if (flowNode instanceof AuditTask) {
            List<DecisionOption> options = ((AuditTask)flowNode).getDecisionOptions();
            String number = (String)task.getVariable(AUDITNUMBER);
            if (number == null) {
                return finalUserTaskNodes;
            }
            for (DecisionOption option : options) {
                if ((option.getNumber() != null) && option.getNumber().equals(number)) {
                    List<SelectNodesModel> rejectOptions = option.getRejectOptions();
                    // In the reject-to-previous-node scene, the targets come from DynamicFlowUtil
                    // instead of the configured options, and the empty-case message differs
                    // accordingly.
                    if (option.isRejectPreNodeScene()) {
                        rejectOptions = DynamicFlowUtil.getUpperLevel(task);
                    }
                    if ((null == rejectOptions) || (0 == rejectOptions.size())) {
                        hasnotNodeReason.put("type", REASON_TYPE_HASNOTREJECTNODE);
                        if (option.isRejectPreNodeScene()) {
                            hasnotNodeReason.put(REASON, ResManager.loadKDString("没有计算出可驳回节点，请联系管理员。", "GetNextUseableUserTaskNodeCmd_9",
                                "bos-wf-engine", new Object[0]));
                        } else {
                            hasnotNodeReason.put(REASON,
                                ResManager.loadKDString("未设置可驳回节点。", "GetNextUseableUserTaskNodeCmd_5", "bos-wf-engine", new Object[0]));
                        }
                        log.debug("没有可驳回节点");
                        break;
                    }
                    // 计算可驳回节点
                    SelectNodesModel map = null;
                    // Walking backwards while inserting at index 0 keeps the configured order. For
                    // example, options [A, B] insert B first and then A in front, giving [A, B].
                    for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                        map = rejectOptions.get(i);
                        log.debug("有驳回节点" + map.getItemId());
                        FlowNode rejectOptionFlowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, map.getItemId(), false);
                        String flowNodeType = rejectOptionFlowNode.getType();
                        // Points the execution at the candidate, so its participant calculation
                        // and conditions run as if the flow were there.
                        execution.setCurrentFlowElement(rejectOptionFlowNode);
                        // Call activities get only the skip check, with no participant or
                        // auto-audit evaluation.
                        if ("CallActivity".equals(flowNodeType)) {
                            CallActivity callActivity = (CallActivity)rejectOptionFlowNode;
                            if (!finalUserTaskNodes.contains(callActivity)) {
                                rejectToCallActivity(finalUserTaskNodes, hasnotNodeReason, callActivity);
                            }
                        } else {
                            // Built before the checks so that the participant and condition
                            // evaluations below share the same cached task.
                            getNodeTask(rejectOptionFlowNode);
                            if (!finalUserTaskNodes.contains(rejectOptionFlowNode) && !hasNotParticipant(rejectOptionFlowNode)) {
                                // Skipped targets are reported rather than returned. Each further
                                // one extends the reason text and the comma-joined type. Because
                                // iteration runs backwards, NEXTNODEID ends up holding the
                                // earliest such node in configuration order.
                                if ((rejectOptionFlowNode instanceof UserTask) && isSkipTask((UserTask)rejectOptionFlowNode)) {
                                    Object reason = hasnotNodeReason.get(REASON);
                                    String type = (String)hasnotNodeReason.get("type");
                                    if (reason == null) {
                                        reason = String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine", new Object[0]),
                                            rejectOptionFlowNode.getName());
                                        type = REASON_TYPE_SKIPNODE;
                                    } else {
                                        type += "," + REASON_TYPE_SKIPNODE;
                                        reason = String.format(ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine",
                                            new Object[0]), reason, rejectOptionFlowNode.getName());
                                    }
                                    hasnotNodeReason.put(REASON, reason);
                                    hasnotNodeReason.put("type", type);
                                    hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
                                    log.debug("有驳回节点" + map.getItemId() + "满足跳过条件，跳过理由" + reason);
                                } else if ((rejectOptionFlowNode instanceof AuditTask) && isAutoAuditTask((AuditTask)rejectOptionFlowNode)) {
                                    Object reason = hasnotNodeReason.get(REASON);
                                    String type = (String)hasnotNodeReason.get("type");
                                    if (reason == null) {
                                        type = REASON_TYPE_AUTOAUDITNODE;
                                        reason =
                                            String.format(
                                                ResManager.loadKDString("%1$s（自动审批）", "GetNextUseableUserTaskNodeCmd_2", "bos-wf-engine", new Object[0]),
                                                rejectOptionFlowNode.getName());
                                    } else {
                                        type += "," + REASON_TYPE_AUTOAUDITNODE;
                                        reason = String.format(
                                            ResManager.loadKDString("%1$s%2$s（自动审批）", "GetNextUseableUserTaskNodeCmd_12", "bos-wf-engine", new Object[0]),
                                            reason, rejectOptionFlowNode.getName());
                                    }
                                    hasnotNodeReason.put("type", type);
                                    hasnotNodeReason.put(REASON, reason);
                                    hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
                                    log.debug("有驳回节点" + map.getItemId() + "满足自动审批，理由" + reason);
                                } else {
                                    // The "reject" mark makes getUsersAndFormatData prefer
                                    // historical participants for this node.
                                    nodeIdMapLastNodeAuditType.put(rejectOptionFlowNode.getId(), "reject");
                                    finalUserTaskNodes.add(0, rejectOptionFlowNode);
                                }
                            } else {
                                // Reached for a node without participants that is set to skip in
                                // that case, or for a node already listed. The type is set to
                                // noPersion outright, replacing any earlier type.
                                Object reason = hasnotNodeReason.get(REASON);
                                if (reason == null) {
                                    reason = String.format(ResManager.loadKDString("%1$s（无参与人)", "GetNextUseableUserTaskNodeCmd_3", "bos-wf-engine", new Object[0]),
                                        rejectOptionFlowNode.getName());
                                } else {
                                    reason =
                                        String.format(
                                            ResManager.loadKDString("%1$s%2$s（无参与人）", "GetNextUseableUserTaskNodeCmd_4", "bos-wf-engine", new Object[0]),
                                            reason, rejectOptionFlowNode.getName());
                                }
                                hasnotNodeReason.put("type", REASON_TYPE_NOPERSION);
                                hasnotNodeReason.put(REASON, reason);
                                hasnotNodeReason.put(NEXTNODEID, rejectOptionFlowNode.getId());
                                log.debug("可驳回节点" + map.getItemId() + "无参与人");
                            }
                        }
                    }
                    break;
                }
            }
        }
        return finalUserTaskNodes;
    }

    /**
     * 驳回到子流程节点,跳过节点条件计算
     *
     * @param finalUserTaskNodes
     * @param hasnotNodeReason
     * @param callActivity
     */
    private void rejectToCallActivity(List<FlowNode> finalUserTaskNodes, Map<String, Object> hasnotNodeReason, CallActivity callActivity) {
        // Uses the same reason format as getDynamicReject, so several skipped targets accumulate
        // into one text and one comma-joined type.
        if (callActivity == null) {
            return;
        }
        if (isSkipTask(callActivity, execution)) {
            Object reason = hasnotNodeReason.get(REASON);
            String type = (String)hasnotNodeReason.get("type");
            if (reason == null) {
                type = REASON_TYPE_SKIPNODE;
                reason =
                    String.format(ResManager.loadKDString("%1$s（跳过）", "GetNextUseableUserTaskNodeCmd_1", "bos-wf-engine", new Object[0]), callActivity.getName());
            } else {
                type += "," + REASON_TYPE_SKIPNODE;
                reason = String.format(ResManager.loadKDString("%1$s%2$s（跳过）", "GetNextUseableUserTaskNodeCmd_11", "bos-wf-engine", new Object[0]), reason,
                    callActivity.getName());
            }
            hasnotNodeReason.put(REASON, reason);
            hasnotNodeReason.put("type", type);
            hasnotNodeReason.put(NEXTNODEID, callActivity.getId());
            log.debug("有子流程类型的驳回节点" + callActivity.getId() + "满足跳过条件，跳过理由" + reason);
        } else {
            // A call activity that is not skipped is inserted at the front under the "reject"
            // mark, matching the order rule of getDynamicReject.
            nodeIdMapLastNodeAuditType.put(callActivity.getId(), "reject");
            finalUserTaskNodes.add(0, callActivity);
        }
    }

    /**
     * 计算后续可用的节点
     *
     * @param flowNode
     * @param variableScope
     * @param auditType
     * @param nodes
     * @return
     */
    protected List<FlowNode> getNextUseableUserTaskNodes(FlowNode flowNode, VariableScope variableScope, String auditType, List<FlowNode> nodes) {

        // Aborts with a message about a loop in the process design once the per-instance call
        // counter exceeds 100.
        if (cycleCount > 100) {
            throw new KDException(ResManager.loadKDString("预计算失败，流程预测时死循环，请检查流程设置。", "GetNextUseableUserTaskNodeCmd_8", "bos-wf-engine", new Object[0]));
        }
        cycleCount++;
        // A join that waits for all arrivals stops the walk when more than one non-dynamic flow
        // enters it, and the join itself is added without a duplicate check. For example, 3
        // incoming flows with 1 dynamic leave 2, so the walk stops. The starting node is exempt,
        // so a walk beginning at a join still proceeds.
        if ((flowNode != this.currentNode) && (flowNode.getIncomingFlows().size() > 1) && isEnterWhenAllArrive(flowNode)) {
            int dynamics = 0;
            for (SequenceFlow s : flowNode.getIncomingFlows()) {
                if (s.isDynamic()) {
                    continue;
                }
                dynamics++;
            }
            // 有多条非动态连线汇入的汇聚节点，停止向后计算
            if (dynamics > 1) {
                nodes.add(flowNode);
                return nodes;
            }
        }

        List<SequenceFlow> sequenceFlows = getNodeOutgoingSequences(flowNode, variableScope, auditType);
        // Several selected flows are accepted only from a fork set to leave when all conditions
        // are met. For example, an exclusive node with two true conditions raises a design error
        // naming the node.
        if ((sequenceFlows.size() > 1) && ((flowNode.getFork() == null) || !flowNode.getFork() || !FlowNode.OUTSET_LEAVEWHENALLMEET.equals(flowNode.getOutSet()))) {
            throw new KDException(WFErrorCode.getNextNodeErrorProcessDesigenEr(), new Object[] {flowNode.getId()});
        }

        for (SequenceFlow s : sequenceFlows) {
            String nextNodeId = s.getTargetRef();
            // Before each target is visited, the approver map is cut down to that target's
            // predecessors, so macros only see approvals on its own path.
            filterNodeIdMapAgreePersonId(nextNodeId);
            FlowNode nextFlowNode = process.findFlowElementsOfTypeAndId(FlowNode.class, nextNodeId, false);
            // Clearing the current task makes participant calculation for the target start from
            // the node rather than from a task left by an earlier step.
            execution.setCurrentFlowElement(nextFlowNode);
            execution.setCurrentTask(null);
            String nextFlowNodeAuditType = auditType;
            switch (nextFlowNode.getType()) {
                // A skipped call activity is stepped over with a null audit type, and the walk
                // continues after it. A call activity that is not skipped ends the walk on this
                // branch.
                case "CallActivity":
                    // 如果需要跳过
                    CallActivity callActivity = (CallActivity)nextFlowNode;
                    if (isSkipTask(callActivity, execution)) {
                        nodeIdMapExecutionType.put(nextFlowNode.getId(), "skip");
                        getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    } else {
                        addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;
                // Automatic node types are always passed through as byAuto with a null audit type,
                // so they never appear in the result.
                case "WaitTask":
                case "BroadcastTask":
                case "AutoTask":
                case "RPATask":
                case "AutoMicroServiceTask":
                case "JudgeTask":
                    // 自动任务类型
                    nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    break;
                case "NotifyTask":
                case "InclusiveGateway":
                    nodeIdMapExecutionType.put(nextFlowNode.getId(), "byAuto");
                    getNextUseableUserTaskNodes(nextFlowNode, execution, null, nodes);
                    break;
                case "AuditTask":
                    getNextUseableUserTaskNodesForAuditTask(auditType, nextFlowNode, nodes, flowNode, false);
                    break;
                case "YunzhijiaTask":
                    getNextUseableUserTaskNodesForYZJTask(auditType, nextFlowNode, nodes, flowNode, false);
                    break;
                // End events end the branch and are added once.
                case "EndNoneEvent":
                    if (!nodes.contains(nextFlowNode)) {
                        nodes.add(nextFlowNode);
                    }
                    break;
                case "UserTask":
                case "HRActivity":
                    UserTask userTask = (UserTask)nextFlowNode;
                    TaskEntity nodeTask = getNodeTask(nextFlowNode);
                    // A skipped user task clears its history entries and continues with the audit
                    // type of its default decision, using its own built task as the scope for the
                    // following conditions.
                    if (isSkipTask(userTask)) {
                        nodeIdMapAgreePersonId.put(userTask.getId(), "");
                        nodeIdMapAuditNumber.put(userTask.getId(), "");
                        nodeIdMapExecutionType.put(userTask.getId(), "skip");
                        nextFlowNodeAuditType = getDefaultAuditType(userTask);
                        getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
                    } else {
                        addNodes(auditType, nodes, nextFlowNode);
                    }
                    break;
                // Any other node type is added as found, and the walk stops there on this branch.
                default:
                    addNodes(auditType, nodes, nextFlowNode);
                    break;
            }
        }
        return nodes;
    }

    /**
     * 处理云之家任务节点
     *
     * @param auditType
     * @param nextFlowNode
     * @param nodes
     * @param flowNode
     * @param rejectBackToNode
     */
    private void getNextUseableUserTaskNodesForYZJTask(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes, FlowNode flowNode,
        boolean rejectBackToNode) {
        YunzhijiaTask yzjTask = (YunzhijiaTask)nextFlowNode;
        TaskEntity task = getNodeTask(nextFlowNode);
        // With the automatic-processing option on, a reject-back target is added directly.
        if (WfConfigurationUtil.rejectToBackAndAutomaticProcessingFailure() && rejectBackToNode) {
            addNodes(auditType, nodes, nextFlowNode);
        } else if (!withoutParticipantSkipThisNode(yzjTask, nextFlowNode, nodes)) {
            if (isSkipTask(yzjTask)) {
                nodeIdMapAgreePersonId.put(yzjTask.getId(), "");
                nodeIdMapAuditNumber.put(yzjTask.getId(), "");
                nodeIdMapExecutionType.put(yzjTask.getId(), "skip");
                String nextFlowNodeAuditType = getDefaultAuditType(yzjTask);
                getNextUseableUserTaskNodes(nextFlowNode, task, nextFlowNodeAuditType, nodes);
            } else {
                boolean isAddNode = true;
                // Three automatic rules are tried as an else-if chain. When the process-level
                // same-person rule is on, the other two are never tried, even if the starter is
                // not among the participants.
                boolean isAutoAuditWhenSamePerson = Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson());
                boolean isNoNeedCountersign = ("approve".equals(auditType)) && yzjTask.isNoNeedCountersign();
                boolean isRepeaterAndApproval = yzjTask.isRepeaterbtn() && "auto".equals(yzjTask.getRepeaterModel());
                if (isAutoAuditWhenSamePerson || isNoNeedCountersign || isRepeaterAndApproval) {
                    List<Long> userIds = getNodeParticipants(yzjTask.getId());
                    if (isAutoAuditWhenSamePerson) {
                        DecisionOption defaultDecision = WfUtils.getDefaultDecision(yzjTask);
                        // The starter must be a participant, and the default decision must settle
                        // the vote under the node's business model. A missing default decision is
                        // then an error.
                        if (isStarterSameAsYzjAuditor(execution.getStartUserId(), yzjTask, defaultDecision, userIds)) {
                            if (defaultDecision == null) {
                                throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] {yzjTask.getId()});
                            }
                            isAddNode = false;
                            setTaskResultVariable(yzjTask, defaultDecision.getNumber());
                            // The starter replaces the adjacent approvers for later adjacent-only
                            // repeater checks.
                            adjacentNodeUserIds.clear();
                            adjacentNodeUserIds.add(execution.getStartUserId());
                            String auditNumber = defaultDecision.getNumber();
                            addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, yzjTask, defaultDecision.getAuditType(), auditNumber, auditType);
                        }
                    } else if (isNoNeedCountersign && AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(execution, yzjTask,
                        null == userIds ? 0 : userIds.size(), commandContextForCurrent, null)) {
                        isAddNode = false;
                        setTaskResultVariable(yzjTask, "Consent");
                        getNextUseableUserTaskNodes(nextFlowNode, task, auditType, nodes);
                    } else if (isRepeaterAndApproval) {
                        List<String> userIdList = new ArrayList<String>();
                        // Adjacent-only mode compares against the adjacent approvers plus the
                        // approvers of the node the walk came from. Otherwise it uses the
                        // approvers of every node whose recorded result is Consent.
                        if (yzjTask.isAdjacentnodeonly()) {
                            for (Long id : adjacentNodeUserIds) {
                                userIdList.add(id.toString());
                            }
                            String user = nodeIdMapAgreePersonId.get(flowNode.getId());
                            if (WfUtils.isNotEmpty(user)) {
                                userIdList.addAll(Arrays.asList(user.split("\\,")));
                            }
                        } else {
                            for (Map.Entry<String, String> tmp : nodeIdMapAuditNumber.entrySet()) {
                                if ("Consent".equals(tmp.getValue())) {
                                    String user = nodeIdMapAgreePersonId.get(tmp.getKey());
                                    if (WfUtils.isNotEmpty(user)) {
                                        userIdList.addAll(Arrays.asList(user.split("\\,")));
                                    }
                                }
                            }
                        }
                        // Counts the participants who already approved. For example, participants
                        // [3, 4, 5] against earlier approvers [4, 9] give countForAudit 1 and
                        // particIds [4].
                        int countForAudit = 0;
                        List<Long> particIds = new ArrayList<Long>(16);
                        for (Long userId : userIds) {
                            boolean canCount = false;
                            String partic = userId.toString();
                            for (String userIdL : userIdList) {
                                if (userIdL.equals(partic)) {
                                    canCount = true;
                                    particIds.add(Long.valueOf(partic));
                                    break;
                                }
                            }
                            if (canCount) {
                                countForAudit++;
                            }
                        }
                        boolean isPass = false;
                        if (userIds != null && !userIds.isEmpty()) {
                            isPass = AuditRuleForYzjUtil.isAutoAuditForNoNeedCountersign(particIds, execution, yzjTask, userIds.size(), commandContextForCurrent,
                                countForAudit, true, null);
                        }
                        // On a pass, the repeat approvers become this node's approvers and
                        // lastAssign. The walk then continues as approve, with the Consent option,
                        // or else the first approve-type option, as the recorded result.
                        if (isPass) {
                            isAddNode = false;
                            nodeIdMapAgreePersonId.put(yzjTask.getId(), WfUtils.listToString(particIds, ","));
                            this.lastAssign = WfUtils.listToString(particIds, ",");
                            // The type "approve" here is passed on as the audit type of the
                            // following walk.
                            String nextFlowNodeAuditType = "approve";
                            String decisionNumber = getDecisionNumber(yzjTask, nextFlowNodeAuditType, "Consent");
                            nodeIdMapAuditNumber.put(yzjTask.getId(), decisionNumber);
                            nodeIdMapExecutionType.put(yzjTask.getId(), "byAuto");
                            task.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                            setTaskResultVariable(yzjTask, "Consent");
                            getNextUseableUserTaskNodes(nextFlowNode, task, nextFlowNodeAuditType, nodes);
                        }
                    }
                }
                if (isAddNode) {
                    addNodes(auditType, nodes, nextFlowNode);
                }
            }
        }
    }

    /**
     * A null join flag counts as no join.
     */
    protected boolean isEnterWhenAllArrive(FlowNode gateway) {
        return (gateway.getJoin() != null) && gateway.getJoin() && (FlowNode.INSET_ENTERWHENALLARRIVE.equals(gateway.getInSet()));
    }

    /**
     * 处理auditTask节点
     *
     * @param auditType
     * @param nextFlowNode
     * @param nodes
     * @param flowNode
     * @param rejectBackToNode
     */
    private void getNextUseableUserTaskNodesForAuditTask(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes, FlowNode flowNode,
        boolean rejectBackToNode) {
        AuditTask auditTask = (AuditTask)nextFlowNode;
        TaskEntity nodeTask = getNodeTask(nextFlowNode);
        // The checks below run in order, and the first that applies decides what happens to the
        // node.
        if (WfConfigurationUtil.rejectToBackAndAutomaticProcessingFailure() && rejectBackToNode) {
            addNodes(auditType, nodes, nextFlowNode);
        }
        // 2.无参与人，跳过
        else if (withoutParticipantSkipThisNode(auditTask, nextFlowNode, nodes)) {

        }
        // 3.跳过节点
        else if (isSkipTask(auditTask)) {
            nodeIdMapAgreePersonId.put(auditTask.getId(), "");
            nodeIdMapAuditNumber.put(auditTask.getId(), "");
            nodeIdMapExecutionType.put(auditTask.getId(), "skip");
            // The walk continues with the default decision's audit type, while the task carries
            // Consent as its audit number for the conditions that follow.
            String nextFlowNodeAuditType = getDefaultAuditType(auditTask);
            nodeTask.setTransientVariableLocal(AUDITNUMBER, "Consent");
            getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
        }
        // 5.(发起人提交跳过)
        else if ("approve".equals(auditType) && isStarterSameAsAuditor(nodeTask)) {
            DecisionOption defaultDecision = WfUtils.getDefaultDecision(auditTask);
            if (defaultDecision == null) {
                throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] {auditTask.getId()});
            }
            setTaskResultVariable(auditTask, defaultDecision.getNumber());
            // 记录相邻审批人
            adjacentNodeUserIds.clear();
            adjacentNodeUserIds.add(nodeTask.getStarterId());
            String nextFlowNodeAuditType = defaultDecision.getAuditType();
            String auditNumber = defaultDecision.getNumber();
            addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, nextFlowNodeAuditType, auditNumber, auditType);
        } else if (isAutoAuditTask(auditTask)) {
            // 6.(自动审批
            // 获取审批类型
            String nextFlowNodeAuditType = getAutoAuditAuditType(auditTask);
            String auditNumber = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
            setTaskResultVariable(auditTask, auditNumber);
            // When participants act as auto auditors, their list replaces the adjacent approvers
            // object outright.
            if (auditTask.getAutoAudit().getParticipantAsAutoAuditor()) {
                adjacentNodeUserIds = getNodeParticipants(auditTask.getId());
            }
            addNodesWhenAutoAudit(flowNode, nodes, nextFlowNode, auditTask, nextFlowNodeAuditType, auditNumber, auditType);
        } else if (canDoAfterAudit(auditType, nextFlowNode, nodes, auditTask, nodeTask)) {
            List<Long> userIds = getNodeParticipants(auditTask.getId());
            if (isAfterAuditTask(auditType, auditTask, nodeTask, userIds)) {
                doAfterAuditSkip(nextFlowNode, nodes, auditTask, nodeTask);
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("approve".equals(auditType) && auditTask.isRepeaterbtn() && "skip".equals(auditTask.getRepeaterModel())) {// 重复人跳过
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {
                boolean hasRepeater = false;
                // A participant counts as a repeat if they are an adjacent approver, or are among
                // the approvers recorded for the node the walk came from.
                if (auditTask.isAdjacentnodeonly()) {
                    for (Long userId : userIds) {
                        if (adjacentNodeUserIds.contains(userId)) {
                            hasRepeater = true;
                            break;
                        } else {
                            String user = nodeIdMapAgreePersonId.get(flowNode.getId());
                            if (WfUtils.isNotEmpty(user)) {
                                if (Arrays.asList(user.split("\\,")).contains(userId.toString())) {
                                    hasRepeater = true;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    hasRepeater = checkRepeater(userIds);
                }
                if (hasRepeater) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                    nodeIdMapAuditNumber.put(auditTask.getId(), "");
                    nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                    String nextFlowNodeAuditType = getDefaultAuditType(auditTask);
                    // A null number makes getDecisionNumber pick the first approve-type option as
                    // the skipped node's audit number.
                    String decisionNumber = getDecisionNumber(auditTask, "approve", null);
                    nodeTask.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                    getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
                } else {
                    addNodes(auditType, nodes, nextFlowNode);
                }
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("approve".equals(auditType) && auditTask.isRepeaterbtn() && "auto".equals(auditTask.getRepeaterModel())) {// 重复人审批
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            boolean allowRepeaters = WfConfigurationUtil.getRepeaterApprovalConfig(userIds);
            if (CollectionUtil.isNotEmpty(userIds) && allowRepeaters) {// 重复人自动审批
                // Only decision numbers whose audit type is approve can justify an automatic
                // approval.
                List<String> approvelNumbers = new ArrayList<String>();
                for (DecisionOption op : auditTask.getDecisionOptions()) {
                    if ("approve".equals(op.getAuditType())) {
                        approvelNumbers.add(op.getNumber());
                    }
                }
                String partic = userIds.get(0).toString();
                String repeaterKey = "";
                boolean canAutoAudit = false;
                if (auditTask.isAdjacentnodeonly()) {
                    for (Long userId : userIds) {
                        if (adjacentNodeUserIds.contains(userId)) {
                            lastNodId = auditTask.getId();
                            canAutoAudit = true;
                            repeaterKey = currentNode.getId();
                            adjacentNodeUserIds.clear();
                            adjacentNodeUserIds.add(userId);
                            break;
                        }
                    }
                } else {// 如果之前节点参与人一样并且审批结果为同意类，则自动审批（不只找相邻节点，找到所有节点，找到一样人跳出循环）
                    // Each node's approvers are scanned, and the last matching id in a node's list
                    // becomes partic. The scan stops at the first node whose recorded result is
                    // one of the approve-type numbers of this node.
                    for (Map.Entry<String, String> entry : nodeIdMapAgreePersonId.entrySet()) {// 获取之前节点同意参与人
                        String agreePersonIdsStr = entry.getValue();
                        if (WfUtils.isNotEmpty(agreePersonIdsStr)) {
                            String[] agreePersonIds = agreePersonIdsStr.split(",");
                            for (int i = 0; i < agreePersonIds.length; i++) {
                                if (userIds.contains(Long.valueOf(agreePersonIds[i]))) {
                                    lastNodId = auditTask.getId();
                                    repeaterKey = entry.getKey();
                                    partic = agreePersonIds[i];
                                }
                            }
                        }
                        if (WfUtils.isNotEmpty(repeaterKey)) {
                            String repeaterAuditNumber = nodeIdMapAuditNumber.get(repeaterKey);
                            if (approvelNumbers.contains(repeaterAuditNumber)) {
                                canAutoAudit = true;
                                break;
                            }
                        }
                    }
                }
                if (canAutoAudit) {
                    nodeIdMapAgreePersonId.put(auditTask.getId(), partic);
                    this.lastAssign = partic;
                    String nextFlowNodeAuditType = "approve";
                    // Prefers the repeated node's own result if this node offers it, otherwise the
                    // first approve-type option. For example, an earlier result of Consent reuses
                    // Consent here.
                    String decisionNumber = getDecisionNumber(auditTask, nextFlowNodeAuditType, nodeIdMapAuditNumber.get(repeaterKey));
                    nodeIdMapAuditNumber.put(auditTask.getId(), decisionNumber);
                    nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                    nodeTask.setTransientVariableLocal(AUDITNUMBER, decisionNumber);
                    setTaskResultVariable(auditTask, decisionNumber);
                    getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
                } else {
                    addNodes(auditType, nodes, nextFlowNode);
                }
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("skip".equals(process.getProcessMode())) {
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId().equals(userIds.get(0) + "")) {
                nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                nodeIdMapAuditNumber.put(auditTask.getId(), "");
                nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                String nextFlowNodeAuditType = getDefaultAuditType(auditTask);
                getNextUseableUserTaskNodes(auditTask, nodeTask, nextFlowNodeAuditType, nodes);
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else if ("auto".equals(process.getProcessMode())) {
            List<Long> userIds = this.getNodeParticipants(auditTask.getId());
            if (userIds != null && userIds.size() == 1 && RequestContext.get().getUserId().equals(userIds.get(0) + "")) {
                nodeIdMapAgreePersonId.put(auditTask.getId(), userIds.get(0) + "");
                String nextFlowNodeAuditType = "approve";
                nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
                this.nodeIdMapAuditNumber.put(auditTask.getId(), getDecisionNumber(auditTask, nextFlowNodeAuditType, null));
                getNextUseableUserTaskNodes(auditTask, nodeTask, nextFlowNodeAuditType, nodes);
            } else {
                addNodes(auditType, nodes, nextFlowNode);
            }
        } else {
            addNodes(auditType, nodes, nextFlowNode);
        }
    }

    /**
     * Add-sign nodes never qualify. Participants are deduplicated before the rule check.
     */
    protected boolean canDoAfterAudit(String auditType, FlowNode nextFlowNode, List<FlowNode> nodes, AuditTask auditTask, TaskEntity nodeTask) {
        List<Long> userIds = getNodeParticipants(auditTask.getId());
        Set<Long> participants = new HashSet<>(userIds);
        return !auditTask.isAddSign() && WfAfterAuditUtil.canDoAfterAudit(participants, process);
    }

    /**
     * <p>
     * 判断是否是审后任务
     * <p>
     * <br>
     * 
     * @param auditType
     * @param auditTask
     * @param nodeTask
     * @param userIds
     */
    private boolean isAfterAuditTask(String auditType, AuditTask auditTask, TaskEntity nodeTask, List<Long> userIds) {
        // Loaded once, using the current node's pending decision type and the number resolved for
        // it. currentNode is cast to AuditTask here.
        if (preComputorRecord == null) {
            DecisionOption decisonOption = new DecisionOption();
            decisonOption.setAuditType(auditType);
            String decisionNumber = getDecisionNumber(currentNode, auditType, (String)variables.get(AUDITNUMBER));
            decisonOption.setNumber(decisionNumber);
            preComputorRecord = PreComputorHelper.getPreComputorRecordFromApprovalPageForAfterAudit(execution.getProcessInstanceId(), decisonOption,
                (AuditTask)currentNode, nodeTask);
        }
        if (preComputorRecord != null) {
            // Looks only at the first participant: the node counts as after-audit when the record
            // holds an item for it and that user.
            IPreComputorRecordItem item = PreComputorHelper.getNextAfterAuditNode(preComputorRecord, auditTask.getId(), userIds.get(0));
            return item != null ? Boolean.TRUE : Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * 审后跳过
     * 
     * @param nextFlowNode
     * @param nodes
     * @param auditTask
     * @param nodeTask
     */
    private void doAfterAuditSkip(FlowNode nextFlowNode, List<FlowNode> nodes, AuditTask auditTask, TaskEntity nodeTask) {
        nodeIdMapAgreePersonId.put(auditTask.getId(), "");
        nodeIdMapAuditNumber.put(auditTask.getId(), "");
        nodeIdMapExecutionType.put(auditTask.getId(), "skip");
        String nextFlowNodeAuditType = getDefaultAuditType(auditTask);
        nodeTask.setTransientVariableLocal(AUDITNUMBER, "Consent");
        getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
    }

    /**
     * 判断参与人中是否有之前节点的同意人
     * 
     * @param userIds
     */
    private boolean checkRepeater(List<Long> userIds) {
        boolean hasRepeater = false;
        Collection<String> agreePersonIds = this.nodeIdMapAgreePersonId.values();
        if (!agreePersonIds.isEmpty()) {
            for (Long userId : userIds) {
                for (String agreePersonIdsStr : agreePersonIds) {
                    if (WfUtils.isNotEmpty(agreePersonIdsStr) && Arrays.asList(agreePersonIdsStr.split("\\,")).contains(userId.toString())) {
                        hasRepeater = true;
                    }
                }
            }
        }
        return hasRepeater;
    }

    /**
     * 根据节点的配置，判断如果没有参与人的话，是否跳过，true跳过，false不跳过
     *
     * @param auditTask
     * @param nextFlowNode
     * @param nodes
     **/
    private boolean withoutParticipantSkipThisNode(AuditTask auditTask, FlowNode nextFlowNode, List<FlowNode> nodes) {
        ParticipatantModel pm = auditTask.getParticipant();
        if (pm != null && pm.isSkipNodeWithoutPart()) {
            List<Long> uids = getNodeParticipants(auditTask.getId());
            if (uids.isEmpty()) {
                nodeIdMapAgreePersonId.put(auditTask.getId(), "");
                nodeIdMapAuditNumber.put(auditTask.getId(), "");
                nodeIdMapExecutionType.put(auditTask.getId(), "skip");
                String nextFlowNodeAuditType = getDefaultAuditType(auditTask);
                getNextUseableUserTaskNodes(nextFlowNode, getNodeTask(nextFlowNode), nextFlowNodeAuditType, nodes);
                return true;
            }
        }
        return false;
    }

    /**
     * 自动审批节点添加
     * 
     * @param flowNode
     * @param nodes
     * @param nextFlowNode
     * @param auditTask
     * @param nextFlowNodeAuditType
     * @param auditNumber
     * @param auditType
     */
    protected void addNodesWhenAutoAudit(FlowNode flowNode, List<FlowNode> nodes, FlowNode nextFlowNode, AuditTask auditTask, String nextFlowNodeAuditType,
        String auditNumber, String auditType) {
        // 如果是汇聚节点,仍然在addNode里处理进入条件
        if (nextFlowNode.getJoin() != null) {
            // A join that waits for all arrivals is added as found instead of being approved, so
            // the walk stops there.
            if (nextFlowNode.getJoin() && FlowNode.INSET_ENTERWHENALLARRIVE.equals(nextFlowNode.getInSet())) {
                addNodes(auditType, nodes, nextFlowNode);
                return;
            }
        }

        nodeIdMapAgreePersonId.put(auditTask.getId(), "");
        nodeIdMapAuditNumber.put(auditTask.getId(), auditNumber);
        nodeIdMapExecutionType.put(auditTask.getId(), "byAuto");
        // A terminate decision adds the first end event of the process and ends this branch.
        if ("terminate".equals(nextFlowNodeAuditType)) {
            List<EndEvent> ends = this.process.findFlowElementsOfType(EndEvent.class);
            nodes.add(ends.get(0));
        } else if (isDynamicReject(nextFlowNodeAuditType, auditTask)) {
            // 动态驳回计算
            List<DecisionOption> options = auditTask.getDecisionOptions();
            for (DecisionOption d : options) {
                if (auditNumber.equals(d.getNumber())) {
                    List<SelectNodesModel> rejectOptions = d.getRejectOptions();
                    if (WfConfigurationUtil.isIgnoreNoThroughNode()) {
                        rejectOptions = TaskHelper.filterUnFlowThrough(rejectOptions, execution.getProcessInstanceId());
                    }
                    if (null == rejectOptions) {
                        break;
                    }
                    SelectNodesModel map = null;
                    for (int i = rejectOptions.size() - 1; i >= 0; i--) {
                        map = rejectOptions.get(i);
                        Task userTask = process.findFlowElementsOfTypeAndId(Task.class, map.getItemId(), false);
                        if (!nodes.contains(userTask)) {
                            if (hasNotParticipant(userTask)) {
                                continue;
                            }
                            if ((userTask instanceof UserTask) && isSkipTask((UserTask)userTask)) {
                                nodeIdMapAgreePersonId.put(userTask.getId(), "");
                                nodeIdMapAuditNumber.put(userTask.getId(), "");
                                nodeIdMapExecutionType.put(userTask.getId(), "skip");
                                String nextFlowNodeAuditType2 = getDefaultAuditType((UserTask)userTask);
                                getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), nextFlowNodeAuditType2, nodes);
                            } else if ((userTask instanceof AuditTask) && isAutoAuditTask((AuditTask)userTask)) {
                                nodeIdMapAgreePersonId.put(userTask.getId(), "");
                                String nextFlowNodeAuditType2 = getAutoAuditAuditType((AuditTask)userTask);
                                nodeIdMapAuditNumber.put(userTask.getId(), getDecisionNumber((UserTask)userTask, nextFlowNodeAuditType2, null));
                                nodeIdMapExecutionType.put(userTask.getId(), "byAuto");
                                getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), nextFlowNodeAuditType2, nodes);
                            } else if (userTask instanceof AutoTask) {
                                getNextUseableUserTaskNodes(userTask, getNodeTask(userTask), null, nodes);
                            } else {
                                addNodes("reject", nodes, userTask);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            // Otherwise the walk continues from the auto-approved node, with its audit number on
            // the node's task so the outgoing conditions see it.
            TaskEntity nodeTask = getNodeTask(nextFlowNode);
            nodeTask.setTransientVariableLocal(AUDITNUMBER, auditNumber);
            getNextUseableUserTaskNodes(nextFlowNode, nodeTask, nextFlowNodeAuditType, nodes);
        }
    }

    /**
     * 过滤无用连接关系的参与人数据
     * 
     * @param actId
     */
    protected void filterNodeIdMapAgreePersonId(String actId) {
        List<FlowElement> elements = getPreviousNodes(bpmnModel, actId);
        // For example, the map {A: "1", B: "2", C: "3"} with predecessors [A, C] becomes {A: "1",
        // C: "3"}. Entries for nodes outside the path are dropped, including the current node when
        // it is not a predecessor.
        Map<String, String> newNodeIdMapAgreePersonId = new HashMap<String, String>(elements.size());
        for (FlowElement f : elements) {
            if (nodeIdMapAgreePersonId.get(f.getId()) != null) {
                newNodeIdMapAgreePersonId.put(f.getId(), nodeIdMapAgreePersonId.get(f.getId()));
            }
        }
        nodeIdMapAgreePersonId = newNodeIdMapAgreePersonId;
    }

    /**
     * 增加计算出来的节点
     *
     * @param auditType
     * @param nodes
     * @param nextFlowNode
     */
    protected void addNodes(String auditType, List<FlowNode> nodes, FlowNode nextFlowNode) {
        // The audit type is overwritten on every call, even when the node is already listed, while
        // the list itself never holds duplicates.
        nodeIdMapLastNodeAuditType.put(nextFlowNode.getId(), auditType);
        if (!nodes.contains(nextFlowNode)) {
            nodes.add(nextFlowNode);
        }
    }

    /**
     * Null options return an empty type with no error. Otherwise, a missing matching option or an
     * empty audit type raises the missing-default-decision error.
     */
    protected String getAutoAuditAuditType(AuditTask auditTask) {
        String autoDecision = auditTask.getAutoAudit().getAutoDecisionWhenMatch();
        String nextFlowNodeAuditType = "";
        List<DecisionOption> options = auditTask.getDecisionOptions();
        if (options == null) {
            return nextFlowNodeAuditType;
        }
        for (DecisionOption d : options) {
            if (autoDecision.equals(d.getNumber())) {
                nextFlowNodeAuditType = d.getAuditType();
                break;
            }
        }
        if (WfUtils.isEmpty(nextFlowNodeAuditType)) {
            throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] {auditTask.getId()});
        }
        return nextFlowNodeAuditType;
    }

    /**
     * 获取默认选中审批类型
     * 
     * @param userTask
     * @return
     */
    protected String getDefaultAuditType(UserTask userTask) {
        List<DecisionOption> options = userTask.getDecisionOptions();
        for (DecisionOption d : options) {
            if (d.isDefaultDecision()) {
                return d.getAuditType();
            }
        }
        if (options != null && !options.isEmpty()) {
            // 如果没有设置默认，默认选中第一条
            return options.get(0).getAuditType();
        }
        throw new KDException(WFErrorCode.withoutDefaultDecisionError(), new Object[] {userTask.getId()});
    }

    /**
     * 计算节点满足条件的出口连线
     * 
     * @param flowNode
     * @param variableScope
     * @param auditType
     * @return
     */
    protected List<SequenceFlow> getNodeOutgoingSequences(FlowNode flowNode, VariableScope variableScope, String auditType) {
        List<SequenceFlow> sequenceFlows = new ArrayList<SequenceFlow>();
        String defaultSequenceFlowId = flowNode.getDefaultFlow();
        // 对于有默认线路的节点，当不满足其他条件时，选择默认路径
        SequenceFlow defaultSequenceFlow = null;
        try {
            for (SequenceFlow sequenceFlow : flowNode.getOutgoingFlows()) {
                // 动态连线pass
                if (sequenceFlow.isDynamic()) {
                    continue;
                }
                String expression = "";
                if ((sequenceFlow.getConditionalRule() != null) && WfUtils.isNotEmpty(sequenceFlow.getConditionalRule().getExpression())) {
                    // 将可能存在的宏进行一次转义
                    expression = ConditionUtil.handleMacroForCalculateNextNode(sequenceFlow.getConditionalRule().getExpression(), nodeIdMapAuditNumber,
                        nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, variableScope);
                }
                // The default flow is excluded here even when its condition holds, so it can only
                // serve as the fallback.
                if (WfUtils.isNotEmpty(expression) && ConditionUtil.hasTrueCondition(expression, variableScope, null)
                    && ((defaultSequenceFlowId == null) || !defaultSequenceFlowId.equals(sequenceFlow.getId()))) {
                    sequenceFlows.add(sequenceFlow);
                    continue;
                }
                if ((defaultSequenceFlowId != null) && sequenceFlow.getId().equals(defaultSequenceFlowId)) {
                    defaultSequenceFlow = sequenceFlow;
                    continue;
                }
                if (WfUtils.isEmpty(expression)) {
                    // 如果发现其中存在一个连线没有设置condition
                    if (null == sequenceFlow.getConditionalRule()) {
                        sequenceFlows.add(sequenceFlow);
                    } else if (ConditionUtil.hasTrueCondition(sequenceFlow.getConditionalRule(), variableScope, "")) {
                        sequenceFlows.add(sequenceFlow);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while evaluating is logged as a warning, and the flows selected so far
            // are kept.
            log.warn(e.getMessage());
        }

        if ((sequenceFlows.size() <= 0) && (defaultSequenceFlow != null)) {
            // 提交时或者没有设置审批类型的时候
            if (!(flowNode instanceof AuditTask) || WfUtils.isNotEmpty(auditType)) {
                sequenceFlows.add(defaultSequenceFlow);
            }
        }

        // 如果是内层驳回都走分支节点
        if (flowNode.getFork() != null && flowNode.getFork() && FlowNode.OUTSET_LEAVEWHENALLMEET.equals(flowNode.getOutSet())
            && "reject".equals(flowNode.getPassTypeAfterInnerReject())) {
            String forkNodeId = flowNode.getId();
            ExecutionEntity proinst = execution.getProcessInstance();
            int cycle = ForkJoinUtils.getEnterForkCycle(forkNodeId, proinst);
            String joinRejectKey = ForkJoinUtils.getJoinNodeRejectKey(flowNode.getId(), cycle, proinst);
            if ((cycle > 0) && WfUtils.isNotEmpty(joinRejectKey)) {
                List<SequenceFlow> outgoingSequenceFlowsClone = new ArrayList<SequenceFlow>();
                Iterator<SequenceFlow> iter = sequenceFlows.iterator();
                Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
                FlowNode rejectNode = (FlowNode)process.getFlowElement(joinRejectKey);
                if (!joinRejectKey.startsWith("JOIN_") && rejectNode != null) {
                    NodeForkJoinModel rejectNodeModel = models.get(joinRejectKey);
                    String targetStructure = rejectNodeModel.getForkStructure();
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String tmpId = s.getTargetFlowElement().getId();
                        // 只选中归属于驳回节点结构的出口
                        if ((models.get(tmpId) == null) || !targetStructure.equals(models.get(tmpId).getForkStructure())) {
                            iter.remove();
                        }
                    }
                } else {
                    while (iter.hasNext()) {
                        SequenceFlow s = iter.next();
                        outgoingSequenceFlowsClone.add(s);
                        String val = ForkJoinUtils.getItemForkResult(forkNodeId, s.getTargetFlowElement().getId(), cycle, proinst);
                        if (!"reject".equals(val)) {
                            iter.remove();
                        }
                    }
                }
                if (sequenceFlows.isEmpty() && !outgoingSequenceFlowsClone.isEmpty()) {
                    // 其他情况
                    sequenceFlows = outgoingSequenceFlowsClone;
                }
            }
        }
        // 这里最后要清空
        removeTaskResultVariable();
        return sequenceFlows;
    }

    /**
     * 构建节点对应的任务，不是人工任务时返回null
     * 
     * @param flowNode
     * @return
     */
    protected TaskEntity getNodeTask(FlowNode flowNode) {
        // 已构建过的任务直接复用
        if (this.nextTasks.containsKey(flowNode.getId())) {
            // Returns the cached task, so every check on a node sees the same participants and
            // variables.
            return this.nextTasks.get(flowNode.getId());
        }
        UserTask userTask;
        Object behavior = flowNode.getBehavior();
        // Gateways, notify tasks and nodes with other behaviors get no task, and that null result
        // is not cached.
        if (behavior instanceof WarpGatewayActivityBehavior) {
            // 网关
            return null;
        } else if (behavior instanceof YunzhijiaNotifyActivityBehavior) {
            // 通知任务
            return null;
        } else {
            userTask = null;
            if (behavior instanceof UserTaskActivityBehavior) {
                userTask = (UserTask)flowNode;
            } else if ((behavior instanceof YunzhijiaParallelMultiInstanceBehavior) || (behavior instanceof YunzhijiaSequentialMultiInstanceBehavior)) {
                userTask = (YunzhijiaTask)flowNode;
            }
            if (null == userTask) {
                return null;
            }
        }
        // Copies the caller's throwException flag onto the execution before the task is built.
        execution.setTransientVariable("throwException", variables.get("throwException"));
        TaskEntity task =
            TaskBehaviorUtil.buildTaskEntityWithParticipant(execution, userTask, nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType);
        this.nextTasks.put(flowNode.getId(), task);
        setCurrentApprover(task);
        return task;
    }

    /**
     * 是否动态驳回
     * 
     * @param auditType
     * @param flowNode
     * @return
     */
    protected boolean isDynamicReject(String auditType, FlowNode flowNode) {
        // Requires dynamic reject to be enabled on an AuditTask and a decision of reject or
        // forceReject.
        return (flowNode instanceof AuditTask) && ((AuditTask)flowNode).isDynamicReject()
            && ("reject".equals(auditType) || "forceReject".equals(auditType));
    }

    protected boolean isDynamicRejectToParentProcess(FlowNode flowNode, String auditType, String auditNumber) {
        if (flowNode instanceof AuditTask) {
            AuditTask auditTask = (AuditTask)flowNode;
            // Only a plain reject with a decision number can target the parent process.
            // forceReject never does.
            if (auditTask.isDynamicReject() && "reject".equals(auditType) && StringUtils.isNotEmpty(auditNumber)) {
                DecisionOption decisionOption = BpmnModelUtil.getDecisionOption(auditTask, auditNumber);
                return decisionOption.isRejectToParentProcessScene();
            }
        }
        return false;
    }

    /**
     * 是否无参与人
     * 
     * @param flowNode
     * @return
     */
    protected boolean hasNotParticipant(FlowNode flowNode) {
        // 自动任务不计算参与人
        if (flowNode instanceof AutoTask) {
            // Automatic tasks count as having participants, so they are never filtered out as
            // empty.
            return false;
        }
        List<Long> userIds = this.getNodeParticipants(flowNode.getId());
        // 验证计算之后是否有参与人，没有参与人进行跳过
        if ((userIds == null) || userIds.isEmpty()) {
            // Empty participants make a node count as having none only when it is configured to be
            // skipped in that case.
            if (isSkipNodeWithoutPart(flowNode)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSkipNodeWithoutPart(FlowNode flowNode) {
        return ((UserTask)flowNode).getParticipant() != null && ((UserTask)flowNode).getParticipant().isSkipNodeWithoutPart();
    }

    /**
     * 是否跳过节点
     * 
     * @param userTask
     * @return
     */
    protected boolean isSkipTask(UserTask userTask) {
        {
            // A reject into a fork branch leaves a flag on the process instance under
            // "<currentNodeId>_rejectToForkInnerAndSkip". The second dash-separated part names the
            // one node exempt from skipping; for example, "A-B" exempts only B. Every other node
            // is skipped unless the pending decision is reject.
            String key = String.format("%s_%s", currentNode.getId(), "rejectToForkInnerAndSkip");
            String rejectInnerInfo = (String)execution.getProcessInstance().getVariable(key);
            if (WfUtils.isNotEmpty(rejectInnerInfo)) {
                String[] nodes = rejectInnerInfo.split("\\-");
                // 被驳回节点跳过处理，其他的节点都在跳过之列
                if (!userTask.getId().equals(nodes[1])) {
                    // 但是驳回操作除外
                    if ((variables == null) || !"reject".equals(variables.get("auditType"))) {
                        return true;
                    }
                }
            }
        }

        boolean isSkip = false;
        // A plugin condition is evaluated even when no task was built. An expression condition
        // needs a built task, and without one the node is not skipped.
        if (ConditionUtil.isConditionAvailable(userTask.getSkipCondition())) {
            TaskEntity te = getNodeTask(userTask);
            if (WfUtils.isNotEmpty(userTask.getSkipCondition().getPlugin())) {
                isSkip = ConditionUtil.hasTrueCondition(userTask.getSkipCondition(), te, "");
            } else {
                if (te == null) {
                    return false;
                }
                if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(userTask.getSkipCondition().getExpression(),
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te), te, null)) {
                    isSkip = true;
                }
            }
        }
        return isSkip;
    }

    protected boolean isSkipTask(CallActivity callActivity, ExecutionEntity te) {
        {
            // Same fork-inner rule as for user tasks, but without the reject exception.
            String key = String.format("%s_%s", currentNode.getId(), "rejectToForkInnerAndSkip");
            String rejectInnerInfo = (String)execution.getProcessInstance().getVariable(key);
            if (WfUtils.isNotEmpty(rejectInnerInfo)) {
                String[] nodes = rejectInnerInfo.split("\\-");
                // 被驳回节点跳过处理，其他的节点都在跳过之列
                if (!callActivity.getId().equals(nodes[1])) {
                    return true;
                }
            }
        }

        boolean isSkip = false;
        // Conditions are evaluated against the execution passed in, not against a built task.
        if (ConditionUtil.isConditionAvailable(callActivity.getSkipCondition())) {
            if (WfUtils.isNotEmpty(callActivity.getSkipCondition().getPlugin())) {
                isSkip = ConditionUtil.hasTrueCondition(callActivity.getSkipCondition(), te, "");
            } else {
                if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(callActivity.getSkipCondition().getExpression(),
                    nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te), te, null)) {
                    isSkip = true;
                }
            }
        }
        return isSkip;
    }

    /**
     * 判断是否为自动审批节点
     * 
     * @param auditTask
     * @return
     */
    protected boolean isAutoAuditTask(AuditTask auditTask) {
        TaskEntity te = getNodeTask(auditTask);
        // The expression route needs auto-audit enabled, an expression and a decision number. If
        // the expression is false, the plugin route below is still tried, and it does not need a
        // decision number.
        if ((auditTask.getAutoAudit() != null) && auditTask.getAutoAudit().isAutoAuditWhenMatch() && (auditTask.getAutoAudit().getAutoAuditCondition() != null)
            && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getExpression())
            && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoDecisionWhenMatch())) {
            if (te == null) {
                return false;
            }
            if (ConditionUtil.hasTrueCondition(ConditionUtil.handleMacroForCalculateNextNode(auditTask.getAutoAudit().getAutoAuditCondition().getExpression(),
                nodeIdMapAuditNumber, nodeIdMapAgreePersonId, lastAssign, nodeIdMapExecutionType, te), te, null)) {
                return true;
            }
        }

        if ((auditTask.getAutoAudit() != null) && auditTask.getAutoAudit().isAutoAuditWhenMatch() && (auditTask.getAutoAudit().getAutoAuditCondition() != null)
            && WfUtils.isNotEmpty(auditTask.getAutoAudit().getAutoAuditCondition().getPlugin())) {
            return ConditionUtil.hasTrueCondition(auditTask.getAutoAudit().getAutoAuditCondition(), te, "");
        }
        return false;
    }

    /**
     * 获取默认审批结果类型编码
     * 
     * @param userTask
     * @param auditType
     * @param auditNumber
     * @return
     */
    protected String getDecisionNumber(UserTask userTask, String auditType, String auditNumber) {
        String decisionNumber = null;
        // An exact number match wins, otherwise the first option with the given audit type. For
        // example, with options [Consent/approve, Reject/reject], type approve and number X give
        // Consent. An empty type or a null node gives null.
        if (WfUtils.isNotEmpty(auditType) && (userTask != null)) {
            if (WfUtils.isNotEmpty(auditNumber)) {
                List<DecisionOption> options = userTask.getDecisionOptions();
                for (DecisionOption d : options) {
                    if (auditNumber.equals(d.getNumber())) {
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
            if (WfUtils.isEmpty(decisionNumber)) {
                List<DecisionOption> options = userTask.getDecisionOptions();
                for (DecisionOption d : options) {
                    if (auditType.equals(d.getAuditType())) {
                        decisionNumber = d.getNumber();
                        break;
                    }
                }
            }
        }
        return decisionNumber;
    }

    public boolean isStarterSameAsAuditor(TaskEntity task) {
        // Only applies when the process-level same-person flag is set. Participants are looked up
        // by the task's definition key.
        if (Boolean.TRUE.equals(process.getAutoAuditWhenSamePerson())) {
            List<Long> userIds = this.getNodeParticipants(task.getTaskDefinitionKey());
            if ((userIds == null) || userIds.isEmpty()) {
                return false;
            }
            if (WfUtils.isNotEmpty(task.getStarterId()) && userIds.contains(task.getStarterId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发起人与云之家任务审批人相同时，按默认决策是否能通过
     * 
     * @param starterId
     * @param yzjTask
     * @param decision
     * @param userIds
     */
    public boolean isStarterSameAsYzjAuditor(Long starterId, YunzhijiaTask yzjTask, DecisionOption decision, List<Long> userIds) {
        if (WfUtils.isNotEmptyForCollection(userIds) && WfUtils.isNotEmpty(starterId) && userIds.contains(starterId)) {
            // ONE_VOTE_VETO passes for a sole participant or a reject default. ALL_VOTE needs a
            // sole participant and an approve default. PASS_BY_ONE passes for an approve default
            // or a sole participant.
            switch (yzjTask.getBusinessModel()) {
                case YunzhijiaTask.ONE_VOTE_VETO:
                    if ((userIds.size() == 1) || "reject".equals(decision.getAuditType())) {
                        return true;
                    }
                    break;
                case YunzhijiaTask.ALL_VOTE:
                    if ((userIds.size() == 1) && "approve".equals(decision.getAuditType())) {
                        return true;
                    }
                    break;
                case YunzhijiaTask.PASS_BY_ONE:
                    if ("approve".equals(decision.getAuditType()) || (userIds.size() == 1)) {
                        return true;
                    }
                    break;
                case YunzhijiaTask.VOTE_BY_PASS_PROPORTION:
                    return AuditRuleForYzjUtil.isThroughPassPercent(1, userIds.size(), yzjTask, decision.getAuditType());
                case YunzhijiaTask.VOTE_ON_PROPORTION:
                    // Counts earlier votes plus this one. For example, 2 earlier votes among 5
                    // participants give 3 × 100 / 5 = 60 percent. Below the node's vote
                    // percentage, the case falls through to default and the result is false.
                    int nrOfInstances = userIds.size();
                    if (nrOfInstances <= 0) {
                        return false;
                    }
                    int nrOfCompletedInstances = new GetLastAuditCountCmd(execution.getProcessInstanceId(), yzjTask.getId(), null)
                        .execute(commandContextForCurrent).intValue() + 1; // 当前投票
                    double vp = nrOfCompletedInstances * 100 / Double.parseDouble(String.valueOf(nrOfInstances));
                    if (vp >= yzjTask.getVotePercentage()) {
                        int approveResult =
                            new GetLastAuditCountCmd(execution.getProcessInstanceId(), yzjTask.getId(), "approve").execute(commandContextForCurrent);
                        if ("approve".equals(decision.getAuditType())) {
                            approveResult++;
                        }
                        return AuditRuleForYzjUtil.isThroughVotePercentage(approveResult, nrOfCompletedInstances, yzjTask, decision.getAuditType());
                    }
                default:
                    break;
            }
        }
        return false;
    }

    public void setTaskResultVariable(UserTask ut, String auditNumber) {
        List<DecisionOption> options = ut.getDecisionOptions();
        // When no option matches the number, nothing is written and earlier values stay on the
        // execution.
        for (DecisionOption option : options) {
            if (option.getNumber().equals(auditNumber)) {
                this.execution.setVariable(AUDITNUMBER, auditNumber);
                this.execution.setVariable("auditName", option.getName());
                this.execution.setVariable("auditType", option.getAuditType());
                this.execution.setVariable("auditMessage", option.getName());
                break;
            }
        }
    }

    /**
     * Writes empty text rather than removing the variables, so later conditions find these
     * variables present but empty.
     */
    public void removeTaskResultVariable() {
        this.execution.setVariable(AUDITNUMBER, "");
        this.execution.setVariable("auditName", "");
        this.execution.setVariable("auditType", "");
        this.execution.setVariable("auditMessage", "");
    }

    /**
     * Binds the task to the pre-computation execution and publishes its participant ids as
     * currentApprover, or an empty list. Since the execution is shared, the value reflects the
     * task built most recently.
     */
    public void setCurrentApprover(TaskEntity task) {
        task.setExecution(execution);
        String uid = (String)task.getTransientVariable("currentParticipant");
        if (WfUtils.isNotEmpty(uid)) {
            List<Long> userIds = new ArrayList<Long>();
            for (String u : uid.split("\\,")) {
                if (WfUtils.isNotEmpty(u)) {
                    userIds.add(Long.valueOf(u));
                }
            }
            execution.setVariable("currentApprover", userIds);
        } else {
            execution.setVariable("currentApprover", new ArrayList<Long>());
        }

    }

}
