/*
 * Keeps cached historic activity instances that belong to a given process instance and sit on a
 * given activity, both taken from a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstancesByActivityIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstancesByActivityIdMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity entity, Object parameter) {
      // The parameter must be a Map, otherwise the cast throws ClassCastException.
      Map<String, Object> paramMap = (Map)parameter;
      Object processInstanceId = paramMap.get("processInstanceId");
      Object activityId = paramMap.get("activityId");
      // A key missing from the map yields null, and because the entity fields are checked non-null
      // first, that entity never matches.
      return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId) && entity.getActivityId() != null && entity.getActivityId().equals(activityId);
   }
}
