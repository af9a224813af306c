/*
 * Keeps cached process definitions whose deployment id equals the deploymentId entry of a
 * parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class LatestProcDefByDeploymentIdMatcher extends CachedEntityMatcherAdapter<ProcessDefinitionEntity> {
   public LatestProcDefByDeploymentIdMatcher() {
   }

   public boolean isRetained(ProcessDefinitionEntity entity, Object param) {
      // A non-Map parameter rejects every entity.
      if (param instanceof Map) {
         Map<String, Object> paramMap = (Map)param;
         Object modelId = paramMap.get("deploymentId");
         // A missing deploymentId key gives null, which keeps nothing. equals runs on the map
         // value, so its type decides what counts as equal.
         return modelId != null && modelId.equals(entity.getDeploymentId());
      } else {
         return false;
      }
   }
}
