/*
 * Callback contract for invoking a service named by a target app id, given a parameter map and the
 * current execution and task entities.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 流程服务调用器
 */
@FunctionalInterface
public interface ServiceInvoker {

    void invoke(String targetServiceAppId, Map<String, Object> params, ExecutionEntity execution,
                TaskEntity task);

}
