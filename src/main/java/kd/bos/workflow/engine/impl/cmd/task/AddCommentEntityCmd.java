/*
 * Completes a caller-built Comment with data from its task and saves it. The task is looked up
 * first among active tasks and then in history. Blank group id, type and assignee are given
 * defaults, and the step is computed for the process instance. The comment is then inserted and an
 * operation log is recorded. Historic attachments are added only when a non-empty attachment map
 * was given.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntityImpl;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;
import kd.bos.workflow.engine.task.Attachment;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;

public class AddCommentEntityCmd implements Command<Attachment>{

    private Comment comment;
    /**
     * Optional attachment values; stays null with the one-argument constructor, and a null or
     * empty map skips attachment saving.
     */
    private Map<String,Object>attch;

    public AddCommentEntityCmd(Comment comment){
        this.comment = comment;
    }

    public AddCommentEntityCmd(Comment comment, Map<String,Object>attch){
        this.comment = comment;
        this.attch = attch;
    }

    @Override
    public Attachment execute(CommandContext commandContext) {
        Long taskId = comment.getTaskId();

        // The task id must exist as an active or a historic task; if neither manager finds it,
        // task stays null and the next getter throws NullPointerException.
        TaskInfo task = commandContext.getTaskEntityManager().findById(taskId);
        if(null == task){
            task = commandContext.getHistoricTaskInstanceEntityManager().findById(taskId);
        }

        // The comment must really be a CommentEntity, or this cast throws ClassCastException; the
        // setters below change the caller's own object.
        CommentEntity commentEntity = (CommentEntity)this.comment;
        commentEntity.setProcessInstanceId(task.getProcessInstanceId());
        commentEntity.setActivityId(task.getTaskDefinitionKey());
        // Only a blank group id is filled: a subtask whose parent is 100 gets "100", and a task
        // 200 with no parent gets "200", so sibling subtasks share one group.
        if(WfUtils.isEmpty(commentEntity.getGroupId())){
            if(WfUtils.isNotEmpty(task.getParentTaskId())){
                commentEntity.setGroupId(String.valueOf(task.getParentTaskId()));
            }else {
                commentEntity.setGroupId(taskId.toString());
            }
        }
        commentEntity.setResultNumber(comment.getResultNumber());
        /**
         * 如果Type为空
         */
        if(WfUtils.isEmpty(commentEntity.getType())){
            commentEntity.setType(CommentEntityImpl.TYPE_SUGGESTION);
        }
        /**
         * 如果评论人为空
         */
        Long userId = commentEntity.getUserId();
        // The display name is looked up from the comment's own userId only when no assignee was
        // set.
        if(WfUtils.isEmpty(commentEntity.getAssignee())){
            ILocaleString userserName = WfUtils.findUserName(userId);
            commentEntity.setAssignee(userserName);
        }
        
        commentEntity.setResultName(comment.getCommentResult());
        commentEntity.setBusinessKey(task.getBusinessKey());

        commentEntity.setEntityNumber(task.getEntityNumber());
        commentEntity.setProcessType(task.getProcessType());
        // The step is computed by the comment manager from the process instance before this
        // comment is inserted.
        commentEntity.setStep(commandContext.getCommentEntityManager().calculateStep(task.getProcessInstanceId()));

        /**
         * 保存意见
         */
        commandContext.getCommentEntityManager().insert((CommentEntity)this.comment);

        // Logged after the insert, with the last two arguments passed as null.
        WfOperationLogUtil.recordOperationLogFromComment(commandContext, commentEntity, null, null);

        if(attch != null && !attch.isEmpty()){
            commandContext.getProcessEngineConfiguration().getTaskHelper().addHiAttachment(commentEntity, attch);
        }

        // Returns null even though the declared result type is Attachment.
        return null;
    }



}
