/*
 * Feedback history manager; adds nothing beyond the generic EntityManager operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface HistoricFeedbackEntityManager extends EntityManager<HistoricFeedbackEntity> {

}
