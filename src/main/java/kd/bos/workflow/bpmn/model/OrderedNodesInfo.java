/*
 * Finds, for one node of a process model, the nodes before it and the nodes after it. The
 * constructor reads an optional cap on loop-search work, then builds a predecessor map walking
 * back from the first end event and a successor map walking forward from the first start event.
 * getPreviousNodes first searches for loops through the node, starting at the start event, then
 * collects predecessors while skipping nodes that lie after the node inside such a loop.
 * getFollowNodes walks the successor map breadth-first. startId and calNum are state shared by
 * these steps.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class OrderedNodesInfo {
    /**
     * Default cap on loop-search steps, used when no valid limit is configured.
     */
    private static final int MAXNUM = 10000;
    private Log log = LogFactory.getLog(getClass());
    private String startId = "";
    /**
     * Step counter of the latest loop search, reset by each search and read by getPreviousNodes to
     * tell whether the cap cut the search short.
     */
    private int calNum = 0;

    private int timesLimit = MAXNUM; // 限制计算环路次数
    private boolean enableLimit = false;

    /**
     * Node id to the ids of its direct predecessors or, in followNodesMap, successors; only nodes
     * reachable from the first end or start event get entries, and self-loops are left out.
     */
    private Map<String, Set<String>> previousNodesMap = new HashMap<>();

    private Map<String, Set<String>> followNodesMap = new HashMap<>();

    public OrderedNodesInfo(BpmnModel bpmnModel) {
        // 标识是否启用控制环路次数
        initCirclePathTimesLimit();
        initPreviousNodesMap(bpmnModel);
        initFollowNodesMap(bpmnModel);
    }

    private void initCirclePathTimesLimit() {
        try {
            enableLimit = "true".equals(
                WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.ENABLE_FIND_CIRCLEPATH_LIMIT));
            if (!enableLimit) {
                return;
            }
            Object value =
                WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.FIND_CIRCLEPATH_TIMES_LIMIT);
            if (value instanceof String) {
                String limit = (String)value;
                // Only one to nine digits are accepted, so the value always fits an int (at most
                // 999,999,999); anything else, including a sign or a longer number, keeps MAXNUM.
                if (limit.matches("\\d{1,9}")) {
                    this.timesLimit = Integer.parseInt(limit);
                }
            }
        } catch (Exception e) {
            // A failure while reading configuration is only logged, and whatever was set before it
            // stays, so the limit may be enabled with the default cap of 10000.
            log.error(WfUtils.getExceptionStacktrace(e));
        }
    }

    /**
     * The model argument is not used; this returns every node that can reach nodeId through the
     * predecessor map, with no loop nodes excluded.
     */
    public Set<String> getPreviousNodeIds(BpmnModel bpmnModel, String nodeId) {
        return this.getPreviousNodeIds(nodeId, new HashSet<>());
    }

    private Set<String> getPreviousNodeIds(String nodeId, Set<String> ignoreNodeIds) {
        Set<String> ids = new LinkedHashSet<>();
        addPreviousNodeIds(ids, nodeId, ignoreNodeIds);
        // nodeId itself can be reached again through a loop, so it is dropped from its own
        // predecessor set.
        ids.remove(nodeId);
        return ids;
    }

    public List<FlowElement> getPreviousNodes(BpmnModel bpmnModel, String nodeId) {
        String pk =
            (bpmnModel == null || bpmnModel.getMainProcess() == null) ? "" : bpmnModel.getMainProcess().getId();
        // 控制环路
        boolean needControlLoop = WfConfigurationUtil.needControlCirthPathNum(pk, nodeId);
        boolean findCirclePathMethodControl =
            "true".equals(WfConfigurationUtil.getConfigCenterVal(WfConfigurationUtil.FIND_CIRCLEPATH_METHOD_CONTROL));
        Map<String, List<String>> circlePaths;
        if (findCirclePathMethodControl) {
            // 使用DFS搜索所有环路
            circlePaths = getCirclePathsDFS(nodeId, needControlLoop);
        } else {
            // 递归方式
            circlePaths = new HashMap<>();
            initCirclePaths(circlePaths, startId, nodeId, needControlLoop);
        }
        // calNum only exceeds timesLimit when the cap stopped a search early. The partial loop set
        // is then discarded, so no loop nodes are excluded and every reachable predecessor is
        // returned.
        if (calNum > timesLimit) {
            circlePaths.clear();
            log.debug(String.format("process is too complicate,please optimize process[%s].", nodeId));
        }
        // Example: with flows S→A→B→C→A and C→E, and nodeId B, the loop found is [A, B, C], which
        // gives {C} as loop followers; the predecessor walk from B then yields {A, S} instead of
        // {A, S, C}.
        Set<String> circleFollowIds = getCircleFollowIds(nodeId, circlePaths);

        circlePaths.clear();

        Set<String> ids = getPreviousNodeIds(nodeId, circleFollowIds);
        List<FlowElement> prevNodes = new ArrayList<>(ids.size());
        // Ids with no element in the model are logged and skipped; a null model gives an empty
        // list.
        if (bpmnModel != null && CollectionUtil.isNotEmpty(ids)) {

            for (String id : ids) {
                FlowElement node = bpmnModel.getFlowElement(id);
                if (node == null) {
                    log.debug(id + " not exist!");
                    continue;
                }
                prevNodes.add(node);
            }
        }
        return prevNodes;
    }

    /**
     * 获取circlePaths中环路内nodeId之后的节点，不包含环路中位于nodeId之前的节点
     * 
     * @param circlePaths 包含nodeId的环路路径
     */
    private Set<String> getCircleFollowIds(String nodeId, Map<String, List<String>> circlePaths) {
        Set<String> circleFollowIds = new HashSet<>(16);
        Set<String> circlePreviousIds = new HashSet<>(16);

        // Loops that do not contain nodeId are ignored. A node that follows nodeId in one loop but
        // precedes it in another ends up excluded.
        for (List<String> paths : circlePaths.values()) {
            int index = paths.indexOf(nodeId);
            if (index > -1) {
                for (int i = index + 1; i < paths.size(); i++) {
                    circleFollowIds.add(paths.get(i));
                }
                for (int i = 0; i < index; i++) {
                    circlePreviousIds.add(paths.get(i));
                }
            }
        }
        // 只取环路内后续节点
        circleFollowIds.removeAll(circlePreviousIds);
        return circleFollowIds;
    }

    /**
     * 深度优先遍历寻找所有环路节点
     * 
     * @param curNodeId 找当前节点N的环路
     * @param needControlLoop 是否限制环路次数
     */
    private Map<String, List<String>> getCirclePathsDFS(String curNodeId, boolean needControlLoop) {
        Map<String, List<String>> circlePaths = new HashMap<>(16);
        // The path from the start node to the node being visited; it is swapped for a saved copy
        // whenever a branch is resumed from the queue.
        List<String> pathRecords = new ArrayList<>();
        // Never holds more than one id: only the first successor not already on the path is
        // pushed, so the walk keeps going down one path until that path ends.
        Stack<String> dfsStack = new Stack<>();
        // Other successors wait here, first in first out, each with a copy of the path up to its
        // fork node.
        Queue<ForkRecord> forkRecordQueue = new LinkedList<>();
        dfsStack.push(startId);
        calNum = 0;
        // ?: binds looser than ||, so calNum is counted and capped only when the global limit or
        // the per-node control is on; otherwise the search runs until every path is finished.
        while ((!dfsStack.isEmpty() || !forkRecordQueue.isEmpty())
            && (enableLimit || needControlLoop ? ++calNum <= timesLimit : true)) {
            String nodeId = "";
            if (!dfsStack.isEmpty()) {
                nodeId = dfsStack.pop();
            } else {
                ForkRecord forkRecord = forkRecordQueue.poll();
                nodeId = forkRecord.getNodeId();
                pathRecords = forkRecord.getPrePaths();
            }
            pathRecords.add(nodeId);
            Set<String> followNodes = followNodesMap.get(nodeId);
            // A reached node without an entry in followNodesMap has no successors to follow.
            if (followNodes == null) {
                continue;
            }
            for (String followNodeId : followNodes) {
                // 是否在当前路径已经计算过
                if (pathRecords.contains(followNodeId)) {
                    // A successor already on the path closes a loop: the slice from it to the
                    // current node is the loop, kept only if it passes through curNodeId.
                    List<String> paths = pathRecords.subList(pathRecords.indexOf(followNodeId), pathRecords.size());
                    if (paths.contains(curNodeId)) {
                        List<String> keys = new ArrayList<>(paths);
                        // The key is the loop's node ids sorted, so the same loop reached from
                        // another entry point, e.g. [B, C, A] and [A, B, C], maps to one key and
                        // the first path found is kept.
                        Collections.sort(keys);
                        String pathKey = String.valueOf(keys);
                        circlePaths.putIfAbsent(pathKey, new ArrayList<>(paths));
                    }
                    continue;
                }
                // 这里优先往后遍历，保证从开始的顺序
                if (dfsStack.isEmpty()) {
                    // 这里push一个即可
                    dfsStack.push(followNodeId);
                } else {
                    // 其余分支记录分叉节点及当前路径，稍后再遍历
                    ForkRecord forkRecord = new ForkRecord(followNodeId, nodeId, new ArrayList<>(pathRecords));
                    forkRecordQueue.offer(forkRecord);
                }
            }
        }
        return circlePaths;
    }

    /**
     * A branch left for later: the successor to visit and a snapshot of the path that ends at its
     * fork node.
     */
    private static final class ForkRecord {
        private String nodeId;
        private String preNodeId;
        private List<String> prePaths = new ArrayList<>();

        public ForkRecord(String nodeId, String preNodeId, List<String> prePaths) {
            this.nodeId = nodeId;
            this.preNodeId = preNodeId;
            this.prePaths = prePaths;
        }

        public String getNodeId() {
            return nodeId;
        }

        public void setNodeId(String nodeId) {
            this.nodeId = nodeId;
        }

        public String getPreNodeId() {
            return preNodeId;
        }

        public void setPreNodeId(String preNodeId) {
            this.preNodeId = preNodeId;
        }

        public List<String> getPrePaths() {
            return prePaths;
        }

        public void setPrePaths(List<String> prePaths) {
            this.prePaths = prePaths;
        }

    }

    /**
     * Breadth-first: returns all nodes reachable from nodeId, nearest first, without nodeId itself
     * even when a loop leads back to it.
     */
    public Set<String> getFollowNodeIds(String nodeId) {
        Set<String> ids = new LinkedHashSet<>();
        Queue<String> queue = new LinkedList<>();
        queue.offer(nodeId);
        addFollowNodeIds(queue, ids, nodeId);
        return ids;
    }

    public List<FlowElement> getFollowNodes(BpmnModel bpmnModel, String nodeId) {
        Set<String> ids = getFollowNodeIds(nodeId);
        List<FlowElement> followNodes = new ArrayList<>(ids.size());
        for (String id : ids) {
            followNodes.add(bpmnModel.getFlowElement(id));
        }
        return followNodes;
    }

    private void addFollowNodeIds(Queue<String> queue, Set<String> followNodeIds, String nodeId) {
        while (!queue.isEmpty()) {
            String nid = queue.poll();
            // A node already collected is not expanded again, which stops the walk on loops.
            if (followNodeIds.contains(nid)) {
                log.debug(String.format("nodeId %s in followNodesMap...", nid));
                continue;
            }
            // 排除自身节点 circle（nodeId==followNodeId）
            if (!nodeId.equals(nid)) {
                followNodeIds.add(nid);
            }
            Set<String> nodeIds = followNodesMap.get(nid);
            if (nodeIds == null || nodeIds.isEmpty()) {
                continue;
            }
            for (String id : nodeIds) {
                if (queue.contains(id)) {
                    log.debug(String.format("nodeId %s in queue...", id));
                    continue;
                }
                queue.offer(id);
            }
        }
    }

    /**
     * Depth-first over predecessors; a node is expanded only the first time it is added, so loops
     * end. Ignored ids are neither added nor walked past, so their own predecessors count only if
     * another path reaches them.
     */
    private void addPreviousNodeIds(Set<String> previousNodeIds, String nodeId, Set<String> ignoreNodeIds) {
        Set<String> nodeIds = previousNodesMap.get(nodeId);
        if (nodeIds == null || nodeIds.isEmpty()) {
            return;
        }

        for (String id : nodeIds) {
            if (ignoreNodeIds.contains(id)) {
                continue;
            }
            if (previousNodeIds.add(id)) {
                addPreviousNodeIds(previousNodeIds, id, ignoreNodeIds);
            }
        }
    }

    private void initFollowNodesMap(BpmnModel bpmnModel) {
        Process process = bpmnModel.getMainProcess();
        if (process != null) {
            List<StartEvent> events = process.findFlowElementsOfType(StartEvent.class);
            if (events.isEmpty()) {
                log.debug("no startevent!");
                return;
            }
            // Only the first start event is used. With none, the method returns before this point,
            // startId stays empty, and loop searches find nothing.
            StartEvent start = events.get(0);
            startId = start.getId();
            initFollowNodes(start);
        }
    }

    /**
     * @param circlePaths 存储当前找到的环路
     * @param startId 起始节点
     * @param targetId 当前节点
     * @param needControlLoop 是否限制环路计算次数
     */
    private void initCirclePaths(Map<String, List<String>> circlePaths, String startId, String targetId,
        boolean needControlLoop) {
        calNum = 0;
        Stack<String> paths = new Stack<>();
        findCirclePath(circlePaths, paths, startId, targetId, needControlLoop);
    }

    /**
     * Recursive variant: explores each simple path from nodeId, with paths holding the ids visited
     * so far. When a successor is already on paths, the slice from it onward is stored under its
     * sorted-id key if targetId is anywhere on paths.
     */
    private void findCirclePath(Map<String, List<String>> circlePaths, Stack<String> paths, String nodeId,
        String targetId, boolean needControlLoop) {
        // Same rule as the DFS loop: each call counts one step when the global limit or the
        // per-node control is on, and calls past timesLimit return at once.
        if (enableLimit) {
            calNum++;
            if (calNum > timesLimit) {
                return;
            }
        } else {
            if (needControlLoop) {
                calNum++;
                if (calNum > timesLimit) {
                    return;
                }
            }
        }

        Set<String> followIds = followNodesMap.get(nodeId);
        if (followIds == null || followIds.isEmpty()) {
            return;
        }
        for (String id : followIds) {
            int index = paths.indexOf(id);
            if (index > -1) {
                if (paths.contains(targetId)) {
                    List<String> temp = paths.subList(index, paths.size());
                    List<String> keys = new ArrayList<>(temp);
                    Collections.sort(keys);
                    String key = String.valueOf(keys);
                    if (!circlePaths.containsKey(key)) {
                        circlePaths.put(key, new ArrayList<>(temp));
                    }
                }
                continue;
            }
            paths.add(id);
            findCirclePath(circlePaths, paths, id, targetId, needControlLoop);
            paths.pop();
        }
    }

    private void initPreviousNodesMap(BpmnModel bpmnModel) {
        Process process = bpmnModel.getMainProcess();
        if (process != null) {
            List<EndEvent> events = process.findFlowElementsOfType(EndEvent.class);
            if (events.isEmpty()) {
                log.debug("no endevent!");
                return;
            }
            // Only the first end event is used, so nodes that lead only to other end events are
            // never mapped.
            EndEvent end = events.get(0);
            initPreviousNodes(end);
        }
    }

    private void initFollowNodes(FlowNode node) {
        if (followNodesMap.containsKey(node.getId())) {
            return;
        }
        List<SequenceFlow> outgoingFlows = node.getOutgoingFlows();
        List<FlowElement> followNodes = new ArrayList<>(outgoingFlows.size());
        Set<String> followNodeIds = new LinkedHashSet<>(outgoingFlows.size());
        for (SequenceFlow flow : outgoingFlows) {
            if (flow.getTargetRef() == null) {
                log.debug(flow.getId() + "no target!");
                continue;
            }
            // A flow back to the node itself is left out, comparing ids without case; a null node
            // id keeps every flow out.
            if (node.getId() != null && !node.getId().equalsIgnoreCase(flow.getTargetRef())) {
                followNodes.add(flow.getTargetFlowElement());
                followNodeIds.add(flow.getTargetRef());
            }
        }
        followNodesMap.put(node.getId(), followNodeIds);
        for (FlowElement element : followNodes) {
            // Only FlowNode targets are expanded; a null or other target element is in the id set
            // but gets no entry of its own.
            if (element instanceof FlowNode) {
                initFollowNodes((FlowNode)element);
            }
        }
    }

    private void initPreviousNodes(FlowNode node) {
        // Mirror of initFollowNodes over incoming flows; an existing entry stops the recursion on
        // loops.
        if (previousNodesMap.containsKey(node.getId())) {
            return;
        }
        List<SequenceFlow> incomingFlows = node.getIncomingFlows();
        List<FlowElement> prevNodes = new ArrayList<>(incomingFlows.size());
        Set<String> prevNodeIds = new LinkedHashSet<>(incomingFlows.size());
        for (SequenceFlow flow : incomingFlows) {
            if (flow.getSourceRef() == null) {
                log.debug(flow.getId() + "no source!");
                continue;
            }
            if (node.getId() != null && !node.getId().equalsIgnoreCase(flow.getSourceRef())) {
                prevNodes.add(flow.getSourceFlowElement());
                prevNodeIds.add(flow.getSourceRef());
            }
        }
        previousNodesMap.put(node.getId(), prevNodeIds);
        for (FlowElement element : prevNodes) {
            if (element instanceof FlowNode) {
                initPreviousNodes((FlowNode)element);
            }
        }
    }
}
