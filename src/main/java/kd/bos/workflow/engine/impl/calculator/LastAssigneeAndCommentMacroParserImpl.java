/*
 * Builds a text of the previous step's approvers and their comments for a workflow execution.
 * parseMacro picks the historic activity instances that count as the previous step, and
 * getAllNodesLastCommentFormat turns their comments into "name：[comment], [comment]；" segments.
 * When the current task has already ended, the current activity is used directly; for a
 * YunzhijiaTask, the instances whose parent task is that task are used instead. Otherwise
 * getAllLastHiActIns walks history backwards through flows, gateways and unassigned tasks until it
 * reaches assigned tasks. Every lookup goes through Context, so calls need an active engine
 * configuration and command context.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 上一步审批人及意见宏
 * 该处理宏，查找所有的上一步
 *
 */
public class LastAssigneeAndCommentMacroParserImpl extends DefaultMacroParserImpl implements MacroParser {

    /**
     * Shared by all instances; only used to warn when the backward walk exceeds its depth limit.
     */
    protected static Log logger = LogFactory.getLog(LastAssigneeAndCommentMacroParserImpl.class);

    public LastAssigneeAndCommentMacroParserImpl(String macro) {
        super(macro);
    }

    /**
     * Returns the formatted approver and comment text as a String; it is empty when no
     * previous-step activity is found or none of them has a comment.
     */
    @Override
    public Object parseMacro(ExecutionEntity execution) {
        // 上一步节点数组
        List<HistoricActivityInstanceEntity> hiActInsEntities = new ArrayList<HistoricActivityInstanceEntity>();

        // Default is false: the walk starts at the current activity and looks for the steps before
        // it.
        HistoricActivityInstanceEntityManager hisActivityManager = Context.getProcessEngineConfiguration().getHistoricActivityInstanceEntityManager();
        // 判断直接从当前节点上一步算，还是直接就是取当前节点
        boolean nodeTakeoutgoing = false;
        // An ended current task means the macro is evaluated after that task was completed, so the
        // task itself is the "last" step.
        if (WfUtils.isNotEmpty(execution.getCurrentTaskId())) {
            HistoricTaskInstanceEntity hiTask = Context.getProcessEngineConfiguration().getHistoricTaskInstanceEntityManager()
                    .findById(execution.getCurrentTaskId());
            if (hiTask != null && hiTask.getEndTime() != null) {
                nodeTakeoutgoing = true;
                // A YunzhijiaTask task is a parent whose approvals are recorded as separate
                // activity instances linked by parenttaskid, so all of them are collected.
                if ("YunzhijiaTask".equals(hiTask.getCategory())) {
                    QFilter[] filters = { new QFilter("processInstanceId", "=",
                            execution.getProcessInstanceId()), new QFilter("parenttaskid",
                            "=", hiTask.getId()) };
                    hiActInsEntities.addAll(hisActivityManager.findByQueryFilters(filters));
                } else {
                    hiActInsEntities.add(hisActivityManager.findById(execution.getCurrentActInstId()));
                }
            }
        }
        // Runs when there is no current task, the task is not in history, or it has not ended yet;
        // count starts at 0 so the depth guard allows up to 100 nested levels.
        if (!nodeTakeoutgoing) {
            // 获取上一步节点数据
            this.getAllLastHiActIns(hiActInsEntities, execution.getProcessInstanceId(),
                    execution.getCurrentActInstId(), 0);
        }
        return getAllNodesLastCommentFormat(execution, hiActInsEntities);
    }

