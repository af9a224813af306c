/*
 * Fetches one participant model by id from the participant model entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntity;

/**
 * 获取参与者的Cmd
 *
 */
public class GetParticipantCmd implements Command<ParticipantModelEntity>, Serializable {

    private static final long serialVersionUID = 1L;

    /**参与者的ID*/
    protected Long participantId;

    public GetParticipantCmd(Long participantId) {
        this.participantId = participantId;
    }

    @Override
    public ParticipantModelEntity execute(CommandContext commandContext) {
        // The id goes to findById unchecked, and whatever that returns, including for an unknown
        // id, is passed back as is.
        return commandContext.getParticipantModelEntityManager().findById(participantId);
    }

}
