/*
 * Builds approval-record entries for two special node types, call activities and RPA tasks, as
 * enum constants that each implement UnusualApprovalRecordInterface. Each constant turns a
 * historic activity instance into the record of a node still in progress, and a comment entity
 * into a history record; the Row-based history overloads return null. Times are shown in the
 * user's zone as text, as epoch milliseconds and in MM/dd HH:mm form. Each record gets a group key
 * that binds related entries. getTypes lists the type strings of all constants in declaration
 * order.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.ThirdCommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.component.ApprovalRecordItem;
import kd.bos.workflow.engine.impl.util.ParticipantHelper;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskDelegateUtil;

/**
 * 一些特殊节点的审批条目填充，每种节点构造两种记录：
 * 【当前活动节点记录】
 * 【历史活动节点记录】
 */
public enum UnusualApprovalRecord implements UnusualApprovalRecordInterface {

    /**
     * 特殊节点 调用子流程
     * Type：CallActivity
     */
    CallActivity("CallActivity") {

        @Override
        public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
            // The command context is taken from Context up front and is used only to look up the
            // sub-process execution.
            CommandContext commandContext = Context.getCommandContext();
            ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
            approvalRecordItem.setActivityId(historicActivityInstanceEntity.getActivityId());
            approvalRecordItem.setProcDefId(String.valueOf(historicActivityInstanceEntity.getProcessDefinitionId()));
            Date time = historicActivityInstanceEntity.getCreateDate();
            if (time != null) {
                // The create date is shown three ways: user-zone text, the user-zone date's epoch
                // milliseconds, and MM/dd HH:mm text. A null date leaves all three unset.
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                approvalRecordItem.setFormatTime(userZoneDate.getTime());
                approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
            }
            // This result is a default. The sub-process branch below replaces it, except when the
            // sub-process is still running and not suspended; then it stays and the decision type
            // becomes wait.
            approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName1());
            Long subProcessInstanceId = historicActivityInstanceEntity.getCalledProcessInstanceId();
            // Without a called process instance id no record is returned, even though the fields
            // above were already set.
            if (WfUtils.isNotEmpty(subProcessInstanceId)) {
                BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(subProcessInstanceId);
                approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
                approvalRecordItem.setCallActivity(true);
                String activityId = historicActivityInstanceEntity.getActivityId();
                // The add-sign message comes from the CallActivity element of the calling process,
                // found by that process's instance id and this activity id, not from the
                // sub-process.
                approvalRecordItem.setAddSignMsg(this.getAddSignMsg(historicActivityInstanceEntity.getProcessInstanceId(), activityId));
                approvalRecordItem.setHandleState("willApproval");
                approvalRecordItem.setNodeType(activityId);
                approvalRecordItem.setProcInstId(String.valueOf(subProcessInstanceId));
                approvalRecordItem.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue() + " ");
                // The sub-process execution decides the result. A found execution with suspension
                // state "2" gives the suspended label, any other found execution keeps the default
                // with decision type wait, and no execution gives the approved label.
                ExecutionEntity executionEntity = commandContext.getExecutionEntityManager().findById(subProcessInstanceId);
                if (executionEntity != null) {
                    if ("2".equals(executionEntity.getSuspensionState())) {
                        approvalRecordItem.setResult(UnusualApprovalRecord.getState("suspended"));
                    } else {
                        approvalRecordItem.setDecisionType("wait");
                    }
                } else {
                    approvalRecordItem.setResult(UnusualApprovalRecord.getState("approved"));
                }
                // The group key is the sub-process instance id, the same key the comment-based
                // history record below uses for that sub-process.
                approvalRecordItem.setGroup(String.valueOf(subProcessInstanceId));
                return approvalRecordItem;
            }
            return null;
        }

        @Override
        @Deprecated
        public ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            // The deprecated Row-based overload builds nothing.
            return null;
        }

        @Override
        public ApprovalRecordItem createHistoryApprovalRecord(CommentEntity comment, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            Optional<CommentEntity> commentGetter = Optional.of(comment);
            // Optional.of throws NullPointerException on a null comment. A null sub-process
            // instance id falls back to 0L and becomes "0", which, like an empty id, returns null
            // with no record.
            String subProcessInstanceId = commentGetter.map(CommentEntity::getSubProcessInstanceId).orElseGet(() -> 0L).toString();
            if (!WfUtils.isNotEmpty(subProcessInstanceId) || "0".equals(subProcessInstanceId)) {
                return null;
            }
            ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(Long.valueOf(subProcessInstanceId));
            approvalRecordItem.setMessage(bpmnModel.getMainProcess().getName());
            approvalRecordItem.setCallActivity(true);
            approvalRecordItem.setProcInstId(subProcessInstanceId);
            approvalRecordItem.setActivityName(comment.getActivityName());

            approvalRecordItem.setGroup(subProcessInstanceId);
            String activityId = comment.getActivityId();
            // A missing process instance id is passed to getAddSignMsg as 0L.
            String addSignMsg = this.getAddSignMsg(commentGetter.map(Comment::getProcessInstanceId).orElseGet(() -> 0L), activityId);
            approvalRecordItem.setAddSignMsg(addSignMsg);
            approvalRecordItem.setNodeType(activityId);
            approvalRecordItem.setActivityId(activityId);
            approvalRecordItem.setUserNameFormat(commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString());
            Date time = comment.getTime();
            // A comment with a time gets the getSSCStateName2 result and decision type approve.
            // Without a time it gets the default state name and no decision type.
            if (time != null) {
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                approvalRecordItem.setFormatTime(userZoneDate.getTime());
                approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
                approvalRecordItem.setResult(WFMultiLangConstants.getSSCStateName2());
                approvalRecordItem.setDecisionType("approve");
            } else {
                approvalRecordItem.setResult(WFMultiLangConstants.getDefaultStateName());
            }
            return approvalRecordItem;
        }


        //获取子流程加签消息
        private String getAddSignMsg(Long processInstanceId, String activityId) {
            // The flow element is cast to CallActivity, so activityId must name a call activity in
            // that model. An absent or empty add-sign map yields "". Otherwise it returns the
            // entry for the request language's string form, which is null when that language has
            // no entry.
            BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModelByProcInstId(processInstanceId);
            CallActivity callActivity = (CallActivity) bpmnModel.getFlowElement(activityId);
            return (callActivity.getAddSignMsg() == null || callActivity.getAddSignMsg().isEmpty()) ? "" : callActivity.getAddSignMsg().get(RequestContext.get().getLang().toString());
        }
    },

    /**
     * 特殊节点 RPA任务
     * Type：RPATask
     */
    RPATask("RPATask") {

        @Override
        public ApprovalRecordItem createCurrentApprovalRecord(HistoricActivityInstanceEntity historicActivityInstanceEntity) {
            ApprovalRecordItem item = new ApprovalRecordItem();
            // The group key is the historic activity instance id, so each activity instance forms
            // its own group. The record carries no result or user, only the RPA start message and
            // avatar.
            item.setGroup(String.valueOf(historicActivityInstanceEntity.getId()));
            item.setActivityId(historicActivityInstanceEntity.getActivityId());
            item.setActivityName(historicActivityInstanceEntity.getActivityName().getLocaleValue());
            item.setProcDefId(String.valueOf(historicActivityInstanceEntity.getProcessDefinitionId()));
            item.setTime(WfUtils.parseToUserZoneDateString(historicActivityInstanceEntity.getCreateDate()));
            item.setMessage(RPAUtil.getSendStartRPAProcMsgText().getLocaleValue());
            item.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
            return item;
        }

        @Override
        @Deprecated
        public ApprovalRecordItem createHistoryApprovalRecord(Row row, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            return null;
        }

        @Override
        public ApprovalRecordItem createHistoryApprovalRecord(CommentEntity comment, Map<String, HistoricIdentityLinkEntity> delegateParticipantMap) {
            Optional<CommentEntity> commentGetter = Optional.of(comment);
            ApprovalRecordItem approvalRecordItem = new ApprovalRecordItem();
            // Null ids fall back to 0L, giving "0" as the comment or task id text.
            approvalRecordItem.setCommentId(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));
            approvalRecordItem.setBizIdentifyKey(comment.getBizIdentifyKey());
            approvalRecordItem.setTaskId(commentGetter.map(Comment::getTaskId).orElseGet(() -> 0L).toString());
            approvalRecordItem.setHandleState(comment.getHandleState());
            String richTextMessage = comment.getRichTextMessage();
            // A non-empty rich-text message takes precedence over the plain message.
            if (WfUtils.isNotEmpty(richTextMessage)) {
                //优先使用富文本消息
                approvalRecordItem.setMessage(richTextMessage);
            } else {
                approvalRecordItem.setMessage(comment.getMessage());
            }
            approvalRecordItem.setBusinessKey(comment.getBusinessKey());
            approvalRecordItem.setEntityNumber(comment.getEntityNumber());
            // The result is the raw result number with a leading space: "submit" becomes "
            // submit". The activity and sub-activity names below likewise get a trailing space.
            approvalRecordItem.setResult(" " + comment.getResultNumber());

            approvalRecordItem.setDecisionType(comment.getDecisionType());

            Date time = comment.getTime();
            if (time != null) {
                approvalRecordItem.setTime(WfUtils.parseToUserZoneDateString(time));
                Date userZoneDate = WfUtils.getUserZoneDate(time);
                approvalRecordItem.setFormatTime(userZoneDate.getTime());
                approvalRecordItem.setFormatStrTime(new SimpleDateFormat(MMDDHHMM).format(userZoneDate));
            }
            approvalRecordItem.setActivityId(comment.getActivityId());
            approvalRecordItem.setActivityName(comment.getActivityName() + " ");


            approvalRecordItem.setSubactivityname(comment.getSubactivityname() + " ");

            Long ownerId = commentGetter.map(CommentEntity::getOwnerId).orElseGet(() -> 0L);
            // The owner id is set only when positive; a null owner becomes 0L and is left unset.
            if (WfUtils.isNotEmpty(ownerId) && ownerId > 0) {
                approvalRecordItem.setOwnerId(ownerId);
            }
            Long userId = commentGetter.map(Comment::getUserId).orElseGet(() -> 0L);
            // A positive user id also fills userStr with the decimal text of the id.
            if (WfUtils.isNotEmpty(userId) && userId > 0) {
                approvalRecordItem.setUserStr(userId + "");
                approvalRecordItem.setUserId(userId);
            } else {
                approvalRecordItem.setUserId(-1L);
            }
            //最终以评论中的用户ID为准
            approvalRecordItem.setUserId(userId);

            String userNameFormatter = commentGetter.map(CommentEntity::getUserNameFormatter).orElseGet(LocaleString::new).toString();
            approvalRecordItem.setUserNameFormat(userNameFormatter);

            String userName = ParticipantHelper.getUserName(comment.getAssignee(), userNameFormatter);

            // 委派人处理
            ILocaleString assignorNameFormat = ParticipantHelper.getUserNameFormatByHiIdent(Context.getCommandContext(),
                    ownerId, comment.getTaskId());
            // The assignor's display name uses the name format found from historic identity links
            // for the owner and this task. When both the owner id and that name are non-empty, the
            // record is marked delegated and the assignee becomes the text TaskDelegateUtil builds
            // from assignor and user names in replace mode.
            String assignorName = ParticipantHelper.getUserName(comment.getAssignorName().toString(),
                    assignorNameFormat.toString());
            if (!WfUtils.isEmpty(ownerId) && !WfUtils.isEmpty(assignorName)) {
                approvalRecordItem.setDelegate(true);
                userName = TaskDelegateUtil.getDelegateAssigneeName(assignorName, userName,
                        "replace");
            }
            approvalRecordItem.setAssignee(userName);
            // Comments whose result number is submit or save are grouped under the submit decision
            // type.
            if ("submit".equals(comment.getResultNumber()) || "save".equals(comment.getResultNumber())) {
                approvalRecordItem.setGroupDecisionType("submit");
            }

            String parentTaskId = comment.getGroupId();// 父任务id 用作分组

            // When the parent id is empty or "0", the comment's own id becomes the group, so that
            // comment forms a group by itself.
            if (WfUtils.isEmpty(parentTaskId) || "0".equals(parentTaskId)) {
                approvalRecordItem.setGroup(String.valueOf(commentGetter.map(Comment::getId).orElseGet(() -> 0L)));
            } else {
                approvalRecordItem.setGroup(parentTaskId);
            }
            // The view-log link is built from the comment's group id, not from the group key
            // chosen above.
            approvalRecordItem.setLinks(RPAUtil.createViewLogLink(parentTaskId));
            approvalRecordItem.setAvatar(RPAUtil.getRPAApprovalRecordAvatar());
            String actType = "";
            // Third-party comments report their activity id as node type; other comments report
            // their category.
            if (comment instanceof ThirdCommentEntity) {
                actType = comment.getActivityId();
            } else {
                actType = comment.getCategory();
            }
            approvalRecordItem.setNodeType(actType);

            approvalRecordItem.setTerminalWay(comment.getTerminalWay());
            return approvalRecordItem;
        }
    };

    /**
     * Pattern for the short time text. A new SimpleDateFormat is created on each use, so no
     * formatter instance, which is not thread-safe, is shared.
     */
    private static final String MMDDHHMM = "MM/dd HH:mm";

    /**
     * Node type string passed to the constructor; each constant passes its own name.
     */
    public String type;

    public String getType() {
        return type;
    }

    /**
     * Returns each constant's type in declaration order, here ["CallActivity", "RPATask"].
     */
    public static List<String> getTypes() {
        UnusualApprovalRecord[] values = UnusualApprovalRecord.values();
        List<String> types = new ArrayList<>(values.length);
        for (UnusualApprovalRecord value : values) {
            types.add(value.getType());
        }
        return types;
    }

    UnusualApprovalRecord(String type) {
        this.type = type;
    }

    /**
     * Maps a state code to its localized label through ResManager. The first five codes are
     * matched ignoring case, suspended and manualSuspended only exactly. An unknown code such as
     * "running" is returned unchanged.
     */
    private static String getState(String state) {
        if ("dismissed".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("被驳回", "ApprovalRecordCmd_6", "bos-wf-engine", new Object[0]);
        } else if ("willApproval".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待审核", "ApprovalRecordCmd_7", "bos-wf-engine", new Object[0]);
        } else if ("willHandled".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("待处理", "ApprovalRecordCmd_8", "bos-wf-engine", new Object[0]);
        } else if ("freeze".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已冻结", "ApprovalRecordCmd_9", "bos-wf-engine", new Object[0]);
        } else if ("approved".equalsIgnoreCase(state)) {
            return ResManager.loadKDString("已审核", "ApprovalRecordCmd_10", "bos-wf-engine", new Object[0]);
        } else if ("suspended".equals(state)) {
            return ResManager.loadKDString("已挂起", "ApprovalRecordCmd_11", "bos-wf-engine", new Object[0]);
        } else if ("manualSuspended".equals(state)) {
            return ResManager.loadKDString("已手动挂起", "ApprovalRecordCmd_12", "bos-wf-engine", new Object[0]);
        }
        return state;
    }
}
