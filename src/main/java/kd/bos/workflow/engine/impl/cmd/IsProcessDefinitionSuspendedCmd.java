/*
 * Wraps ProcessDefinitionUtil.isProcessDefinitionSuspended for one definition id as a serializable
 * command; the command context is not used.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 判断流程定义是否被禁用
 *
 */
public class IsProcessDefinitionSuspendedCmd implements Command<Boolean>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses in the package can read or set the id the check uses.
     */
    protected Long processDefinitionId;

    public IsProcessDefinitionSuspendedCmd(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        return ProcessDefinitionUtil.isProcessDefinitionSuspended(processDefinitionId);
    }
}
