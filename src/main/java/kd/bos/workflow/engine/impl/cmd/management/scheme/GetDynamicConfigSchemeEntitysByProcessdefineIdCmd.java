/*
 * Returns the configuration schemes linked to a process definition id by calling the scheme
 * manager's getSchemesByProcDefId with its second argument fixed to true. It behaves like
 * GetDynamicConfigSchemesByProcDefId built with checkCache set to true.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;

public class GetDynamicConfigSchemeEntitysByProcessdefineIdCmd implements Command<List<DynamicConfigSchemeEntity>>, Serializable {

    private static final long serialVersionUID = -7052050514346915652L;

    private Long processDefinitionId;
    
    public GetDynamicConfigSchemeEntitysByProcessdefineIdCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }
    
    @Override
    public List<DynamicConfigSchemeEntity> execute(CommandContext commandContext) {
        // The literal true sits in the same position that the other lookup command fills from its
        // checkCache field.
        return commandContext.getDynamicConfigSchemeEntityManager().getSchemesByProcDefId(this.processDefinitionId, true);
    }

}
