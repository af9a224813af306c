/*
 * Collects the approval comments left at the manual nodes that directly precede each current task
 * of a business document. For every task found by business key, it finds the task's historic
 * activity. It then walks backward through incoming sequence flows with
 * getHistoricActivitysByCurActInstId. Comments are loaded by task id, using the parent task id for
 * YunzhijiaTask nodes. Several tasks can share a preceding node, so the comments pass through a
 * TreeSet keyed on id, which drops repeats and returns them in ascending id order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.task.Comment;

/**
 * 获取业务单据的最新节点的审批意见<br>
 * 重复的审批意见按ID去重。
 */

public class GetLastNodesCommentsByBusinesskeyCmd implements Command<List<Comment>>, Serializable {

    private static final long serialVersionUID = 4450198647946942993L;

    private String businessKey;

    public GetLastNodesCommentsByBusinesskeyCmd(String businessKey) {
        this.businessKey = businessKey;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List<Comment> execute(CommandContext commandContext) {
        List<CommentEntity> comments = new ArrayList<CommentEntity>();

        // 1.得到业务单据上的所有任务
        EntityQueryBuilder<TaskEntity> eb = commandContext.getTaskEntityManager().createQueryBuilder();
        eb.addFilter("businessKey", businessKey);
        // These tasks come from the runtime task manager, so only tasks that still exist on the
        // document contribute starting points.
        List<TaskEntity> taskEntitys = commandContext.getTaskEntityManager().findByQueryBuilder(eb);
        HistoricActivityInstanceEntityManager hisActivityManager =
            commandContext.getHistoricActivityInstanceEntityManager();
        CommentEntityManager commentMgr = commandContext.getCommentEntityManager();
        // 2.根据每个任务，取其前序节点的审批意见
        for (TaskEntity taskEntity : taskEntitys) {
            // Each task is expected to have a historic activity record, because its id is read on
            // the next statement without a null check.
            HistoricActivityInstanceEntity currActInst = hisActivityManager.findActivityByTaskId(taskEntity.getId());

            List<HistoricActivityInstanceEntity> hiActInstList =
                getHistoricActivitysByCurActInstId(commandContext, currActInst.getId());
            for (HistoricActivityInstanceEntity hiActInst : hiActInstList) {
            	// Comments of a YunzhijiaTask node are looked up under its parent task id; every
            	// other node type uses its own task id.
            	if(hiActInst.getActivityType().equals("YunzhijiaTask")) {
            		comments.addAll(commentMgr.findCommentsByTaskId(hiActInst.getParentTaskId()));
            	} else {
            		comments.addAll(commentMgr.findCommentsByTaskId(hiActInst.getTaskId()));
            	}
            }
        }
        // The comparator treats two comments with equal ids as the same element, so only the first
        // one added is kept. For example, ids 5, 3, 5 become the set [3, 5].
        Set<CommentEntity> set = new TreeSet<>((entity1, entity2) -> entity1.getId().compareTo(entity2.getId()));
        set.addAll(comments);
        List<CommentEntity> newCs = new ArrayList<>(set);
        // Each CommentEntity is cast to the Comment interface so the list matches the command's
        // declared result type.
        return newCs.stream().map(c -> (Comment)c).collect(Collectors.toList());
    }

    /**
     * 使用递归的方式向上查找当前节点的前序手工处理节点<br>
     * 
     * @param commandContext
     * @param currentActInstId 历史节点实体ID
     * @return 如果获取到的节点为空，则返回一个空的List对象
     */
    public static List<HistoricActivityInstanceEntity> getHistoricActivitysByCurActInstId(
        CommandContext commandContext, Long currentActInstId) {
        // Results from recursive calls are appended to this list, so one call can return nodes
        // gathered from several levels up.
        List<HistoricActivityInstanceEntity> hiActInstList = new ArrayList<HistoricActivityInstanceEntity>();
        HistoricActivityInstanceEntityManager hisActivityManager =
            commandContext.getHistoricActivityInstanceEntityManager();
        // 当前的节点实例
        HistoricActivityInstanceEntity curHisActInst = hisActivityManager.findById(currentActInstId);
        // 得到指向当前节点的所有序列流
        List<HistoricActivityInstanceEntity> seqNodes =
            hisActivityManager.findByTargetId(curHisActInst.getProcessInstanceId(), curHisActInst.getId());
        // findByTargetId returns the records pointing at a given id. Called on the current node,
        // it yields the incoming sequence-flow instances; called again on each flow below, it
        // yields the node that flow came from.
        if (seqNodes != null && !seqNodes.isEmpty()) {
            for (HistoricActivityInstanceEntity seqInst : seqNodes) {
                List<HistoricActivityInstanceEntity> preNodes =
                    hisActivityManager.findByTargetId(curHisActInst.getProcessInstanceId(), seqInst.getId());
                // Only the first source node of each flow is examined; any further entries are
                // ignored.
                if (preNodes.size() > 0) {
                    HistoricActivityInstanceEntity nodeInst = preNodes.get(0);
                    // UserTask and YunzhijiaTask nodes are kept as they are. An AuditTask is kept
                    // unless it ran automatically or was skipped, and an AutoTask is never kept.
                    // In the non-kept cases the search continues upward from that node. For
                    // example, with the chain U (UserTask) to A (AutoTask) to the current node,
                    // the result is [U].
                    switch (nodeInst.getActivityType()) {
                        case "UserTask":
                            hiActInstList.add(nodeInst);
                            break;
                        case "AuditTask":
                            // 自动审批或跳过的节点，递归向上查找，直到找到一个手工节点
                            if (nodeInst.getExecutionType().equals("byAuto")) {
                                hiActInstList
                                    .addAll(getHistoricActivitysByCurActInstId(commandContext, nodeInst.getId()));
                            } else if (nodeInst.getExecutionType().equals("skip")) {
                                hiActInstList
                                    .addAll(getHistoricActivitysByCurActInstId(commandContext, nodeInst.getId()));
                            } else {
                                hiActInstList.add(nodeInst);
                            }
                            break;
                        case "YunzhijiaTask":
                        	hiActInstList.add(nodeInst);
                            break;
                        case "AutoTask":
                            hiActInstList.addAll(getHistoricActivitysByCurActInstId(commandContext, nodeInst.getId()));
                            break;
                        // Any other node type, such as a start node, returns immediately with what
                        // has been gathered so far. Flows not yet visited in the loop are then not
                        // examined.
                        default:
                            return hiActInstList;
                    }
                }
            }
        }
        return hiActInstList;
    }

}
