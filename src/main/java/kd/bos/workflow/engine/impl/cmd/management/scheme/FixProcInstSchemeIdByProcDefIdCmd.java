/*
 * For each given process definition, repoints its process instances to that definition's default
 * configuration scheme. It stops with an exception at the first definition that has no default
 * scheme, after the update command has already run for the definitions handled before it.
 */
package kd.bos.workflow.engine.impl.cmd.management.scheme;

import java.io.Serializable;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 将流程实例的schemeid设置为流程定义的默认配置方案id
 */
public class FixProcInstSchemeIdByProcDefIdCmd implements Command<Void>, Serializable {

    private static final long serialVersionUID = 170993115995200773L;

    /**
     * Iteration order follows this Set, which decides which definitions were already updated when
     * the exception is thrown.
     */
    private Set<Long> procDefIds;

    public FixProcInstSchemeIdByProcDefIdCmd(Set<Long> procDefIds) {
        this.procDefIds = procDefIds;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        for (Long procDefId : procDefIds) {
            DynamicConfigSchemeEntity defScheme =
                commandContext.getDynamicConfigSchemeEntityManager().getDefaultSchemeByProcDefId(procDefId);
            // A missing default scheme is an error, not a skip, so the caller learns which
            // definition id lacks one.
            if (defScheme != null) {
                new UpdateProcessInstanceSchemeId(procDefId, defScheme.getId()).execute(commandContext);
            } else {
                throw new WFEngineException(
                    String.format(ResManager.loadKDString("未找到流程定义“%s”的配置方案。", "FixProcInstSchemeIdByProcDefIdCmd_1", "bos-wf-engine"),
                        procDefId));
            }
        }
        return null;
    }
}
