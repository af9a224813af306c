/*
 * Keeps cached process definitions whose version string and model id both equal the entries in a
 * parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class ProcDefByModelIdAndVersionMatcher extends CachedEntityMatcherAdapter<ProcessDefinitionEntity> {
   public ProcDefByModelIdAndVersionMatcher() {
   }

   public boolean isRetained(ProcessDefinitionEntity entity, Object param) {
      // A non-Map parameter rejects every entity.
      if (param instanceof Map) {
         Map<String, Object> map = (Map)param;
         // version must be a String and modelid, spelled in lowercase, must be a Long, otherwise
         // the casts throw ClassCastException.
         String version = (String)map.get("version");
         Long modelId = (Long)map.get("modelid");
         // A null version or model id keeps nothing. Version matching is exact String equality.
         return version != null && modelId != null && version.equals(entity.getVersion()) && modelId.equals(entity.getModelId());
      } else {
         return false;
      }
   }
}
