/*
 * Registers close listeners that merge concurrent updates of process instance data. Each cache key
 * joins the process instance id with a fixed suffix, so every command touching the same instance
 * shares one block state and one queue.
 */
package kd.bos.workflow.util.concurrent;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @Description: 需要合并并发更新的操作
 */
public class ConcurrentDataUpdateUtil {

    public static void updateActivityName(ExecutionEntity execution, CommandContext commandContext){
        commandContext.addCloseListener(new ActivityNameUpdater(String.format("%s.%s", execution.getProcessInstanceId()
                , "updProcinstAct"), execution));
    }

    public static void updatePresentAssignee(ExecutionEntity execution, CommandContext commandContext, Map<String, Object> params){
        // Assignee updates are registered only for the AuditFlow type and for NoCodeFlow, the
        // latter matched without regard to case.
        if("AuditFlow".equals(execution.getProcessType())
        || ModelType.NoCodeFlow.name().equalsIgnoreCase(execution.getProcessType())){
            commandContext.addCloseListener(new HiTaskPresentAssigneeUpdater(String.format("%s.%s", execution.getProcessInstanceId()
                    , "upHitaskNowAssigen"), execution, params));
        }
    }
}
