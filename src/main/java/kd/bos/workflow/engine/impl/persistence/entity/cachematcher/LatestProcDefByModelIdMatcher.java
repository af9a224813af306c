/*
 * Keeps cached process definitions whose model id equals the modelId entry of a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class LatestProcDefByModelIdMatcher extends CachedEntityMatcherAdapter<ProcessDefinitionEntity> {
   public LatestProcDefByModelIdMatcher() {
   }

   public boolean isRetained(ProcessDefinitionEntity entity, Object param) {
      // A non-Map parameter rejects every entity.
      if (param instanceof Map) {
         Map<String, Object> paramMap = (Map)param;
         Object modelId = paramMap.get("modelId");
         // A null or missing modelId keeps nothing. Because equals runs on the map value, a Long
         // key never equals an Integer field.
         return modelId != null && modelId.equals(entity.getModelId());
      } else {
         return false;
      }
   }
}
