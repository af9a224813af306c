/*
 * Terminates the process run behind one execution and then writes an operation log entry about it.
 * The execution id arrives as a string and is parsed to a Long when the command runs. If an
 * execution is found, termination is delegated to BillBackOrProcessTerminateCmd within the same
 * command context, and only after that is the log written.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.BillBackOrProcessTerminateCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class AbandonBizFlowByBusinessKeyCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Kept as text and parsed with Long.valueOf in execute, so a non-numeric value fails there
     * with NumberFormatException.
     */
    private String executionId;

    public AbandonBizFlowByBusinessKeyCmd(String executionId) {
        this.executionId = executionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {

        ExecutionEntity exec = commandContext.getExecutionEntityManager().findById(Long.valueOf(executionId));
        if (exec != null) {
            // The delegate gets the execution itself, its entity number, a localized termination
            // reason and the action "terminate".
            BillBackOrProcessTerminateCmd cmd =
                    new BillBackOrProcessTerminateCmd(exec, exec.getEntityNumber(), WfUtils.getPromptWordLocaleString("管理员终止",
                            "TerminateProcessor_2", "bos-wf-engine"), "terminate");
            cmd.execute(commandContext);

            // 记录审批日志
            String processName = ResManager.loadKDString("强制终止单据", "AbandonBizFlowByBusinessKeyCm_1",
                    "bos-wf-engine", new Object[0]);
            String fmt = ResManager.loadKDString("强制终止编码为“%s”的单据。",
                    "AbandonBizFlowByBusinessKeyCm_2",
                    "bos-wf-engine", new Object[0]);
            // The template's single %s receives the entity number, so an entity number X yields a
            // description naming the bill X.
            String description = String.format(fmt, exec.getEntityNumber());
            WfUtils.addLog("wf_execution_tree", processName, description);
        }
        // Returns null in both cases; when no execution matches the id, nothing is terminated or
        // logged and no error is raised.
        return null;
    }
}
