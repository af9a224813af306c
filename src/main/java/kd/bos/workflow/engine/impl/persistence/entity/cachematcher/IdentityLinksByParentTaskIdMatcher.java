/*
 * Keeps cached runtime identity links whose parent task id and process instance id both equal the
 * entries in a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class IdentityLinksByParentTaskIdMatcher extends CachedEntityMatcherAdapter<IdentityLinkEntity> {
   public IdentityLinksByParentTaskIdMatcher() {
   }

   public boolean isRetained(IdentityLinkEntity entity, Object param) {
      // A non-Map parameter returns false for every entity.
      if (param instanceof Map) {
         Map<String, Object> paramMap = (Map)param;
         Object processInstanceId = paramMap.get("processInstanceId");
         Object parentTaskId = paramMap.get("parentTaskId");
         // Both entity fields are null-checked before either equals call, so an entity lacking
         // either field is dropped. A key missing from the map also matches nothing.
         return entity.getParenttaskid() != null && entity.getProcessInstanceId() != null && entity.getParenttaskid().equals(parentTaskId) && entity.getProcessInstanceId().equals(processInstanceId);
      } else {
         return false;
      }
   }
}
