/*
 * Rebuilds the effective execution path of one process instance from its historic activity and
 * sequence-flow records. It returns one of three results: every latest instance, the chain leading
 * to a given node, or the nearest predecessor that counts as a user-visible task. execute indexes
 * the instances by id and by source id, loads the instance's comments, then buildCycle walks
 * breadth-first from the start event, wrapping each reached instance in a Node that calculate
 * links into a predecessor/successor graph. calculate rewires that graph for rejects, loops back
 * and joins, sharing state through sourceActInsts, idActInsts, replacedNodeAndForkRemoveBranch and
 * rejectToInnerJoinNodes. These maps and head are filled during execute and never cleared.
 */
package kd.bos.workflow.engine.impl.cmd.procinst;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.domain.model.NodeForkJoinModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * 获取流程实例执行路径命令类
 */
public class CalculateProcInstCycleCmd implements Command<List<HistoricActivityInstanceEntity>> {
    // 指定模式的常量
    private static final String MODEL_ADJACENT = "adjacent";

    private static final String MODEL_DEFAULT = "default"; // 默认模式
    private Log logger = LogFactory.getLog(getClass());
    private Long procInstId;
    private String currentNodeId;
    /**
     * Any value other than default or adjacent skips both filters at the end of execute, so the
     * full collected list is returned.
     */
    private String model = MODEL_DEFAULT; // 模块，默认为查找全部，adjacent模式则当前去上一任务

    /**
     * Keyed by task id in string form; each value holds taskId, decisionType and actId from one
     * comment row, and a later row for the same task overwrites an earlier one. isReject reads
     * decisionType from it.
     */
    protected Map<String, Map<String, Object>> comments;

    /**
     * Resolved from procInstId in execute; it supplies the fork-join models and flow elements that
     * the path calculation consults, so it must be set before buildCycle runs.
     */
    protected kd.bos.workflow.bpmn.model.Process process;

    public CalculateProcInstCycleCmd(Long procInstId) {
        this.procInstId = procInstId;
    }

    public CalculateProcInstCycleCmd(Long procInstId, String currentNodeId) {
        this.procInstId = procInstId;
        this.currentNodeId = currentNodeId;
    }

    public CalculateProcInstCycleCmd(Long procInstId, String currentNodeId, String model) {
        this.procInstId = procInstId;
        this.currentNodeId = currentNodeId;
        this.model = model;
    }

    // *********************** helper **************************************

    // sorce <==> target和actInstId的映射
    // actInstId -> set(target)
    protected Map<Long, Set<HistoricActivityInstanceEntity>> sourceActInsts = new HashMap<>();

    /**
     * Every known instance by id, including targets fetched by prepareCurNode; buildCycle resolves
     * a flow's target id through it and drops targets missing here.
     */
    protected Map<Long, HistoricActivityInstanceEntity> idActInsts = new HashMap<>();

    // 虚拟头
    protected final Node head = new Node();

    // 被取消分支，所替换的节点 ，<forkId,node head>
    protected Map<String, Node> replacedNodeAndForkRemoveBranch = new LinkedHashMap<>();

    // 被打回到分支内的汇聚节点对应的actInstId
    protected Set<Long> rejectToInnerJoinNodes = new HashSet<>();

