/*
 * Stores a dynamic participant list on a task as a JSON string in the task-local variable
 * "dynParticipant". The arguments are checked first, then the task is loaded by id and the
 * variable is written and logged. Invalid arguments or an unknown task leave everything unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/**
 * 设置节点任务动态变量
 */

public class SetDynParticipantVariCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1434494969847826201L;

    private Log logger = LogFactory.getLog(getClass());

    private Long taskId;

    private List<Map<String, String>> dynParticipant;

    public SetDynParticipantVariCmd(Long taskId, List<Map<String, String>> dynParticipant) {
        this.taskId = taskId;
        this.dynParticipant = dynParticipant;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // A null list or an empty taskId only logs at debug level; an empty list still passes and
        // is stored.
        if (dynParticipant == null || WfUtils.isEmpty(taskId)) {
            logger.debug("参数不正确,未设置动态参与人变量：dynParticipant = " + dynParticipant + ",taskId = " + taskId);
            return null;
        }
        // When no task matches the id, nothing is written and no error is raised.
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        if (null != taskEntity && dynParticipant != null) {
            // Serialized with SerializationUtils and written under the same fixed variable name
            // each time.
            taskEntity.setVariableLocal("dynParticipant", SerializationUtils.toJsonString(dynParticipant));
            logger.debug("节点【taskId" + taskId + "】" + taskEntity.getName().getLocaleValue() + "设置动态参与人变量：dynParticipant = " + dynParticipant.toString());
        }
        return null;
    }

}
