/*
 * Returns a deployment's resource by asking the resource manager for all resources of that
 * deployment id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * get resource by deploymentId
 */
public class GetResourceByDIdCmd implements Command<ResourceEntity> {

    private Long deploymentId;

    public GetResourceByDIdCmd(Long deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public ResourceEntity execute(CommandContext commandContext) {
        // Only the first element of the returned list is used, so a deployment with several
        // resources yields just that one.
        return commandContext.getResourceEntityManager().findResourcesByDeploymentId(deploymentId).get(0);
    }

}
