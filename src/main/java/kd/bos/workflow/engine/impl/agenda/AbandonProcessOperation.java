/*
 * Wraps abandoning a process instance as an agenda operation: the constructor keeps the cause,
 * dynType and param, and run passes them with the execution to an AbandonProcessCmd.
 */
package kd.bos.workflow.engine.impl.agenda;

import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.cmd.management.AbandonProcessCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

//废弃流程操作
public class AbandonProcessOperation extends AbstractOperation {

    private ILocaleString cause;
    private String dynType;
    private Map<String, Object> param = null;

    public AbandonProcessOperation(CommandContext commandContext, ExecutionEntity execution, ILocaleString cause,
                                   String dynType, Map<String, Object> param) {
        super(commandContext, execution);
        this.cause = cause;
        this.dynType = dynType;
        this.param = param;
    }

    @Override
    public void run() {
        // All the work is delegated to AbandonProcessCmd through the configured command executor;
        // this method returns nothing and checks no result.
        commandContext.getProcessEngineConfiguration().getCommandExecutor().execute(new AbandonProcessCmd(cause, dynType, param, execution));
    }
}
