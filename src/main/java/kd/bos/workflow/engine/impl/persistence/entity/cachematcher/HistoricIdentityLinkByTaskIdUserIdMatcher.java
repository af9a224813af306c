/*
 * Keeps cached historic identity links whose task id and user id both equal the values in a
 * parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

public class HistoricIdentityLinkByTaskIdUserIdMatcher extends CachedEntityMatcherAdapter<HistoricIdentityLinkEntity> {
   public HistoricIdentityLinkByTaskIdUserIdMatcher() {
   }

   public boolean isRetained(HistoricIdentityLinkEntity historicIdentityLinkEntity, Object parameter) {
      // A non-Map parameter rejects every entity instead of throwing.
      if (parameter instanceof Map) {
         Map<String, Object> paramMap = (Map)parameter;
         Object taskId = paramMap.get("taskId");
         Object userId = paramMap.get("userId");
         // Both fields must be present on the entity. A key missing from the map gives null, which
         // no non-null field equals.
         return historicIdentityLinkEntity.getTaskId() != null && historicIdentityLinkEntity.getTaskId().equals(taskId) && historicIdentityLinkEntity.getUserId() != null && historicIdentityLinkEntity.getUserId().equals(userId);
      } else {
         return false;
      }
   }
}
