/*
 * Cache filter that keeps variable instances by execution id when the parameter map has one, and
 * by task id otherwise.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;

/**
 * @description 按执行id匹配变量，未给执行id时按任务id匹配
 */
public class VariableByFilterMatcher extends CachedEntityMatcherAdapter<VariableInstanceEntity> {

    @Override
    public boolean isRetained(VariableInstanceEntity entity, Object param) {
        // A non-Map parameter falls through to false and matches nothing.
        if (param instanceof Map) {
            Map<String, Object> paramMap = (Map<String, Object>) param;
            Object executionId = paramMap.get("executionId");
            Object taskId = paramMap.get("taskId");

            // Execution id takes priority: with executionId E1 and taskId T1 both set, only
            // variables of E1 match and T1 is ignored; with neither set, nothing matches.
            if (executionId != null) {
                return executionId.equals(entity.getExecutionId());
            } else if (taskId != null) {
                return taskId.equals(entity.getTaskId());
            }
        }
        return false;
    }
}
