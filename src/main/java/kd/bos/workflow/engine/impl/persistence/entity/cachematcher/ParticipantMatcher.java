/*
 * Keeps cached participant models whose process definition id and task activity id both equal the
 * entries in a parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

public class ParticipantMatcher extends CachedEntityMatcherAdapter<ParticipantModelEntity> {
   public ParticipantMatcher() {
   }

   public boolean isRetained(ParticipantModelEntity entity, Object param) {
      // A non-Map parameter rejects every entity.
      if (param instanceof Map) {
         Map<String, Object> paramMap = (Map)param;
         Object procDefId = paramMap.get("procdefId");
         // The task activity id is looked up under the key held in
         // ManagementConstants.TASKACTIVITYID, while the definition id uses the literal
         // "procdefId".
         Object taskActivityId = paramMap.get(ManagementConstants.TASKACTIVITYID);
         // Either map value being null rejects the entity. equals runs on the map values, so their
         // types must match the entity fields.
         return procDefId != null && procDefId.equals(entity.getProcdefId()) && taskActivityId != null && taskActivityId.equals(entity.getTaskActivityId());
      } else {
         return false;
      }
   }
}
