/*
 * Returns the participant model configuration that matches a configuration number, passing the
 * lookup straight to the participant model config entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.config.ParticipantModelCfgEntity;

/**
 * 根据参与者配置编号，获取参与者配置模型信息
 *
 */
public class GetParticipantModelCfgEntityByCfgNumberCmd implements Command<ParticipantModelCfgEntity>, Serializable {

    private static final long serialVersionUID = -1929364388370684863L;
    
    private String cfgNumber;
    
    public GetParticipantModelCfgEntityByCfgNumberCmd(String cfgNumber) {
    	this.cfgNumber = cfgNumber;
    }

    @Override
    public ParticipantModelCfgEntity execute(CommandContext commandContext) {
        // No check is made on cfgNumber here; it reaches the manager exactly as given.
        return commandContext.getParticipantModelCfgEntityManager().getParticipantModelCfgEntityByCfgNumber(cfgNumber);
    }

}
