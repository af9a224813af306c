/*
 * Fetches one release log of a process template through the command context's release log manager.
 * It calls getReleaseLog when a version is given and getLatestReleaseLog when it is not.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;

public class GetProcTemplateReleaseLogCmd implements Command<ProcTemplateReleaseLogEntity> {

    private Long procTplId;

    // null means the latest release log
    private Integer version;

    public GetProcTemplateReleaseLogCmd(Long procTplId, Integer version) {
        this.procTplId = procTplId;
        this.version = version;
    }

    @Override
    public ProcTemplateReleaseLogEntity execute(CommandContext commandContext) {
        // The manager's result is returned as is, with no null check or fallback between the two
        // lookups.
        ProcTemplateReleaseLogEntityManager manager = commandContext.getProcTemplateReleaseLogEntityManager();
        if (version == null) {
            return manager.getLatestReleaseLog(procTplId);
        }
        return manager.getReleaseLog(procTplId, version);
    }
}
