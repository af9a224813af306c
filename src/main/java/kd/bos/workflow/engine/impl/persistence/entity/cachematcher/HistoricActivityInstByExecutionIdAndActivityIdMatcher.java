/*
 * Matches cached historic activity instances on an execution id and an activity id, both read from
 * a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstByExecutionIdAndActivityIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstByExecutionIdAndActivityIdMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity historicActivityInstanceEntity, Object parameter) {
      // A param that is not a Map rejects every entity.
      if (parameter instanceof Map) {
         Map<String, Object> paramMap = (Map)parameter;
         Object executionId = paramMap.get("executionId");
         // When no executionId is given, the process instance id is compared against the entity's
         // execution id. For example, a map holding processInstanceId 7 and activityId "a" keeps
         // an entity whose execution id equals 7 and whose activity id is "a".
         if (executionId == null) {
            executionId = paramMap.get("processInstanceId");
         }

         Object activityId = paramMap.get("activityId");
         // equals is called on the map values, so the value's type must match the entity field's
         // type for two equal numbers to match.
         return executionId != null && executionId.equals(historicActivityInstanceEntity.getExecutionId()) && activityId != null && activityId.equals(historicActivityInstanceEntity.getActivityId());
      } else {
         return false;
      }
   }
}
