/*
 * Lists the differences between the two resources linked by one release log. It reads the log's
 * old and new resource ids and loads both resources in a single query. It passes their data to
 * CompareVersionDifferenceCmd, new data first, and returns that command's list of modification
 * entries.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.management.scheme.CompareVersionDifferenceCmd;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.ModelModifyLogImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;

/**
 * 流程模板变更记录
 * 
 */
public class GetProcTemplateChangeRecordsCmd implements Command<List<ModelModifyLogEntity>> {

    private Long releaseLogId;

    private Log log = LogFactory.getLog(this.getClass());

    public GetProcTemplateChangeRecordsCmd(Long releaseLogId) {
        this.releaseLogId = releaseLogId;
    }

    @Override
    public List<ModelModifyLogEntity> execute(CommandContext commandContext) {
        ProcTemplateReleaseLogEntity releaseLog = commandContext.getProcTemplateReleaseLogEntityManager().findById(releaseLogId);
        // Unset on a template's first release, because EnableProcTemplateCmd sets it only when an
        // earlier release exists; such a log yields an empty list.
        Long oldResId = releaseLog.getOldResourceId();
        Long newResId = releaseLog.getNewResourceId();

        // 没有旧版本或新版本时代表没有变更记录，可以直接返回
        if (WfUtils.isEmpty(oldResId) || WfUtils.isEmpty(newResId)) {
            log.debug(String.format("oldResId(%s) is null or newResId(%s) is null.", oldResId, newResId));
            return new ArrayList<>();
        }

        String oldResourceJson = null;
        String newResourceJson = null;

        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();

        EntityQueryBuilder<ResourceEntity> resourceQueryBuilder = resourceManager.createQueryBuilder();
        resourceQueryBuilder.addFilter("id", "in", new Long[] {oldResId, newResId});
        List<ResourceEntity> resources = resourceManager.findByQueryBuilder(resourceQueryBuilder);
        // Any loaded row whose id is not the old id is taken as the new resource; a resource that
        // is not found leaves its JSON null.
        for (ResourceEntity resource : resources) {
            if (oldResId.equals(resource.getId())) {
                oldResourceJson = resource.getData();
            } else {
                newResourceJson = resource.getData();
            }
        }

        // The modify log carries only the new resource id; its other two arguments are null.
        ModelModifyLogImpl modifyLog = new ModelModifyLogImpl(null, null, newResId);

        return new CompareVersionDifferenceCmd(newResourceJson, oldResourceJson, modifyLog, new HashSet<>()).execute(commandContext);
    }

}
