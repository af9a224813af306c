/*
 * Command that passes one process definition id to the process config entity manager's upgrade
 * method and returns the process config entity it produces, using the caller's command context.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessConfigEntity;

/**
 * 根据流程定义ID升级流程配置
 */
public class UpgradeProcessConfigByProcDefIdCmd implements Command<ProcessConfigEntity> {

    /**
     * Set once at construction; it is the command's only input.
     */
    private Long procDefId;

    public UpgradeProcessConfigByProcDefIdCmd(Long procDefId) {
        this.procDefId = procDefId;
    }

    @Override
    public ProcessConfigEntity execute(CommandContext commandContext) {
        return commandContext.getProcessConfigEntityManager().upgardeProcessConfig(procDefId);
    }
}