    /**
     * Comments are localized with the "lang" transient variable; an empty entity list yields an
     * empty string.
     */
    private String getAllNodesLastCommentFormat(ExecutionEntity execution, List<HistoricActivityInstanceEntity> hiActInsEntities) {
        StringBuilder sb = new StringBuilder();
        String lang = (String) execution.getTransientVariable("lang");
        if (WfUtils.isNotEmptyForCollection(hiActInsEntities)) {
            // 所有节点均属同一云之家审批任务时，先取其父任务的意见
            QFilter commentfilter = null;
            // Only when every entity is a YunzhijiaTask with the same positive parent task id is
            // the parent task's first comment put in front of the grouped entries.
            if (isOnlyOneYunzhijiaAudit(hiActInsEntities)) {
                Long parentTaskId = hiActInsEntities.get(0).getParentTaskId();
                commentfilter = new QFilter("taskId", "=", parentTaskId);
                commentfilter.and(new QFilter("type", "=", "comment"));
                CommentEntity commentEntity = Context.getCommandContext().getCommentEntityManager()
                        .findByQueryFilters(new QFilter[] { commentfilter }).get(0);
                String result = WfMultiLangUtils.getCurrentLang(commentEntity.getCommentMessage(), lang);
                sb.append(result);
            }

            // One query fetches comments of type "comment" for all collected task ids.
            commentfilter = new QFilter("taskId", "in", getAllTaskIds(hiActInsEntities));
            commentfilter.and(new QFilter("type", "=", "comment"));
            List<CommentEntity> comments = Context.getCommandContext().getCommentEntityManager().findByQueryFilters(new QFilter[] { commentfilter });
            // Keys are "assigneeName,userId" so two approvers sharing a display name stay
            // separate, and each value is a Set, so repeated identical comments by the same person
            // appear once.
            Map<String, Set<String>> assigneeAndCommentMap = new HashMap<String, Set<String>>(hiActInsEntities.size());
            for (CommentEntity c : comments) {
                String commentString = WfMultiLangUtils.getCurrentLang(c.getCommentMessage(), lang);
                // Example: comments "ok", "ok" and "fine" by Alice with user id 7 all go under
                // "Alice,7" as the set {ok, fine}.
                String key = String.format("%s,%s", getAssigneeName(c, hiActInsEntities, lang), c.getUserId());
                Set<String> commentSet = assigneeAndCommentMap.containsKey(key) ? assigneeAndCommentMap.get(key)
                        : new HashSet<String>(hiActInsEntities.size());
                commentSet.add(commentString);
                assigneeAndCommentMap.put(key, commentSet);
            }
            if (WfUtils.isNotEmptyForMap(assigneeAndCommentMap)) {
                // HashMap iteration order is unspecified, so the order of approvers in the output
                // is not tied to the history order.
                Iterator<Map.Entry<String, Set<String>>> iterator = assigneeAndCommentMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Set<String>> entry = iterator.next();
                    // Only the text before the first comma of the key is printed; the Alice
                    // example gives "Alice：[ok], [fine]；", where the order inside the brackets
                    // follows the set.
                    sb.append(entry.getKey().split(",")[0]).append("：").append(splicingComments(entry.getValue())).append("；");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Wraps each comment in brackets joined by ", "; an empty set gives an empty string.
     */
    private String splicingComments(Set<String> value) {
        StringBuilder sb = new StringBuilder();
        for (String s : value) {
            sb.append('[').append(s).append("], ");
        }
        // Removes the trailing ", " left after the last element.
        if (sb != null && sb.length() > 0) {
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.toString();
    }

    /**
     * Precondition: the list is non-empty, since the first element is read unconditionally; the
     * type compare ignores case.
     */
    private boolean isOnlyOneYunzhijiaAudit(List<HistoricActivityInstanceEntity> hiActInsEntities) {
        HistoricActivityInstanceEntity firstHiActInstEntity = hiActInsEntities.get(0);
        if (firstHiActInstEntity.getActivityType().equalsIgnoreCase("YunzhijiaTask")) {
            Long firstParentTaskId = firstHiActInstEntity.getParentTaskId();
            // A missing or non-positive parent id on the first element means there is no shared
            // parent to compare against.
            if (firstParentTaskId == null || firstParentTaskId <= 0) {
                return false;
            }
            Long parentTaskId = 0L;
            // A single-element list skips this loop and returns true if its parent id is positive.
            for (int i = 1; i < hiActInsEntities.size(); i++) {
                parentTaskId = hiActInsEntities.get(i).getParentTaskId();
                if (!hiActInsEntities.get(i).getActivityType().equalsIgnoreCase("YunzhijiaTask")
                        || parentTaskId == null || parentTaskId <= 0 || !firstParentTaskId.equals(parentTaskId)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 意见中的办理人名称带括号时，从历史节点中取审批人
     * @param c
     * @param hiActInsEntities
     * @param lang
     * @return
     */
    private String getAssigneeName(CommentEntity c, List<HistoricActivityInstanceEntity> hiActInsEntities, String lang) {
        // The comment's own assignee text is the default result.
        String assigneeName = WfMultiLangUtils.getCurrentLang(c.getTaskAssignee(), lang);
        // When the name contains a parenthesis, the assignee of the historic activity with the
        // same task id is used instead; if none matches, the comment's text is kept.
        if (c.getTaskId() != null && WfUtils.isNotEmpty(assigneeName)
                && (assigneeName.contains("(") || assigneeName.contains(")"))) {
            for (HistoricActivityInstanceEntity entity : hiActInsEntities) {
                if (c.getTaskId().equals(entity.getTaskId())) {
                    return WfMultiLangUtils.getCurrentLang(entity.getAssignee(), lang);
                }
            }
        }
        return assigneeName;
    }

    /**
     * Keeps list order and one entry per entity, including null task ids and duplicates.
     */
    private List<Long> getAllTaskIds(List<HistoricActivityInstanceEntity> hiActEntities) {
        List<Long> taskIds = new ArrayList<Long>(hiActEntities.size());
        for (HistoricActivityInstanceEntity hiActInstance : hiActEntities) {
            taskIds.add(hiActInstance.getTaskId());
        }
        return taskIds;
    }

    /**
     * 枚举上一步的节点
     *
     * @param hiActInsEntities
     * @param processInstanceId
     * @param currentActInstId
     * @param count
     */
    protected void getAllLastHiActIns(List<HistoricActivityInstanceEntity> hiActInsEntities, Long processInstanceId,
                                      Long currentActInstId, int count) {
        // count is passed by value, so this limits recursion depth along one path, not the total
        // number of calls; the pre-increment makes the 101st level stop.
        if (++count > 100) {
            logger.warn("计算上一步审批人及意见错误，processInstanceId ：" + processInstanceId + ",currentActInstId：" + currentActInstId);
            return;
        }
        ProcessEngineConfigurationImpl processEngineConfiguration = Context.getProcessEngineConfiguration();
        HistoricActivityInstanceEntityManager hisActivityManager = processEngineConfiguration.getHistoricActivityInstanceEntityManager();

        // 找到当前节点
        HistoricActivityInstanceEntity currentNode = hisActivityManager.findById(currentActInstId);
        // An id with no historic record ends this branch silently.
        if (currentNode == null) {
            return;
        }

        // 找到上一步流向
        Long targetId;
        // For a flow, the nodes pointing at it are looked up by its own id; for any other node,
        // they are looked up by the id of its source element.
        if ("SequenceFlow".equals(currentNode.getActivityType())) {
            targetId = currentNode.getId();
        } else {
            targetId = currentNode.getSourceElementId();
        }
        /**
         * 没有来源节点时不再向上查找
         */
        if (currentNode.getSourceElementId() == null) {
            return;
        }
        // 上一步流向
        List<HistoricActivityInstanceEntity> lastNodes = hisActivityManager.findByTargetId(processInstanceId, targetId);

        // Falls back to source-id lookups when no node targets this one, or when it is a join,
        // where all incoming branches must be gathered.
        if (lastNodes.isEmpty() || WfUtils.isNotEmpty(currentNode.getJoinFlag())) {

            Set<Long> sourceIds = new HashSet<Long>();
            if (!"SequenceFlow".equals(currentNode.getActivityType())) {

                // 平行节点需要添加所有源节点
                if (WfUtils.isEmpty(currentNode.getJoinFlag())) {
                    // A non-join node has just its single source.
                    sourceIds.add(currentNode.getSourceElementId());
                } else {
                    // 找到所有的源节点
                    List<HistoricActivityInstanceEntity> currentActinstFlows = hisActivityManager
                            .findByProInstIdAndJoinFlag(processInstanceId, currentNode.getJoinFlag(),
                                    currentNode.getExecutionId());
                    // Each record sharing this join flag and execution contributes its source, so
                    // every parallel branch that reached the join is walked.
                    for (HistoricActivityInstanceEntity i : currentActinstFlows) {
                        sourceIds.add(i.getSourceElementId());
                    }
                }

                // The query by source ids replaces whatever findByTargetId returned.
                QFilter sourcesIdsfilter = new QFilter("id", "in", sourceIds);
                lastNodes = hisActivityManager.findByQueryFilters(new QFilter[] { sourcesIdsfilter });
            } else {
                // For a flow, its source node is appended to the nodes already found.
                HistoricActivityInstanceEntity node = hisActivityManager.findById(currentNode.getSourceElementId());
                (lastNodes).add(node);
            }
        }

        boolean isYzjAudit = false;// 上一步是否云之家审批节点
        List<HistoricActivityInstanceEntity> tempHiActInsEntities = new ArrayList<HistoricActivityInstanceEntity>(lastNodes.size());
        // Nodes with a usable assignee are kept; the others are passed through recursively, so
        // gateways and flows never end up in the result.
        for (HistoricActivityInstanceEntity lastNode : lastNodes) {
            if ("UserTask".equals(lastNode.getActivityType())
                    || "AuditTask".equals(lastNode.getActivityType())) {
                Long assigneeId = lastNode.getAssigneeId();
                // A manual-handled task at a join with no assignee ends the branch instead of
                // walking past it.
                boolean isManual = BpmnModelUtil.isManualHandled(lastNode.getExecutionType())
                        && WfUtils.isNotEmpty(lastNode.getJoinFlag());
                if (assigneeId != null && assigneeId > 0) {
                    tempHiActInsEntities.add(lastNode);
                } else if (!isManual) {
                    this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNode.getId(), count);
                }
            } else if ("SSCApprove".equals(lastNode.getActivityType())) {
                // SSCApprove also accepts assignee -2; any other value, including null, keeps
                // walking back.
                Long assigneeId = lastNode.getAssigneeId();
                // 办理人为-2时也计入上一步审批人
                if (assigneeId != null && (assigneeId > 0 || assigneeId == -2)) {
                    tempHiActInsEntities.add(lastNode);
                } else {
                    this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNode.getId(), count);
                }
            } else if ("YunzhijiaTask".equals(lastNode.getActivityType())) {
                // A YunzhijiaTask without an assignee does not recurse here; the check after the
                // loop handles that case.
                isYzjAudit = true;
                Long assigneeId = lastNode.getAssigneeId();
                if (assigneeId != null && assigneeId > 0) {
                    tempHiActInsEntities.add(lastNode);
                }
            } else {
                // Any other activity type, such as a gateway or flow, is passed through toward
                // earlier steps.
                this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNode.getId(), count);
            }
        }
        // Recursive calls have already appended the results of deeper levels, so this level's kept
        // nodes come after them in the list.
        hiActInsEntities.addAll(tempHiActInsEntities);
        // Triggers only when nothing at this level was kept, even by a user or SSC task; the walk
        // continues from the first node of lastNodes.
        if (isYzjAudit && tempHiActInsEntities.size() == 0) {
            // 上一步为云之家审批节点但没有有效办理人时，继续向上查找
            this.getAllLastHiActIns(hiActInsEntities, processInstanceId, lastNodes.get(0).getId(), count);
        }
    }



}