    // ******************************* main logical ****************************************
    @Override
    public List<HistoricActivityInstanceEntity> execute(CommandContext commandContext) {
        try {
            logger.debug(String.format("start execute CalculateProcInstCycle, args procinstid=%s,currentNodeId=%s ", procInstId, currentNodeId));
            // A null id or an unresolved definition yields an empty list rather than an error.
            if (procInstId == null) {
                return Collections.emptyList();
            }
            process = ProcessDefinitionUtil.getProcessByProcInstId(procInstId);
            if (process == null) {
                return Collections.emptyList();
            }

            // 数据准备
            List<HistoricActivityInstanceEntity> allSortedActInsts = commandContext.getHistoricActivityInstanceEntityManager()
                    .findByProcessInstanceId(procInstId);

            // 收集所有实例id
            Set<Long> idSet = new HashSet<>(allSortedActInsts.size());
            // idSet is filled completely before the next loop, so the target of any flow, even one
            // listed earlier, is checked against all fetched ids.
            for (HistoricActivityInstanceEntity i : allSortedActInsts) {
                Long key = i.getId();
                idSet.add(key);
            }
            Set<Long> curIdSet = new HashSet<>(1);
            for (HistoricActivityInstanceEntity i : allSortedActInsts) {
                // 启动事件作为虚拟头
                if ("StartSignalEvent".equals(i.getActivityType())) {
                    // If several instances have this type, the last one in list order becomes the
                    // head.
                    head.setActId(i.getActivityId());
                    head.setActInstId(i.getId());
                    head.setActInst(i);
                }
                Long key = i.getId();
                idActInsts.put(key, i);
                // Every instance gets an entry, possibly empty, under its own id; it is then added
                // to the set of its source id. The map therefore goes from source id to outgoing
                // instances: a flow with source 10 and target 20 lands in the set for 10.
                Set<HistoricActivityInstanceEntity> vals = sourceActInsts.get(key);
                if (vals == null) {
                    sourceActInsts.put(key, new HashSet<>());
                }
                Set<HistoricActivityInstanceEntity> sourceVals = sourceActInsts.get(key = i.getSourceElementId());
                if (sourceVals == null) {
                    sourceVals = new HashSet<HistoricActivityInstanceEntity>();
                    sourceActInsts.put(key, sourceVals);
                }
                sourceVals.add(i);

                // 查出目标不在已查询实例中的节点
                Long targetElementId = i.getTargetElementId();
                // Collects target ids the process-instance query did not return; only adjacent
                // mode loads them.
                if (WfUtils.isNotEmpty(targetElementId) && !idSet.contains(i.getTargetElementId())) {
                    curIdSet.add(i.getTargetElementId());
                }
            }

            if (MODEL_ADJACENT.equals(this.model)) {
                // 如果是查询任意任务前一任务，一般为提交和任意环节操作节点，优先以当前节点为起点构建后续任务实例关系
                if (!curIdSet.isEmpty()) {
                    for (Long teid : curIdSet) {
                        // Registers each extra instance in both maps exactly as the loop above
                        // does, so buildCycle can reach it.
                        prepareCurNode(commandContext, teid);
                    }
                }
            }

            // 批注集合
            this.comments = getComments();

            // head构建cycle
            buildCycle(head);
            // 刷选结果
            List<HistoricActivityInstanceEntity> newestActInsts = new ArrayList<>();
            Map<String, Node> newestNodeMap = new HashMap<>();
            // Starting at head, the first node met per activity id is kept, so the branch copies
            // collected below can only add activities that are still missing.
            collectNewestInst(head, newestActInsts, newestNodeMap);

            logger.debug(String.format("head data - %s", WfUtils.listToString(newestNodeMap.keySet(), "->")));

            // 恢复被取消分支所替换的节点
            if (!replacedNodeAndForkRemoveBranch.isEmpty()) {
                List<String> forkIds = new LinkedList<>(replacedNodeAndForkRemoveBranch.keySet());
                logger.debug(String.format("replacedNodeAndForkRemoveBranch result is %s", WfUtils.listToString(forkIds, ",")));
                // 按嵌套层级深到浅排列
                forkIds.sort(new Comparator<String>() {
                    @Override
                    public int compare(String j, String k) {
                        // More $-separated segments sort first: a key with two segments, such as
                        // x$y, comes before a key with one.
                        return k.split("\\$").length - j.split("\\$").length;
                    }
                });
                // preNode moves to the node found after a failed lookup, so later (shallower)
                // entries search forward from there instead of from head.
                Node preNode = head;
                for (String forkId : forkIds) {
                    Node cnode = replacedNodeAndForkRemoveBranch.get(forkId);

                    // Looks forward from preNode for the copied node's activity. A hit means the
                    // live graph already holds it, and the copy is collected from its own head,
                    // adding only activity ids still absent from newestNodeMap.
                    Node splitNode = getTargetNodeFromHead(preNode, cnode.getActId());

                    if (splitNode == null) {
                        // 获取下游任务节点，往后续任务节点后面挂载该节点
                        cnode = getTargetNode(cnode, head.getActId());
                        if (cnode != null) {
                            // 防止层级嵌套的场景
                            preNode = cnode;
                            // 采集数据
                            collectNewestInst(cnode, newestActInsts, newestNodeMap);
                        }
                        continue;
                    }

                    // 采集数据
                    collectNewestInst(cnode, newestActInsts, newestNodeMap);
                }
            }

            // With no currentNodeId the default mode returns everything collected; an unknown node
            // id yields an empty list.
            if (MODEL_DEFAULT.equals(model)) {
                // 过滤出当前任务的执行路径实例
                if (WfUtils.isNotEmpty(currentNodeId)) {
                    newestActInsts = new ArrayList<HistoricActivityInstanceEntity>();
                    Node targetNode = newestNodeMap.get(currentNodeId);
                    if (targetNode != null) {
                        getPreInst(targetNode, newestActInsts, newestNodeMap);
                    }
                }
            } else if (MODEL_ADJACENT.equals(model)) {
                // 过滤出当前节点的上一个实例，跳过自动、抄送、等待、汇聚网关、子流程、共享任务及跳过/跳转类型的节点
                newestActInsts = new ArrayList<HistoricActivityInstanceEntity>();
                if (WfUtils.isNotEmpty(currentNodeId)) {
                    Node targetNode = newestNodeMap.get(currentNodeId);
                    if (targetNode != null) {
                        getAdjacentPreInst(targetNode, newestActInsts, newestNodeMap);
                    }
                }
            }

            return newestActInsts;
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Registers one fetched instance the same way execute's loop does: an empty outgoing set under
     * its own id, plus membership in its source id's set.
     */
    private void prepareCurNode(CommandContext commandContext, Long teid) {
        HistoricActivityInstanceEntity targetActInst = commandContext.getHistoricActivityInstanceEntityManager().findById(teid);

        Long key = targetActInst.getId();
        idActInsts.put(key, targetActInst);
        Set<HistoricActivityInstanceEntity> vals = sourceActInsts.get(key);
        if (vals == null) {
            sourceActInsts.put(key, new HashSet<>());
        }
        Set<HistoricActivityInstanceEntity> sourceVals = sourceActInsts.get(key = targetActInst.getSourceElementId());
        if (sourceVals == null) {
            sourceVals = new HashSet<HistoricActivityInstanceEntity>();
            sourceActInsts.put(key, sourceVals);
        }
        sourceVals.add(targetActInst);

    }

    /**
     * Depth-first over successor links. A node whose instance id is in rejectToInnerJoinNodes is
     * skipped, and so are successors reachable only through it. Only the first node per activity
     * id is recorded, and its instance is appended in visit order.
     */
    private void collectNewestInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts, Map<String, Node> newestNodeMap) {
        if (rejectToInnerJoinNodes.contains(node.getActInstId())) {
            return;
        }
        if (!newestNodeMap.containsKey(node.getActId())) {
            newestNodeMap.put(node.getActId(), node);
            newestActInsts.add(node.getActInst());
        }

        for (Node n : node.getNextNodes()) {
            collectNewestInst(n, newestActInsts, newestNodeMap);
        }

    }

    /**
     * Adds the node, then recurses into each predecessor whose instance is not yet listed, so an
     * ancestor shared by two branches appears once. The order is the node first, then its
     * ancestors depth-first.
     */
    private void getPreInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts, Map<String, Node> newestNodeMap) {
        newestActInsts.add(node.getActInst());

        for (Node p : node.getPreNodes()) {
            if (!newestActInsts.contains(p.getActInst())) {
                getPreInst(p, newestActInsts, newestNodeMap);
            }
        }

    }

