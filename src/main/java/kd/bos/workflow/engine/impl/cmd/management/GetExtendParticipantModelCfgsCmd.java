/*
 * Returns the extended participant model configurations by delegating straight to the command
 * context's participant model config entity manager, with no further filtering.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;

public class GetExtendParticipantModelCfgsCmd
		implements Command<List<ParticipantModelCfgEntity>>, Serializable {
	private static final long serialVersionUID = -1929364388370684863L;

	@Override
	public List<ParticipantModelCfgEntity> execute(CommandContext commandContext) {
		return commandContext.getParticipantModelCfgEntityManager().getExtendParticipantModelCfgs();
	}
}
