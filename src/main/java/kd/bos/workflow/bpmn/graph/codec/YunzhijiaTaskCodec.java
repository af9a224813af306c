/*
 * Reuses the audit task codec for Yunzhijia tasks, changing the node width and how the flowchart
 * labels the node. getNameInFlowchart checks the context's node-id sets in a fixed order. Current
 * or previous nodes get the parent label. Hung-up nodes get an error or hang-up suffix. Skipped
 * nodes show just their name. Any other node whose comment has no user id gets a pass or fail
 * suffix. rebuildNodeTitle builds the multi-approver title from the context's comment list and the
 * current running users, naming who has approved and who is still waiting.
 */
package kd.bos.workflow.bpmn.graph.codec;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.ParticipatantModel;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.identity.SimpleUserInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.ViewFlowchartUtil;
import kd.bos.workflow.engine.task.TaskDelegateUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 云之家活动
 *
 */
public class YunzhijiaTaskCodec extends AuditTaskCodec {

    @Override
    public String getType() {
        return "YunzhijiaTask";
    }

    @Override
    protected String getGroup(){
        return "DisposeControl";
    }

    @Override
    protected YunzhijiaTask create() {
        return new YunzhijiaTask();
    }

    @Override
    protected int getCommonNodeWidth() {
        return GraphCodecConstants.YUNZHIJIA_WIDTH;
    }

    @Override
    protected String getNameInFlowchart(BaseElement modelElement, GraphCodecContext ctx) {
        // The order of checks decides overlaps: a node that is both current and hung up gets the
        // parent label, not the hang-up suffix.
        if (ctx.getCurrentNodeIds().contains(modelElement.getId()) || ctx.getPreNodeIds().contains(modelElement.getId())) {
            return super.getNameInFlowchart(modelElement, ctx);
        } else if (ctx.getHangupNodeIds().contains(modelElement.getId())) {
            // For the business-flow model type, a hung-up node is labelled with the abnormal error
            // state instead of the hang-up state.
            if (GraphCodecConstants.BIZFLOW_MODEL.equalsIgnoreCase(ctx.getModelType())) {
                return String.format("%s %s", modelElement.getName(), WFMultiLangConstants.getAbnormalErrorStateName());
            }
            return String.format("%s %s", modelElement.getName(), WFMultiLangConstants.getAbnormalHangUpStateName());
        } else if (ctx.getSkipNodeIds().contains(modelElement.getId())) {
            return modelElement.getName();
        } else {
            CommentEntity comment = ctx.getCommentMap().get(modelElement.getId());
            // Only a comment with an empty user id gets the suffix: decision type "approve" gives
            // 通过, and any other type gives 未通过.
            if (comment != null && WfUtils.isEmpty(comment.getUserId())) {
                return String.format("%s %s", modelElement.getName(), "approve".equals(comment.getDecisionType())
                    ? ResManager.loadKDString("通过", "YunzhijiaTaskCodec_1", "bos-wf-engine", new Object[0])
                    : ResManager.loadKDString("未通过", "YunzhijiaTaskCodec_2", "bos-wf-engine", new Object[0]));
            }
            return super.getNameInFlowchart(modelElement, ctx);
        }
    }

