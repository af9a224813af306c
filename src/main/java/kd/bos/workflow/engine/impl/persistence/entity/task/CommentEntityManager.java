/*
 * Defines the persistence operations on approval comments: reading them by task, task list,
 * process instance or instance plus activity, numbering the next step within an instance,
 * returning approval records after a bill-specific filter plugin, deleting them, and copying
 * changed history-task attributes onto a task's comments.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * 审批意见（历史意见 wf_hicomment）的管理类
 */
public interface CommentEntityManager extends EntityManager<CommentEntity> {

	/**
	 * 流程实例中下一条意见的步骤号
	 */
	int calculateStep(Long processInstanceId);

	List<CommentEntity> findCommentsByTaskId(Long taskId);

	List<CommentEntity> findByTaskIds(List<Long> taskIds);

	List<CommentEntity> findCommentsByProcessInstanceId(Long processInstanceId);

	List<CommentEntity> findCommentsByProcessInstanceIdAndActivityId(Long processInstanceId, String activityId);

	/**
	 * 审批记录：按条件查询意见，再交给单据配置的审批记录过滤插件
	 */
	List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy);

	/**
	 * @param withRichText 是否同时取富文本意见
	 */
	List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy, boolean withRichText);

	/**
	 * Removes the comments of one task only; the instance-wide variant below removes every comment
	 * of an instance.
	 */
	void deleteCommentsByTaskId(Long taskId);

	void deleteCommentsByProcessInstanceId(Long processInstanceId);

	/**
	 * 历史任务属性变化后，同步该任务的意见
	 */
	void updateCommentByHisTask(Map<String, AttributeModifyRecord> records, Long taskId);
}
