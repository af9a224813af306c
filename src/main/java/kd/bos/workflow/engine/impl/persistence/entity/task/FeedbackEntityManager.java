/*
 * Feedback entity manager contract: the generic entity operations plus a lookup of feedback
 * records by process instance id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

/**
 * 反馈信息EntityManager
 */
public interface FeedbackEntityManager extends EntityManager<FeedbackEntity> {


    List<FeedbackEntity> findFeedbacksByProcessInstanceId(String processInstanceId);
}
