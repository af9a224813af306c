/*
 * Filters cached historic activity instances, reading the process instance id from the
 * "processInstanceId" entry of the parameter map.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;

public class UnfinishedHistoricActivityInstanceMatcher extends CachedEntityMatcherAdapter<HistoricActivityInstanceEntity> {

	@Override
	public boolean isRetained(HistoricActivityInstanceEntity entity, Object param) {
		// Activity instances of the process instance in the map that have no end time yet.
		Map<String, Object> paramMap = (Map<String, Object>) param;
		// A missing key gives null, and the entity id must be non-null and equal to it, so no
		// instance is retained.
		Object processInstanceId = paramMap.get("processInstanceId");
		return entity.getProcessInstanceId() != null && entity.getProcessInstanceId().equals(processInstanceId)
				&& entity.getEndTime() == null;
	}
}
