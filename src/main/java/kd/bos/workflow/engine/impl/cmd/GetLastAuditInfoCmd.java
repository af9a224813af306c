/*
 * Decides whether a participant's earlier decision at a node can be reused as an automatic audit,
 * and returns the outcome as an AuditInfo. execute looks up that participant's comments for the
 * given instance, activity and decision type. Separately, checkSensitiveFieldChange asks whether a
 * sensitive-field change was recorded since the node was last reached. The newest comment is
 * reused only when one exists and no such change was found.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.AuditInfo;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;

public class GetLastAuditInfoCmd implements Command<AuditInfo> {

    private Long processInstanceId;
    private String taskDefinitionKey;
    private String auditType;
    private Long participantId;

    public GetLastAuditInfoCmd(Long processInstanceId, String taskDefinitionKey, String auditType, Long participantId) {
        this.processInstanceId = processInstanceId;
        this.taskDefinitionKey = taskDefinitionKey;
        this.auditType = auditType;
        this.participantId = participantId;
    }

    @Override
    public AuditInfo execute(CommandContext commandContext) {
        AuditInfo auditInfo = null;
        ILocaleString auditMsg = null;
        boolean isAutoAudit = false;
        String auditNumber = null;
        // All four filters must match. time DESC puts the newest comment at index 0, and only
        // message and resultNumber are loaded because those are the fields read below.
        QFilter[] qFilters = new QFilter[]{new QFilter("processInstanceId", "=", processInstanceId),
                new QFilter("activityId", "=", taskDefinitionKey), new QFilter("decisionType", "=", auditType),
                new QFilter("userId", "=", participantId)};
        List<CommentEntity> comments = commandContext.getCommentEntityManager().findByQueryFilters(qFilters, "message,resultNumber", "time DESC ");
        Boolean isSensitivefieldChange = checkSensitiveFieldChange(commandContext);
        if (WfUtils.isNotEmptyForCollection(comments) && !isSensitivefieldChange) {
            isAutoAudit = true;
            CommentEntity comment = comments.get(0);
            auditMsg = comment.getCommentMessage();
            auditNumber = comment.getResultNumber();
        }
        // The first constructor argument is always true; with no reusable comment the result still
        // carries autoAudit false and a null message and number.
        auditInfo = new AuditInfo(true, auditMsg);
        auditInfo.setAutoAudit(isAutoAudit);
        auditInfo.setAuditNumber(auditNumber);
        return auditInfo;
    }

    /**
     * 校验是否存在敏感字段修改
     */
    private Boolean checkSensitiveFieldChange(CommandContext commandContext) {
        Boolean isSensitivefieldChange = Boolean.FALSE;
        // Scans every comment of the instance, newest step first. Example: newest-first records
        // [other node, no change], [other node, change], [this node] give true; [this node, no
        // change], [older node, change] give false because the scan stops before the older change.
        List<CommentEntity> commentEntities = commandContext.getCommentEntityManager().findByQueryFilters(new QFilter[] { new QFilter("processInstanceId", "=", processInstanceId) }, "activityId, sensitivefieldchange", "step DESC ");
        if (CollectionUtil.isNotEmpty(commentEntities)) {
            for (CommentEntity commentEntity : commentEntities) {
                ILocaleString sensitivefieldchange = commentEntity.getSensitivefieldchange();
                // The flag is overwritten on each record, but the loop only continues past a
                // record whose flag is false, so a full pass with no break ends false. A record of
                // the current node that itself carries a change gives true.
                isSensitivefieldChange = WfUtils.isNotEmpty(sensitivefieldchange);
                // 遇到当前节点的记录或存在敏感字段修改的记录即停止
                if (this.taskDefinitionKey.equals(commentEntity.getActivityId()) || isSensitivefieldChange) {
                    break;
                }
            }
        }
        return isSensitivefieldChange;
    }
}
