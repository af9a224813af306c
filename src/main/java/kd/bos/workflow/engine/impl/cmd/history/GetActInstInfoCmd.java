/*
 * Groups the historic activity instances of one business key by activity id and attaches each
 * instance's approval comments. Execution validates inputs, seeds an empty list per requested
 * activity id, loads matching instances newest step first, collects their task ids, then runs one
 * comment query for those tasks and matches comments back by task id. Each instance becomes a map
 * of executionType, taskId, step, endTime and a commentList of type, decisionType and resultNumber
 * maps.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetActInstInfoCmd implements Command<Map<String, List<Map<String, Object>>>> {

    private String businessKey;
    private List<String> actIds;
    private boolean isOnlyCompleted;

    // 审批意见
    private static final String COMMENT_LIST = "commentList";

    public GetActInstInfoCmd(String businessKey, List<String> actIds, boolean isOnlyCompleted) {
        this.businessKey = businessKey;
        this.actIds = actIds;
        this.isOnlyCompleted = isOnlyCompleted;
    }
 
    @Override
    public Map<String, List<Map<String, Object>>> execute(CommandContext commandContext) {
        // Both inputs are required: a blank business key or a null or empty actIds list raises
        // WFIllegalArgumentException before any query runs.
        if (WfUtils.isEmpty(businessKey)) {
            throw new WFIllegalArgumentException("businessKey is null");
        }
        if (WfUtils.isEmptyForCollection(actIds)) {
            throw new WFIllegalArgumentException("actIds is null");
        }
 
        // 封装结果集
        Map<String, List<Map<String, Object>>> result = new HashMap<>(actIds.size());
        // Every requested id gets a key up front, so an activity with no instances still appears
        // with an empty list; duplicate ids share one key.
        for (String actId : actIds) {
            // 在result中添加key
            result.put(actId, new ArrayList<Map<String, Object>>(10));
        }
 
        // 查询节点数据
        HistoricActivityInstanceEntityManager hiActEntityManager =
            commandContext.getHistoricActivityInstanceEntityManager();
        EntityQueryBuilder<HistoricActivityInstanceEntity> hiActEntityQuery =
            commandContext.getHistoricActivityInstanceEntityManager().createQueryBuilder();
        hiActEntityQuery.addFilter("businessKey", businessKey);
        hiActEntityQuery.addFilter("activityId", "in", actIds);

        // 添加结束时间不为空的搜索条件
        if (this.isOnlyCompleted) {
            // With isOnlyCompleted set, instances still running, without an endTime, are left out.
            hiActEntityQuery.addFilter("endTime", "is not null", null);
        }

        // 按照步骤的逆序排列
        hiActEntityQuery.orderBy(String.format("%s desc", "step"));
        // Descending step order puts the most recent instance of each activity first in its list,
        // since lists are filled in query order.
        List<HistoricActivityInstanceEntity> hiActInsts = hiActEntityManager.findByQueryBuilder(hiActEntityQuery);

        // 任务id集合
        List<Long> taskIds = new ArrayList<>(hiActInsts.size());
        for (HistoricActivityInstanceEntity actInst : hiActInsts) {
            Long taskId = actInst.getTaskId();
            // Instances without a task id still get a map, but add nothing to the task id list
            // used for comments.
            if (WfUtils.isNotEmpty(taskId)) {
                taskIds.add(actInst.getTaskId());
            }

            // 节点信息
            Map<String, Object> actMap = new HashMap<>(4);
            actMap.put("executionType", actInst.getExecutionType());
            actMap.put("taskId", taskId);
            actMap.put("step", actInst.getStep());
            actMap.put("endTime", actInst.getEndTime());
 
            // 审批意见列表
            actMap.put(COMMENT_LIST, new ArrayList<Map<String, Object>>(10));
            // The activityId in-filter keeps each instance's activity id among the seeded keys, so
            // this lookup finds a list.
            result.get(actInst.getActivityId()).add(actMap);
        }
 
        // 额外查询一遍审批意见
        CommentEntityManager commentManager = commandContext.getCommentEntityManager();
        EntityQueryBuilder<CommentEntity> commentEntityQuery = commentManager.createQueryBuilder();
        commentEntityQuery.addFilter("businessKey", businessKey);
        commentEntityQuery.addFilter("taskId", "in", taskIds);
 
        QFilter[] filters = commentEntityQuery.getFilters();
        // Comments are read once for all collected task ids and the business key, then matched in
        // memory below rather than per instance.
        List<CommentEntity> comments = commentManager.findApprovalRecordByAuth(filters, "");
        for (List<Map<String, Object>> list : result.values()) {
            for (Map<String, Object> actMap : list) {
                // 生成comment的list
                List<Map<String, Object>> comentList = (List<Map<String, Object>>)actMap.get(COMMENT_LIST);
                // Each map scans the whole comment list, so work grows with instances times
                // comments; a map with a null taskId keeps an empty commentList.
                Object actTaskId = actMap.get("taskId");
                for (CommentEntity comment : comments) {
                    if (actTaskId != null && actTaskId.equals(comment.getTaskId())) {
                        Map<String, Object> commentPara = new HashMap<>(16);
                        commentPara.put("type", comment.getType());
                        commentPara.put("decisionType", comment.getDecisionType());
                        commentPara.put("resultNumber", comment.getResultNumber());
                        comentList.add(commentPara);
                    }
                }
            }
        }
 
        return result;
    }
}
