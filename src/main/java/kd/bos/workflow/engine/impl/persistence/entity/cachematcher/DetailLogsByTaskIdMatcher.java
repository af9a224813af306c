/*
 * Keeps a cached detail log whose task id and type equal the taskid and type map entries; both are
 * required, so a map without type matches nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;

public class DetailLogsByTaskIdMatcher extends CachedEntityMatcherAdapter<DetailLogEntity>  {
	@Override
	public boolean isRetained(DetailLogEntity entity, Object parameter) {
		Map<String, Object> paramMap = (Map<String, Object>) parameter;
		Object taskId = paramMap.get("taskid");
		Object type = paramMap.get("type");
		return entity.getTaskId() != null && entity.getTaskId().equals(taskId)
				&& entity.getType() != null && entity.getType().equals(type);
	}
}
