/*
 * Looks up the historic variable values of one execution through the command context's historic
 * variable manager, after rejecting a null execution id or a null name array, and returns the
 * manager's map as is.
 */
package kd.bos.workflow.engine.impl.cmd.history;

import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * 查找执行实例下的历史变量
 */
@SuppressWarnings("serial")
public class GetHistoriableVariableByExecutionCmd implements Command<Map<String, Object>> {

    private Long executionId;
    private String[] name;

    public GetHistoriableVariableByExecutionCmd(Long executionId, String[] name) {
        this.executionId = executionId;
        this.name = name;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        // Both checks run before any lookup, so a null argument fails fast; an empty name array is
        // not null and still reaches the manager.
        if (executionId == null)
            throw new WFIllegalArgumentException("executionId is null");
        if (name == null)
            throw new WFIllegalArgumentException("variableName is null");

        return commandContext.getHistoricVariableInstanceEntityManager()
            .findHistoricVariableInstancesByExecutionId(executionId, name);
    }
}
