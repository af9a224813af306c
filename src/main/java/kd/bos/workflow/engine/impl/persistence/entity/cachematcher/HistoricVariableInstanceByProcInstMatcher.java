/*
 * Keeps cached historic variable instances whose process instance id equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricVariableInstanceEntity;

public class HistoricVariableInstanceByProcInstMatcher extends CachedEntityMatcherAdapter<HistoricVariableInstanceEntity> {
   public HistoricVariableInstanceByProcInstMatcher() {
   }

   public boolean isRetained(HistoricVariableInstanceEntity historicVariableInstanceEntity, Object parameter) {
      // An entity with no process instance id never matches, even when the parameter is null.
      return historicVariableInstanceEntity.getProcessInstanceId() != null && historicVariableInstanceEntity.getProcessInstanceId().equals(parameter);
   }
}
