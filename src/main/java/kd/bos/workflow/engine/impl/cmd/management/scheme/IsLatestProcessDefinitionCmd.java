/*
 * Tells whether a process definition id is the newest one for its key. It loads the definition,
 * asks GetLatestProcessDefinitionCmd for the latest definition with the same key, and compares the
 * two ids.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.cmd.management.GetLatestProcessDefinitionCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class IsLatestProcessDefinitionCmd implements Command<Boolean>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long procDefId;

    public IsLatestProcessDefinitionCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        ProcessDefinitionEntity entity = commandContext.getProcessDefinitionEntityManager().findById(this.procDefId);
        ProcessDefinitionEntity latest = new GetLatestProcessDefinitionCmd(entity.getKey()).execute(commandContext);
        // Long.equals compares values, not object references: for id 1001 against a latest id of
        // 1002 the result is false, and for 1002 against 1002 it is true.
        return procDefId.equals(latest.getId());
    }
}