    /**
     * 多人审批:xx 已经审批，等待审批：xxx
     *
     * @param modelElement
     * @param ctx
     * @return
     */
    @Override
    protected String rebuildNodeTitle(BaseElement modelElement, GraphCodecContext ctx) {
        // Collects approver names from this node's comments for the current task, then lists
        // running users not yet among them as waiting.
        String currentNodeId = modelElement.getId();
        List<SimpleUserInfo> currentRuninngTaskUsers = ctx.getCurrentNodeUsersMap().get(currentNodeId);
        // A node with no running users gets an empty list, so nobody is listed as waiting.
        if (currentRuninngTaskUsers == null) {
            currentRuninngTaskUsers = new ArrayList<>();
        }
        // If no task id is mapped, String.valueOf yields "null", and only a comment whose group id
        // is "null" (ignoring case) passes the filter below.
        Long currentTaskId = ctx.getCurrentNodeTaskMap().get(currentNodeId);
        // 审批人名称
        ILocaleString assigneeName = null;
        // 待审批的人
        List<String> handingUserNames = new ArrayList<>();
        // 已审批的人
        List<String> handedUserNames = new ArrayList<>();

        WorkflowService service = ServiceFactory.getService(WorkflowService.class);
        List<CommentEntity> commentList = ctx.getCommentList();
        boolean isDisplaySetting = WfConfigurationUtil.isDisplaySetting();
        for (CommentEntity comment : commentList) {
            // A comment counts only if its activity is this node and its group id equals the
            // current task id, ignoring case.
            if (currentNodeId == null || !currentNodeId.equals(comment.getActivityId())) {
                continue;
            } else if (!String.valueOf(currentTaskId).equalsIgnoreCase(comment.getGroupId())) {
                continue;
            }
            DynamicObject dataEntity = comment.getDynamicObject();
            String commentType = dataEntity.getString("type");
            // Only records of type "comment" count as approvals; other record types are skipped.
            if (!"comment".equals(commentType)) {
                continue;
            }
            assigneeName = comment.getUserNameFormatter();
            String displayInfo = null;
            // Only audit-type nodes read the participant's display info; for other types
            // displayInfo stays null.
            if (WfUtils.isAuditTypeNode(modelElement.getType())) {
                UserTask userTask = (UserTask)modelElement;
                ParticipatantModel p = userTask.getParticipant();
                displayInfo = p != null ? p.getDisplayInfo() : null;
            }
            // 节点设置中&&没有设置过显示设置规则==>只显示名字
            if (!isDisplaySetting && WfUtils.isEmpty(displayInfo)) {
                assigneeName = comment.getTaskAssignee();
            }
            Long delegateId = comment.getOwnerId();
            ILocaleString delegateName = comment.getAssignorName();
            // When the comment has both an owner id and an assignor name, TaskDelegateUtil builds
            // a combined delegate name in "replace" mode. Otherwise the assignee name is used as
            // is.
            if (null != assigneeName) {
                if (!WfUtils.isEmpty(delegateId) && WfUtils.isNotEmpty(delegateName)) {
                    handedUserNames.add(TaskDelegateUtil.getDelegateAssigneeName(delegateName.toString(), assigneeName.toString(), "replace"));
                } else {
                    handedUserNames.add(assigneeName.toString());
                }
            }
        }

        // Running users whose name already appears among the approvers are dropped, so nobody is
        // listed as both approved and waiting. Matching is by display name string.
        for (SimpleUserInfo user : currentRuninngTaskUsers) {
            if (handedUserNames.contains(user.getName())) {
                continue;
            }
            handingUserNames.add(user.getName());
        }
        StringBuilder nodeName = new StringBuilder();
        nodeName.append(modelElement.getName()).append(' ');
        String userNameForFinal = null;
        // For example, approvers [A] and waiting [B] give the node name, then A, " 已经审批", "，",
        // "等待审批：" and B.
        if (!handedUserNames.isEmpty()) {
            userNameForFinal = GraphCodecUtils.getUserNames(handedUserNames);
            nodeName.append(userNameForFinal);
            nodeName.append(ResManager.loadKDString(" 已经审批", "GraphCellCodec_1", "bos-wf-engine", new Object[0]));
        }
        if (!handingUserNames.isEmpty()) {
            String yzjUserNames = null;
            // When nobody has approved yet, the waiting names come from the Yunzhijia team members
            // in the task's variables. If that returns null, the running users are used instead.
            if (!handedUserNames.isEmpty()) {
                nodeName.append('，');
            } else {
                yzjUserNames = ViewFlowchartUtil.getYzjTeamMemberNamesFromVariable(ctx.getCurrentNodeTaskMap().get(currentNodeId),
                    service.getRuntimeService(), modelElement);
            }

            // A manually hung-up node shows the manual hang-up state in place of the "等待审批："
            // prefix.
            if (ctx.getManualHangUpNodeIds().get(currentNodeId) != null) {
                nodeName.append(WFMultiLangConstants.getManualHangUpStateName());
            } else {
                nodeName.append(ResManager.loadKDString("等待审批：", "GraphCellCodec_4", "bos-wf-engine", new Object[0]));
            }
            userNameForFinal = yzjUserNames != null ? yzjUserNames : GraphCodecUtils.getUserNames(handingUserNames);
            nodeName.append(userNameForFinal);
        }
        return nodeName.toString();
    }

}
