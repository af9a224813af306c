/*
 * Persistence contract for third-party comments: insert, the next step number for a process
 * instance, approval records filtered by authorization, and deletion keyed by task id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ThirdCommentEntityManager extends EntityManager<ThirdCommentEntity> {

	@Override
	void insert(ThirdCommentEntity trdCommentEntity);

	int calculateStep(Long processInstanceId);

	List<CommentEntity> findApprovalRecordByAuth(QFilter[] qfs, String orderBy);

	@Override
	void delete(Long taskId);
}
