/*
 * Resolves the design model behind a deployed process definition. It loads the definition by id,
 * queries the models whose key equals the definition's key, and returns the id of the first model
 * found.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetModelIdByProcDefIdCmd implements Command<Long>, Serializable {

    private static final long serialVersionUID = 9141587137708133299L;

    private Long procDefId;

    public GetModelIdByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Long execute(CommandContext commandContext) {
        // A null id is rejected with WFIllegalArgumentException before any lookup runs.
        if (procDefId == null) {
            throw new WFIllegalArgumentException("procDefId is null!");
        }
        ProcessDefinitionEntity processDefinitionEntity = commandContext.getProcessDefinitionEntityManager().findById(procDefId);

        EntityQueryBuilder eb = commandContext.getModelEntityManager().createQueryBuilder().addFilter("key", processDefinitionEntity.getKey());
        List<ModelEntity> modelEntitys = commandContext.getModelEntityManager().findByQueryBuilder(eb);

        // When several models share the key, the first entry in the order the query returns is the
        // one used.
        return modelEntitys.get(0).getId();
    }
}