    /**
     * For each predecessor, decides whether it counts as the previous user-visible step. If not
     * (loop true), it recurses into that predecessor's own predecessors, so parallel branches can
     * each contribute a result.
     */
    private void getAdjacentPreInst(Node node, List<HistoricActivityInstanceEntity> newestActInsts, Map<String, Node> newestNodeMap) {

        for (Node p : node.getPreNodes()) {
            boolean loop = false;
            HistoricActivityInstanceEntity activity = p.getActInst();
            String activityType = p.getActInst().getActivityType();
            if ("byAuto".equals(p.getActInst().getExecutionType()) && BpmnModelUtil.instanceofAuditTask(activityType)) {
                // 自动审批且无处理人：仅自动驳回且参与人作为自动审批人时视为上一任务，否则继续向前查找
                if (WfUtils.isEmpty(activity.getAssigneeId())) {
                    AuditTask element = (AuditTask) this.process.getFlowElement(p.getActId());

                    loop = element.getAutoAudit() != null && "reject".equalsIgnoreCase(
                            BpmnModelUtil.getDecisionType(element, element.getAutoAudit().getAutoDecisionWhenMatch()))
                            && element.getAutoAudit().getParticipantAsAutoAuditor() ? loop : Boolean.TRUE;
                } else {
                    // 处理自动任务，且处理人为-1
                    loop = activity.getAssigneeId() == -1;
                }
            } else {
                // Outside auto audit, skipped and jumped executions and the listed non-user
                // activity types are passed through; any other predecessor ends the search and is
                // added.
                loop = "skip".equals(activity.getExecutionType())
                        || BpmnModelUtil.instanceofAutoTask(activity.getActivityType())
                        || BpmnModelUtil.instanceofNotifyTask(activity.getActivityType())
                        || BpmnModelUtil.isInstanceof(activity.getActivityType(), "WaitTask")
                        || "InclusiveGateway".equals(activity.getActivityType())
                        || BpmnModelUtil.isInstanceof(activity.getActivityType(), "CallActivity")
                        || BpmnModelUtil.instanceofSSCApprover(activity.getActivityType())
                        || BpmnModelUtil.instanceofSSCImageUpload(activity.getActivityType())
                        || "jump".equals(activity.getExecutionType());
            }

            if (loop) {
                getAdjacentPreInst(p, newestActInsts, newestNodeMap);
            } else {
                newestActInsts.add(activity);
            }

        }

    }

    /**
     * Reads the comment rows of this process instance. Rows without a task id are dropped, and
     * rows are keyed by String.valueOf(taskId), the same form isReject uses to look them up.
     */
    private Map<String, Map<String, Object>> getComments() {
        String sql = "select  a.FDECISIONTYPE decisionType, a.FTASKID taskId, a.FACTIVITYID actId from t_wf_hicomment a where a.FPROCINSTID = ? and a.FTYPE = 'comment'  ";
        Object[] params = new Object[] {procInstId};

        Map<String, Map<String, Object>> cs = new HashMap<>();

        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = DB.queryDataSet("wfs.calculateCycle", DBRoute.workflow, sql, params)) {
            Iterator<Row> iter = ds.iterator();
            while (iter.hasNext()) {
                Row r = iter.next();
                Long taskId = r.getLong("taskId");
                if (WfUtils.isNotEmpty(taskId)) {
                    Map<String, Object> comment = new HashMap<>();
                    comment.put("taskId", taskId);
                    comment.put("decisionType", r.getString("decisionType"));
                    comment.put("actId", r.getString("actId"));
                    cs.put(String.valueOf(taskId), comment);
                }
            }
        }

