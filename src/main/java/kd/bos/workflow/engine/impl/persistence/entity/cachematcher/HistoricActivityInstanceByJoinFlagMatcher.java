/*
 * Keeps cached historic activity instances whose join flag equals the parameter.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstanceByJoinFlagMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstanceByJoinFlagMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity entity, Object param) {
      // A null param or a non-String param fails the equals check. The entity's join flag must
      // also pass WfUtils.isNotEmpty before it is compared.
      return WfUtils.isNotEmpty(entity.getJoinFlag()) && entity.getJoinFlag().equals(param);
   }
}
