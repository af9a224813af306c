/*
 * Keeps a cached execution conversion whose procinst id equals the procinstid entry; the parameter
 * must be a Map with a Long there or the casts throw, and a missing entry matches nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExeConversionEntity;

public class ExecutionConversionProcInstMatcher  extends CachedEntityMatcherAdapter<ExeConversionEntity>{
	@Override
	public boolean isRetained(ExeConversionEntity entity, Object param) {
        Map<String,Object> map = (Map<String, Object>) param;
        Long procInstId = (Long) map.get("procinstid") ;
        return entity.getProcinstId() != null && entity.getProcinstId().equals(procInstId);
    }
}
