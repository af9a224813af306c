/*
 * Keeps cached historic activity instances of one process instance whose source element id matches
 * the parameter map, and treats two nulls as a match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstancesBySourceIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstancesBySourceIdMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity entity, Object parameter) {
      Map<String, Object> paramMap = (Map)parameter;
      Object processInstanceId = paramMap.get("processInstanceId");
      Object sourceElementId = paramMap.get("sourceElementId");
      // A null source element id on both sides counts as equal. For example, a map holding only
      // processInstanceId keeps that process's instances that have no source element id and drops
      // the others.
      return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId) && (entity.getSourceElementId() != null && entity.getSourceElementId().equals(sourceElementId) || entity.getSourceElementId() == null && sourceElementId == null);
   }
}
