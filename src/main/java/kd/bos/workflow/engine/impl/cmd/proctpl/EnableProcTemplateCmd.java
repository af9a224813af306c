/*
 * Enables process templates that are in the disabled status and records a new release for each
 * one. execute finds the matching templates in one query. For each template, enableProcTemplate
 * copies the template's resource into a new resource row and writes a release log linking the
 * previous release's resource to that copy. It then marks the template enabled and updates it.
 * GetProcTemplateChangeRecordsCmd later reads these logs to compare old and new resources.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateReleaseLogEntityManager;

/**
 * 启用流程模板
 * 
 */
public class EnableProcTemplateCmd implements Command<List<Long>> {

    private List<Long> templateIds;

    public EnableProcTemplateCmd(List<Long> templateIds) {
        this.templateIds = templateIds;
    }

    /**
     * Returns only the ids of templates actually enabled. An id that is unknown or not in the
     * disabled status is missing from the result, and no match gives an empty list.
     */
    @Override
    public List<Long> execute(CommandContext commandContext) {
        ProcTemplateEntityManager templateManager = commandContext.getProcTemplateEntityManager();

        // 查询处于禁用状态的流程模板
        QFilter[] filters = {
            new QFilter("id", "in", templateIds),
            new QFilter("status", "=", "disable")
        };
        List<ProcTemplateEntity> templates = templateManager.findByQueryFilters(filters);

        List<Long> retIds = new ArrayList<>(templates.size());
        for (ProcTemplateEntity template : templates) {
            enableProcTemplate(commandContext, template);
            retIds.add(template.getId());
        }
        return retIds;
    }

    /**
     * 启用流程模板
     * 
     * @param commandContext
     *            数据库命令上下文信息
     * @param template
     *            流程模板
     */
    private void enableProcTemplate(CommandContext commandContext, ProcTemplateEntity template) {
        ResourceEntityManager resourceManager = commandContext.getResourceEntityManager();
        ProcTemplateReleaseLogEntityManager releaseLogManager =
                commandContext.getProcTemplateReleaseLogEntityManager();

        // 查询最后一次发布的流程模版发布日志
        Long templateId = template.getId();
        // Null when the template was never released, which decides both the version number and
        // whether an old resource is linked.
        ProcTemplateReleaseLogEntity latestReleaseLog = releaseLogManager.getLatestReleaseLog(templateId);

        // 新增流程模板发布日志
        ProcTemplateReleaseLogEntity releaseLogEntity = releaseLogManager.create();
        releaseLogEntity.setProcTplId(templateId);

        // 新增资源数据，用流程的数据构造
        ResourceEntity templateResource = resourceManager.findById(template.getResourceId());
        // The log points at its own copy of the data and content rather than at the template's
        // resource row.
        ResourceEntity newResource = resourceManager.create();
        newResource.setData(templateResource.getData());
        newResource.setContent(templateResource.getContent());
        resourceManager.insert(newResource);
        releaseLogEntity.setNewResourceId(newResource.getId());

        // Example: if the latest log has version 3, the new log gets version 4 and its old
        // resource id is version 3's new resource id. With no earlier log the version is 1 and the
        // old resource id stays unset.
        int version = 1;
        if (latestReleaseLog != null) {
            version = latestReleaseLog.getVersion() + 1;
            releaseLogEntity.setOldResourceId(latestReleaseLog.getNewResourceId());
        }
        releaseLogEntity.setVersion(version);
        releaseLogManager.insert(releaseLogEntity);

        template.setEnable(true);
        commandContext.getProcTemplateEntityManager().update(template);
    }
}
