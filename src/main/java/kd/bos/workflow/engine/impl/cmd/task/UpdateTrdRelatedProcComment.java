/*
 * Applies an update to the process comment linked to an RPA run. execute rejects an empty
 * relationValue, a null comment, or a relation value with no RPA relation records, each with a
 * localized KDBizException. It then loads the comment entity referenced by the first relation
 * record and copies over only the non-empty fields of the given comment. It stamps a time, saves
 * the entity and records an operation log for it.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.TrdProcRelationEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityManager;
import kd.bos.workflow.engine.impl.util.RPAUtil;
import kd.bos.workflow.engine.task.Comment;

/**
 * <p>
 * 更新第三方关联的流程意见
 * </p>
 *
 */
public class UpdateTrdRelatedProcComment implements Command<Void> {

    /**
     * Lookup key matched against relation records of type TrdProcRelationEntityConstants.TYPE_RPA.
     */
    private String relationValue;
    private Comment comment;

    private Log log = LogFactory.getLog(getClass());

    /**
     * @param relationValue rpa启动流程的上下文
     * @param comment       流程意见
     */
    public UpdateTrdRelatedProcComment(String relationValue, Comment comment) {
        this.relationValue = relationValue;
        this.comment = comment;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(relationValue)) {
            throw new KDBizException(
                    // 参数relationValue不能为空。
                    ResManager.loadKDString("参数“relationValue”不能为空。", "UpdateTrdRelatedProcComment_1", "bos-wf-engine"));
        }

        if (comment == null) {
            throw new KDBizException(
                    // 参数comment不能为空。
                    ResManager.loadKDString("参数“comment”不能为空。", "UpdateTrdRelatedProcComment_2", "bos-wf-engine"));
        }

        List<TrdProcRelationEntity> relations = commandContext.getTrdProcRelationEntityManager()
                .findTrdProcRelationByRelationValAndType(relationValue, TrdProcRelationEntityConstants.TYPE_RPA);
        // A null and an empty result are both reported, with relationValue formatted into the
        // message.
        if (relations == null || relations.isEmpty()) {
            throw new KDBizException(String.format(
                    // 未查询到“relationValue”：“%1$s”对应的流程信息。
                    ResManager.loadKDString("未查询到“relationValue”：“%1$s”对应的流程信息。", "UpdateTrdRelatedProcComment_3",
                            "bos-wf-engine"),
                    relationValue));
        }

        log.debug(String.format("UpdateRPACommentCmd--relationValue: %s, message: %s", relationValue,
                comment.getMessage()));

        // Only the first relation is used; any further matches are ignored.
        TrdProcRelationEntity relation = relations.get(0);
        CommentEntityManager commentManager = commandContext.getCommentEntityManager();
        CommentEntity commentEntity = commentManager.findById(relation.getCommentId());

        // Each field below overwrites the stored value only when supplied, so an empty input keeps
        // what the entity already holds.
        if (WfUtils.isNotEmpty(comment.getTaskAssignee())) {
            commentEntity.setAssignee(comment.getTaskAssignee());
        }
        if (WfUtils.isNotEmpty(comment.getCommentResult())) {
            commentEntity.setResultName(comment.getCommentResult());
        }
        if (WfUtils.isNotEmpty(comment.getCommentMessage())) {
            commentEntity.setMessage(comment.getCommentMessage());
        }
        // The time is always written, falling back to WfUtils.now() when the comment carries none.
        if (comment.getTime() != null) {
            commentEntity.setTime(comment.getTime());
        } else {
            commentEntity.setTime(WfUtils.now());
        }
        if (WfUtils.isNotEmpty(comment.getType())) {
            commentEntity.setType(comment.getType());
        }
        if (WfUtils.isNotEmpty(comment.getTerminalWay())) {
            commentEntity.setTerminalWay(comment.getTerminalWay());
        }

        commentManager.update(commentEntity);

        // Runs after update, so the operation log is given the entity with the new values.
        RPAUtil.recordOperationLog(commandContext, commentEntity);

        return null;
    }

}
