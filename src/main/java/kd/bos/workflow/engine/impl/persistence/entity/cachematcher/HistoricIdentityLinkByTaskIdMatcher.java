/*
 * Keeps cached historic identity links whose task id equals the parameter passed directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

public class HistoricIdentityLinkByTaskIdMatcher extends CachedEntityMatcherAdapter<HistoricIdentityLinkEntity> {
   public HistoricIdentityLinkByTaskIdMatcher() {
   }

   public boolean isRetained(HistoricIdentityLinkEntity historicIdentityLinkEntity, Object parameter) {
      // The entity's task id must be non-null, and its equals decides the match, so the
      // parameter's type must agree with it.
      return historicIdentityLinkEntity.getTaskId() != null && historicIdentityLinkEntity.getTaskId().equals(parameter);
   }
}
