/*
 * Lists the participant models for one task activity of one process instance, taken straight from
 * the participant model entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

public class GetParticipantByTaskCmd implements Command<List<ParticipantModelEntity>> {

    private Long procInstId;
    private String taskActivityId;

    /**
     * Both values are passed unchanged to the manager query.
     */
    public GetParticipantByTaskCmd(Long procInstId, String taskActivityId) {
        this.procInstId = procInstId;
        this.taskActivityId = taskActivityId;
    }

    @Override
    public List<ParticipantModelEntity> execute(CommandContext commandContext) {
        return commandContext
                .getParticipantModelEntityManager().findByProcInstIdAndTaskActivityId(procInstId, taskActivityId);
    }

}
