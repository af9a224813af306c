/*
 * Keeps cached historic activity instances whose task id equals the parameter passed directly.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstanceByTaskIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstanceByTaskIdMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity historicActivityInstanceEntity, Object parameter) {
      // equals runs on the entity's task id. If that id is a Long, an Integer parameter with the
      // same number never matches.
      return historicActivityInstanceEntity.getTaskId() != null && historicActivityInstanceEntity.getTaskId().equals(parameter);
   }
}
