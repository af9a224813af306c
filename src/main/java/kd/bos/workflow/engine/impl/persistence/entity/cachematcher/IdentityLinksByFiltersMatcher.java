/*
 * Keeps cached runtime identity links whose task id and user id both equal the values in a
 * parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class IdentityLinksByFiltersMatcher extends CachedEntityMatcherAdapter<IdentityLinkEntity> {
   public IdentityLinksByFiltersMatcher() {
   }

   public boolean isRetained(IdentityLinkEntity entity, Object param) {
      // A non-Map parameter rejects every entity.
      if (param instanceof Map) {
         Map<String, Object> paramMap = (Map)param;
         Object taskId = paramMap.get("taskId");
         Object userId = paramMap.get("userId");
         // A missing taskId or userId key yields null and matches nothing.
         return entity.getTaskId() != null && entity.getTaskId().equals(taskId) && entity.getUserId() != null && entity.getUserId().equals(userId);
      } else {
         return false;
      }
   }
}
