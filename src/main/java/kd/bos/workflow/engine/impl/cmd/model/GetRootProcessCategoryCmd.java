/*
 * Returns the root process category, obtained from the category manager held by the engine
 * configuration rather than from the command context directly. The command holds no state of its
 * own.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;

public class GetRootProcessCategoryCmd implements Command<ProcessCategoryEntity>, Serializable {
    private static final long serialVersionUID = -5864761501653160974L;

    @Override
    public ProcessCategoryEntity execute(CommandContext commandContext) {
        return commandContext.getProcessEngineConfiguration().getProcessCategoryEntityManager().getRootEntity();
    }

}
