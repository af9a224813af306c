/*
 * Keeps cached historic dynamic resources whose process instance id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricDynamicResourceEntity;

public class HistoricDynResourceByProcessInstanceIdEntityMatcher extends CachedEntityMatcherAdapter<HistoricDynamicResourceEntity> {
   public HistoricDynResourceByProcessInstanceIdEntityMatcher() {
   }

   public boolean isRetained(HistoricDynamicResourceEntity entity, Object parameter) {
      // A null parameter never matches, because equals is called on the non-null entity id.
      return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(parameter);
   }
}
