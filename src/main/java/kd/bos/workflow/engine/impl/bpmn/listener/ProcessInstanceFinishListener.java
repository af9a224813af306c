/*
 * Close listener that finishes a process instance's cleanup once its command context has closed;
 * closing, closeFailure and afterSessionsFlush do nothing. closed() drops the instance's entry
 * from the process definition cache. Then, in a command with REQUIRES_NEW propagation, it runs the
 * immediate process cleaners when useCleanFrame is set, and moves finished jobs to history for a
 * root instance.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.TransactionPropagation;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.cmd.history.MoveFinishedProcessJobsToHistoryCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandConfig;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;
import kd.bos.workflow.engine.impl.interceptor.CommandExecutor;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ProcessInstanceFinishListener implements CommandContextCloseListener {
    private Long procInstId;
    private ExecutionEntity processInstanceEntity;
    private List<String> entityNumbers;
    private List<String> businessKeys;
    private boolean useCleanFrame;

    /**
     * With this constructor, entityNumbers stays null and is passed as null to the history move.
     */
    public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity,
        List<String> businessKeys, boolean useCleanFrame) {
        this.procInstId = processInstanceEntity.getProcessInstanceId();
        this.processInstanceEntity = processInstanceEntity;
        this.businessKeys = businessKeys;
        this.useCleanFrame = useCleanFrame;
    }

    public ProcessInstanceFinishListener(ExecutionEntity processInstanceEntity,
        List<String> entityNumbers, List<String> businessKeys, boolean useCleanFrame) {
        this.procInstId = processInstanceEntity.getProcessInstanceId();
        this.processInstanceEntity = processInstanceEntity;
        this.entityNumbers = entityNumbers;
        this.businessKeys = businessKeys;
        this.useCleanFrame = useCleanFrame;
    }

    /**
     * Only the id is kept: the entity and key lists stay null and useCleanFrame stays false, so
     * closed() skips the cleaners and always moves the jobs.
     */
    public ProcessInstanceFinishListener(Long procInstId, String businessKey) {
        this.procInstId = procInstId;
    }

    @Override
    public void closing(CommandContext commandContext) {
        // NOOP
    }

    @Override
    public void closed(CommandContext commandContext) {
        // An empty instance id means there is nothing to clean, so the cache is not touched and no
        // command runs.
        if (WfUtils.isEmpty(procInstId)) {
            return;
        }
        commandContext.getDeploymentManager().getProcessDefinitionCache().remove(procInstId);

        CommandExecutor commandExecutor = commandContext.getProcessEngineConfiguration()
            .getCommandExecutor();
        // A new transaction keeps the cleanup apart from the transaction of the context that has
        // just closed.
        CommandConfig commandConfig = new CommandConfig(false, TransactionPropagation.REQUIRES_NEW);
        // The cleaners take a list of ids; here it holds only this one instance.
        List<Long> procInstIds = new ArrayList<>(1);
        procInstIds.add(procInstId);
        commandExecutor.execute(commandConfig, ctx -> {
            if (useCleanFrame) {
                CleanDataCalculator.create().executeProcessCleaners(ctx, "immediate", businessKeys,
                    procInstIds);
            }
            // Jobs move to history only for the root instance; the null processInstanceEntity left
            // by the two-argument constructor is treated as the root instance.
            if (processInstanceEntity == null
                || procInstId.equals(processInstanceEntity.getRootProcessInstanceId())) {
                new MoveFinishedProcessJobsToHistoryCmd(entityNumbers, businessKeys, procInstId)
                    .execute(ctx);
            }
            return null;
        });
    }

    @Override
    public void closeFailure(CommandContext commandContext) {
        // NOOP
    }

    @Override
    public void afterSessionsFlush(CommandContext commandContext) {
        // NOOP
    }
}
