/*
 * Keeps cached executions that are not active and whose activity id equals the activityId entry in
 * a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class InactiveExecutionsInActivityMatcher extends CachedEntityMatcherAdapter<ExecutionEntity> {
   public InactiveExecutionsInActivityMatcher() {
   }

   public boolean isRetained(ExecutionEntity entity, Object parameter) {
      Map<String, Object> paramMap = (Map)parameter;
      // The map value is cast to String, so a non-String value throws ClassCastException.
      String activityId = (String)paramMap.get("activityId");
      // Active executions are always dropped, whatever their activity id.
      return !entity.isActive() && entity.getActivityId() != null && entity.getActivityId().equals(activityId);
   }
}
