/*
 * Keeps cached runtime identity links whose task id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class IdentityLinkByTaskIdMatcher extends CachedEntityMatcherAdapter<IdentityLinkEntity> {
   public IdentityLinkByTaskIdMatcher() {
   }

   public boolean isRetained(IdentityLinkEntity entity, Object param) {
      // Entities without a task id are dropped.
      return entity.getTaskId() != null && entity.getTaskId().equals(param);
   }
}
