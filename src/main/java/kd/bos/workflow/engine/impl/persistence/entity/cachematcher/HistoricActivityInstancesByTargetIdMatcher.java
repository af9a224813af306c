/*
 * Keeps cached historic activity instances of one process instance whose target element id matches
 * the parameter map, and treats two nulls as a match.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class HistoricActivityInstancesByTargetIdMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {
   public HistoricActivityInstancesByTargetIdMatcher() {
   }

   public boolean isRetained(HistoricActivityInstanceEntity entity, Object parameter) {
      Map<String, Object> paramMap = (Map)parameter;
      Object processInstanceId = paramMap.get("processInstanceId");
      Object targetElementId = paramMap.get("targetElementId");
      // A null target element id on both sides counts as equal. For example, a map without a
      // targetElementId key keeps that process's instances whose target element id is null.
      return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId) && (entity.getTargetElementId() != null && entity.getTargetElementId().equals(targetElementId) || entity.getTargetElementId() == null && targetElementId == null);
   }
}