        return cs;
    }

    /**
     * Breadth-first walk from the start node. Every outgoing record of a dequeued node must be a
     * sequence flow; its target instance is wrapped in a fresh Node and handed to calculate, which
     * links it and decides whether it is enqueued. A new Node is created per flow, so one instance
     * reached twice yields two Node objects.
     */
    public void buildCycle(Node head) {
        LinkedList<Node> queue = new LinkedList<>();
        queue.add(head);
        while (!queue.isEmpty()) {

            Node node = queue.poll();
            Long id = node.getActInstId();
            // execute seeded an entry for every instance, so nodes built from idActInsts find a
            // set here, possibly empty.
            Set<HistoricActivityInstanceEntity> targets = sourceActInsts.get(id);
            for (HistoricActivityInstanceEntity i : targets) {
                if (!"SequenceFlow".equals(i.getActivityType())) {
                    // An outgoing record that is not a sequence flow means the history is
                    // inconsistent, and the whole command fails instead of returning a partial
                    // path.
                    logger.warn(String.format("流程数据有错误，【%s】的souceElement为【%s】！", i.getId(), node.getActId()));
                    throw new KDException(WFErrorCode.engineError());
                }

                HistoricActivityInstanceEntity actInst = idActInsts.get(i.getTargetElementId());
                // Targets that were never loaded are ignored, which ends that path.
                if (actInst == null) {
                    continue;
                }
                // 动态云之家节点
                if ("YunzhijiaTask".equals(actInst.getActivityType())) {
                    // 查找source任务节点
                    actInst = getSourcedYzjActInst(actInst, i);
                }
                Node targetNode = warpActInst(actInst);
                calculate(queue, node, targetNode);
                // 对对列重新排序
                queue.sort(new Comparator<Node>() {
                    @Override
                    public int compare(Node n1, Node n2) {
                        Date dn1;
                        if ((dn1 = n1.getActInst().getEndTime()) == null) {
                            return 1;
                        }
                        Date dn2;
                        if ((dn2 = n2.getActInst().getEndTime()) == null) {
                            return -1;
                        }
                        return dn1.compareTo(dn2);
                    }
                });
            }

        }

    }

    /**
     * Scans the instances the incoming flow leads to and returns the first whose own outgoing set
     * is non-empty; when several qualify, HashSet iteration order decides. Otherwise the Yunzhijia
     * instance itself is kept.
     */
    private HistoricActivityInstanceEntity getSourcedYzjActInst(HistoricActivityInstanceEntity yzjActInst, HistoricActivityInstanceEntity incomingFlowActInst) {
        // 查找incomingFlow流程发起的下游任务节点
        if (sourceActInsts.get(incomingFlowActInst.getId()) != null) {
            for (HistoricActivityInstanceEntity i : sourceActInsts.get(incomingFlowActInst.getId())) {
                Set<HistoricActivityInstanceEntity> yzjOutFlow = sourceActInsts.get(i.getId());
                // 取第一个有外出流程的节点
                if (!(yzjOutFlow == null || yzjOutFlow.isEmpty())) {
                    return i;
                }
            }
        }

        return yzjActInst;
    }

    /**
     * Links targetNode behind curNode. Three cases: a reject that leaves a fork branch, a reject
     * back to a user task, and the ordinary flow, which also merges join nodes and re-attaches
     * branches cut by earlier rejects.
     */
    private void calculate(LinkedList<Node> queue, Node curNode, Node targetNode) {
        logger.debug(String.format("execting calculate: curNode=%s, targetNode=%s, queue=%s ;", curNode.getActId(), targetNode.getActId(),
                WfUtils.listToString(queue, ",")));
        boolean reject = isReject(curNode, comments);
        Node forkBranchNode = getForkBranchNode(curNode, targetNode);
        if (reject && forkBranchNode != null) {// 驳回需要分场景，在同层级往回驳，同级往下驳
            // 取消类型
            String rejectStrategy = getForkNodeRejectStrategy(forkBranchNode);
            // The earlier node of the target's activity at or behind curNode, i.e. the point the
            // reject returns to; null if that activity was not visited on this path.
            Node replacedNode = getTargetNode(curNode, targetNode.getActId());
            if ("reject".equals(rejectStrategy)) {
                // The branch's first predecessor is taken as its fork.
                Node forkNode = forkBranchNode.getPreNodes().get(0); // 排他网关前面只允许有一个节点
                if (replacedNode != null) {
                    // 把fork Branch摘掉,并保存取消fork信息
                    forkNode.removeNextNode(forkBranchNode);
                    forkBranchNode.removePreNode(forkNode);

                    // The copy must be taken before replaceNode rewires the predecessors;
                    // afterwards the copy would already contain targetNode.
                    Node copyedReplaceNode = nodeCopy(replacedNode, queue);

                    replaceNode(replacedNode, targetNode);

                    replacedNodeAndForkRemoveBranch.put(forkNode.getActId(), copyedReplaceNode);

                } else {
                    curNode.addNextNode(targetNode);
                    targetNode.addPreNode(curNode);
                }
            } else { // 整个fork都取消了
                // Whole fork cancelled: stored branch copies whose fork node can be found in them,
                // and whose fork path contains the target's path, are dropped so execute no longer
                // restores them.
                Iterator<Map.Entry<String, Node>> iter = replacedNodeAndForkRemoveBranch.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Node> entry = iter.next();
                    Node forkNode = getTargetNodeFromHead(entry.getValue(), entry.getKey());
                    if (forkNode == null) {
                        continue;
                    }
                    if (getForkPath(forkNode).contains(getForkPath(targetNode))) {
                        iter.remove();
                    }
                }

                if (replacedNode != null) {
                    replaceNode(replacedNode, targetNode);
                } else {
                    curNode.addNextNode(targetNode);
                    targetNode.addPreNode(curNode);
                }

            }
            addQueue(queue, targetNode);
        } else if (reject && "UserTask".equals(targetNode.getActInst().getActivityType())) {
            // 处理驳回到之前节点的场景
            // 之前节点必须为当前节点之前一个节点，且唯一 ，nnextNode必须为当前节点
            Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(targetNode.getActInstId());

            Node nnextNode = null;
            if (flows != null && flows.size() == 1) {
                HistoricActivityInstanceEntity nnextActInst = idActInsts.get(flows.iterator().next().getTargetElementId());
                if (nnextActInst != null && nnextActInst.getActivityId().equals(curNode.getActId())) {
                    // 动态云之家节点
                    if ("YunzhijiaTask".equals(nnextActInst.getActivityType())) {
                        // 查找source任务节点
                        nnextActInst = getSourcedYzjActInst(nnextActInst, flows.iterator().next());
                    }
                    nnextNode = warpActInst(nnextActInst);

                    // nnextNode inherits curNode's predecessors, which now point to it; curNode's
                    // own link lists stay unchanged.
                    replaceNode(curNode, nnextNode);
                }
            }
            Node replacedNode = getTargetNode(curNode, targetNode.getActId());

            // 防止该节点前面有替换情况
            if (nnextNode != null) {

                if (replacedNode != null) {
                    // The earlier node of the rejected-to activity is reused to stand for the new
                    // instance, and nnextNode hangs directly behind it. nnextNode is enqueued, not
                    // targetNode.
                    replacedNode.setActInst(targetNode.getActInst());
                    replacedNode.setActInstId(targetNode.getActInstId());

                    nnextNode.getPreNodes().clear();
                    nnextNode.getPreNodes().add(replacedNode);
                    addQueue(queue, nnextNode);
                } else {
                    logger.debug("reject Node is never deal");
                }
            } else {
                // Without a matching single follow-up, the reject is handled like an ordinary
                // step.
                defaultContinue(curNode, targetNode);
                addQueue(queue, targetNode);
            }

        } else {
            // 其它都默认走这里，同级包容性网关已经打入在常规流中

            // 判断是否为汇聚
            if (WfUtils.isNotEmpty(targetNode.getActInst().getJoinFlag())) {

                String joinFlag = targetNode.getActInst().getJoinFlag();
                // The fork id is the part of the join flag before the first $: a flag a$b gives a.
                String forkNodeId = joinFlag.split("\\$")[0];

                Node forkNode = getTargetNode(curNode, forkNodeId);
                if (forkNode != null) {
                    // If this fork already leads to a node of the same activity with the same join
                    // flag, another branch reached the join first. curNode is linked into that
                    // existing node and nothing is enqueued, so the join is walked only once.
                    Node beforeNode = getTargetNodeFromHead(forkNode, targetNode.getActId());
                    if (beforeNode != null && joinFlag.equals(beforeNode.getActInst().getJoinFlag())) {
                        logger.debug("is joinNode and others is deal .");
                        beforeNode.addPreNode(curNode);
                        curNode.addNextNode(beforeNode);
                        return;
                    }
                }
            }

            // 查看当前节点，是否已经被替换了
            // 以下说明被替换了，targetNode的节点路径要长于 replacedNodeAndForkRemoveBranch某个节点
            // 1. targetNode 在替换节点的后面 2. targetNode中，在替换节点位置已经跟着其它节点了
            String actId = curNode.getActId();
            // curNode is a fork whose branch was cut by a reject; checks whether this flow
            // re-enters it.
            if (replacedNodeAndForkRemoveBranch.containsKey(actId)) {
                String nodePath = getForkPath(curNode);
                String nextNodePath = getForkPath(targetNode);
                // Re-entry means the target lies deeper under curNode's path (curNode p, target
                // p$q), and the target's activity already occurs at or behind curNode.
                if (nextNodePath.contains(String.format("%s$", nodePath)) && getTargetNode(curNode, targetNode.getActId()) != null) {
                    Node copyHead = replacedNodeAndForkRemoveBranch.get(actId);
                    // Finds the fork inside the stored copy. Its successors move onto the live
                    // curNode and the entry is removed, so the restoring loop in execute skips it.
                    Node beforeForkNode = getTargetNodeFromHead(copyHead, actId);
                    targetNode.addPreNode(curNode);
                    curNode.addNextNode(targetNode);
                    // 挂载到被复制head的状态
                    if (beforeForkNode != null) {
                        for (Node n : new ArrayList<>(beforeForkNode.getNextNodes())) {
                            curNode.addNextNode(n);
                            n.removePreNode(beforeForkNode);
                            beforeForkNode.removeNextNode(n);
                            n.addPreNode(curNode);
                        }
                        replacedNodeAndForkRemoveBranch.remove(actId);
                    } else {
                        defaultContinue(curNode, targetNode);
                    }
                } else {
                    defaultContinue(curNode, targetNode);
                }

                addQueue(queue, targetNode);
            } else {
                defaultContinue(curNode, targetNode);
                addQueue(queue, targetNode);
            }

        }
    }

    /**
     * Appends nextNode after node unless its activity already appears at node or among its
     * ancestors. In that case the flow loops back, and nextNode takes the earlier node's place.
     */
    private void defaultContinue(Node node, Node nextNode) {

        // 判断获取的节点前是否有被指定节点
        Node beforeNextNode = getTargetNode(node, nextNode.getActId());
        if (beforeNextNode != null) {

            // 被打回，且后续节点会跳出当前fork结构

            Map<String, NodeForkJoinModel> models = process.getForkJoinModels();
            NodeForkJoinModel cmodel = models.get(node.getActId());
            NodeForkJoinModel nmodel = models.get(nextNode.getActId());
            if (cmodel != null && nmodel != null) {
                String cStructure = cmodel.getForkStructure();

                String nStructure = nmodel.getForkStructure();
                // True when the next node is exactly one level deeper under the current structure:
                // c a$b (2 parts) and n a$b$c (3 parts) give 3 - 1 = 2.
                if (nStructure.contains(cStructure + "$") && nStructure.split("\\$").length - 1 == cStructure.split("\\$").length) {
                    // 含latestJoin节点则加入rejectToInnerJoinNodes，防止其它节点被遍历到
                    if (!nmodel.getLatestForkNode().equals(cmodel.getNodeId())) {
                        Node joinNode = getTargetNode(node, nmodel.getLatestJoinNode());
                        if (joinNode != null) {
                            rejectToInnerJoinNodes.add(joinNode.getActInstId());
                        }

                    }
                }
            }

            replaceNode(beforeNextNode, nextNode);
        } else {
            // 被指定节点前，可能有汇聚节点
            if (!repairJoinNode(node, nextNode)) {
                nextNode.addPreNode(node);
                node.addNextNode(nextNode);
            }
        }
    }

    /**
     * Handles a flow into the latest join of node's fork model. It finds that fork among node's
     * ancestors and an existing node of the join activity after it, and lets nextNode take its
     * place. Predecessors of the old join with node's activity are swapped for node itself; the
     * rest point to nextNode. Returns true only when such a join was replaced.
     */
    private boolean repairJoinNode(Node node, Node nextNode) {
        boolean isJoinNode = false;
        NodeForkJoinModel model = process.getForkJoinModels().get(node.getActId());
        if (model != null && nextNode.getActId().equals(model.getLatestJoinNode())) {
            // 查找到最近从起始指定节点
            Node startNode = getTargetNode(node, model.getLatestForkNode());
            if (startNode != null) {
                Node joinNode = getTargetNodeFromHead(startNode, nextNode.getActId());
                if (joinNode != null) {
                    // join前的节点指向nextNode，nextNode指向join后的节点，node与nextNode相交成nextNode
                    replaceNode(joinNode, nextNode);
                    for (Node pre : joinNode.getPreNodes()) {
                        if (pre.getActId().equals(node.getActId())) {
                            nextNode.addPreNode(node);
                            node.addNextNode(nextNode);
                        } else {
                            nextNode.addPreNode(pre);
                            pre.removeNextNode(joinNode);
                            pre.addNextNode(nextNode);
                        }
                    }
                    isJoinNode = true;
                }
            }
        }
        return isJoinNode;
    }

    /**
     * buildCycle re-sorts the queue by end time after each calculate call, so this placement
     * mainly matters for nodes that sort leaves in place.
     */
    private void addQueue(LinkedList<Node> queue, Node nextNode) {

        // 在替换里面的节点在进入时，如果及时添加到队列中，会出现压栈效应，把替换节点前的节点压放在后，
        // 所以优先处理 replacedNodeAndForkRemoveBranch 中的节点，结果集顺延放在队列首
        if (replacedNodeAndForkRemoveBranch.isEmpty()) {
            queue.add(nextNode);
        } else {
            queue.addFirst(nextNode);
        }
    }

    /**
     * newNode gains oldNode's predecessors, and they now point to newNode instead; oldNode's own
     * lists and newNode's successors are left as they were.
     */
    private void replaceNode(Node oldNode, Node newNode) {
        for (Node pre : oldNode.getPreNodes()) {
            newNode.addPreNode(pre);
            pre.removeNextNode(oldNode);
            pre.addNextNode(newNode);
        }
    }

    /**
     * Uses the parent task id when present, else the task id; with no task id or no comment for
     * it, the node is not a reject.
     */
    private boolean isReject(Node node, Map<String, Map<String, Object>> comments) {
        Long taskId = node.getActInst().getParentTaskId();
        taskId = WfUtils.isEmpty(taskId) ? node.getActInst().getTaskId() : taskId;
        if (WfUtils.isEmpty(taskId)) {
            return false;
        }
        Map<String, Object> c = comments.get(String.valueOf(taskId));
        if (c == null) {
            return false;
        }

        return "reject".equals(c.get("decisionType"));
    }

    /**
     * Fork paths come from the process's fork-join models, empty when absent. Returns null when
     * either path is empty or the target's path contains the current one. Otherwise the rest of
     * the current path after the target's path and one separator (1$2$4 minus 1 gives 2$4) is
     * looked up as an activity id at or behind node.
     */
    private Node getForkBranchNode(Node node, Node nextNode) {
        String forkPath = getForkPath(node); // 1$2$4
        String nextForkPath = getForkPath(nextNode); // 1
        if (WfUtils.isEmpty(forkPath) || WfUtils.isEmpty(nextForkPath) || nextForkPath.contains(forkPath)) {
            return null;
        }

        String forkBranchNodeId = forkPath.substring(nextForkPath.length() + 1);
        return getTargetNode(node, forkBranchNodeId);
    }

    private String getForkPath(Node node) {
        String forkPath = null;
        NodeForkJoinModel model = process.getForkJoinModels().get(node.getActId());
        if (model != null) {
            forkPath = model.getForkStructure();
        }

        return forkPath == null ? "" : forkPath;
    }

    /**
     * Chooses reject or all for a fork; with fewer than two successors it is all. Otherwise it
     * follows the first-successor chain of a sibling branch: a node whose join flag contains the
     * fork's id gives reject, and a cancelled instance gives all.
     */
    private String getForkNodeRejectStrategy(Node branchNode) {
        Node forkNode = branchNode.getPreNodes().get(0);
        List<Node> nextNodes = forkNode.getNextNodes();
        if (nextNodes.size() < 2) {
            return "all";
        }

        // Only the first two successors are considered; the sibling is whichever of them does not
        // have branchNode's activity.
        Node otherBranchNode = nextNodes.get(0);
        if (otherBranchNode.getActId().equals(branchNode.getActId())) {
            otherBranchNode = nextNodes.get(1);
        }
        // 只向正常节分支一条路径
        HistoricActivityInstanceEntity actInst = otherBranchNode.getActInst();

        while (!"cancel".equals(actInst.getExecutionType())) {
            if (actInst.getJoinFlag().contains(forkNode.getActId())) {
                return "reject";
            }

            // At the end of the built graph, the raw history records continue the search.
            if (otherBranchNode.getNextNodes().isEmpty()) {
                return snifferInActInsts(actInst, forkNode.getActId());
            }
            otherBranchNode = otherBranchNode.getNextNodes().get(0);

            actInst = otherBranchNode.getActInst();
        }

        return "all";
    }

    /**
     * Follows the first outgoing record of each instance in sourceActInsts. Running out of records
     * gives reject, a cancelled record gives all, and a join flag containing the fork id gives
     * reject; with several records, HashSet order decides which is first.
     */
    private String snifferInActInsts(HistoricActivityInstanceEntity actInst, String forkNodeId) {
        do {
            Set<HistoricActivityInstanceEntity> flows = sourceActInsts.get(actInst.getId());
            if (flows == null || flows.isEmpty()) {
                return "reject";
            }
            actInst = flows.iterator().next();
            if ("cancel".equals(actInst.getExecutionType())) {
                return "all";
            }
        } while (!actInst.getJoinFlag().contains(forkNodeId));

        return "reject";
    }

    /**
     * Depth-first search backwards through predecessors, starting with start itself. Each
     * predecessor list is checked before its ancestors, and the first match is returned, or null
     * if none.
     */
    private Node getTargetNode(Node start, String targetActId) {
        if (start.getActId().equals(targetActId)) {
            return start;
        }
        List<Node> preNodes = start.getPreNodes();

        Node n = null;
        for (Node node : preNodes) {
            if (targetActId.equals(node.getActId())) {
                return node;
            }
            n = getTargetNode(node, targetActId);
            if (n != null) {
                return n;
            }
        }

        return n;
    }

    /**
     * Forward counterpart of getTargetNode over successors; start itself is never matched.
     */
    private Node getTargetNodeFromHead(Node start, String targetActId) {
        List<Node> nextNodes = start.getNextNodes();

        Node n = null;
        for (Node node : nextNodes) {
            if (targetActId.equals(node.getActId())) {
                return node;
            }
            n = getTargetNodeFromHead(node, targetActId);
            if (n != null) {
                return n;
            }
        }
        return n;
    }

    /**
     * Wraps one instance in a new unlinked Node. The group key is the parent task id for Yunzhijia
     * tasks, else the join flag, else it stays null.
     */
    public Node warpActInst(HistoricActivityInstanceEntity actInst) {
        Node node = new Node();
        node.setActId(actInst.getActivityId());
        node.setActInstId(actInst.getId());
        node.setActInst(actInst);

        // 云之家任务按父任务分组，汇聚节点按joinFlag分组
        if ("YunzhijiaTask".equals(actInst.getActivityType())) {
            node.setGroupKey(String.valueOf(actInst.getParentTaskId()));
        } else if (WfUtils.isNotEmpty(actInst.getJoinFlag())) {
            node.setGroupKey(actInst.getJoinFlag());
        }

        return node;
    }

    /**
     * Copies the whole graph connected to node, following predecessors and successors. Queued
     * originals reachable forward from the copy are swapped for their copies, so the original can
     * be rewired while processing continues on the copy.
     */
    public Node nodeCopy(Node node, LinkedList<Node> queue) {
        Map<String, Node> copyNodeMap = new HashMap<>();
        Map<String, Node> nodeMap = new HashMap<>();

        createCopyNode(node, copyNodeMap, nodeMap);

        // 构建指针
        buildPointer(copyNodeMap, nodeMap);

        Node copyedNode = copyNodeMap.get(node.getActId());

        chanageQueueNode(copyNodeMap, nodeMap, copyedNode, queue);

        return copyedNode;
    }

    /**
     * Walks forward from the copy; a still-queued original of the same activity is removed and its
     * copy appended at the end.
     */
    private void chanageQueueNode(Map<String, Node> copyNodeMap, Map<String, Node> nodeMap, Node copyedNode, LinkedList<Node> queue) {
        Node node = nodeMap.get(copyedNode.getActId());
        if (queue.contains(node)) {
            queue.remove(node);
            queue.add(copyedNode);
        }

        for (Node n : copyedNode.getNextNodes()) {
            chanageQueueNode(copyNodeMap, nodeMap, n, queue);
        }
    }

    /**
     * Rebuilds every edge among the copies by activity id, giving the copy the same shape as the
     * original.
     */
    private void buildPointer(Map<String, Node> copyNodeMap, Map<String, Node> nodeMap) {
        for (Map.Entry<String, Node> entry : copyNodeMap.entrySet()) {
            Node coypedNode = entry.getValue();
            Node node = nodeMap.get(entry.getKey());

            for (Node p : node.getPreNodes()) {
                coypedNode.addPreNode(copyNodeMap.get(p.getActId()));
            }

            for (Node n : node.getNextNodes()) {
                coypedNode.addNextNode(copyNodeMap.get(n.getActId()));
            }
        }
    }

    /**
     * Copies are keyed by activity id: each activity in the connected graph gets one copy, so two
     * original nodes with the same activity collapse into one.
     */
    private void createCopyNode(Node node, Map<String, Node> copyNodeMap, Map<String, Node> nodeMap) {
        String actId = node.getActId();
        Node copyNode = copyNodeMap.get(actId);
        nodeMap.put(actId, node);

        if (copyNode == null) {
            copyNode = node.copy();
            copyNodeMap.put(node.getActId(), copyNode);
        }

        for (Node p : node.getPreNodes()) {
            if (!copyNodeMap.containsKey(p.getActId())) {
                createCopyNode(p, copyNodeMap, nodeMap);
            }
        }

        for (Node n : node.getNextNodes()) {
            if (!copyNodeMap.containsKey(n.getActId())) {
                createCopyNode(n, copyNodeMap, nodeMap);
            }
        }
    }

    /**
     * One activity instance in the rebuilt path, with ordered predecessor and successor lists. The
     * add methods keep at most one neighbour per activity id in each direction, so linking a newer
     * instance replaces the older link.
     */
    final class Node {
        private String actId;
        private Long actInstId;
        private HistoricActivityInstanceEntity actInst;
        private String groupKey; // 汇聚网关相同集合
        private LinkedList<Node> preNodes = new LinkedList<>();
        private LinkedList<Node> nextNodes = new LinkedList<>();

        /**
         * Copies the identity fields only; the copy starts with no links.
         */
        public Node copy() {
            Node clone = new Node();
            clone.setActId(this.getActId());
            clone.setActInst(this.getActInst());
            clone.setActInstId(this.getActInstId());
            clone.setGroupKey(this.getGroupKey());
            return clone;
        }

        public String getActId() {
            return actId;
        }

        public void setActId(String actId) {
            this.actId = actId;
        }

        public Long getActInstId() {
            return actInstId;
        }

        public void setActInstId(Long actInstId) {
            this.actInstId = actInstId;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }

        public List<Node> getPreNodes() {
            return preNodes;
        }

        /**
         * Any predecessor with the same activity id is removed before appending, so the newest
         * link wins and sits last.
         */
        public void addPreNode(Node preNode) {
            Iterator<Node> iter = preNodes.iterator();
            while (iter.hasNext()) {
                Node i = iter.next();
                if (i.getActId().equals(preNode.getActId())) {
                    iter.remove();
                }
            }
            preNodes.add(preNode);
        }

        /**
         * Node does not override equals, so this removes by identity; another node of the same
         * activity is left in place.
         */
        public boolean removePreNode(Node preNode) {
            return preNodes.remove(preNode);
        }

        public List<Node> getNextNodes() {
            return nextNodes;
        }

        public void addNextNode(Node nextNode) {
            Iterator<Node> iter = nextNodes.iterator();
            while (iter.hasNext()) {
                Node i = iter.next();
                if (i.getActId().equals(nextNode.getActId())) {
                    iter.remove();
                }
            }
            nextNodes.add(nextNode);
        }

        public boolean removeNextNode(Node nextNode) {
            return nextNodes.remove(nextNode);
        }

        public HistoricActivityInstanceEntity getActInst() {
            return actInst;
        }

        public void setActInst(HistoricActivityInstanceEntity actInst) {
            this.actInst = actInst;
        }

        @Override
        public String toString() {
            return String.format("(actId=%s;id=%s)", actId, actInstId);
        }

    }

}
