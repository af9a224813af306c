/*
 * Declares the resource store's operations beyond the generic EntityManager: lookups by
 * deployment, by a set of ids, by deployment and name, and by model and resource type, plus a bulk
 * delete by deployment.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.util.Collection;
import java.util.List;

import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;

public interface ResourceEntityManager extends EntityManager<ResourceEntity> {

    List<ResourceEntity> findResourcesByDeploymentId(Long deploymentId);
    
    List<ResourceEntity> findResourcesByIds(Collection<Long> resourceIds);

    ResourceEntity findResourceByDeploymentIdAndResourceName(Long deploymentId, Long resourceName);

    void deleteResourcesByDeploymentId(Long deploymentId);

    ResourceEntity findByModelIdAndType(Long modelId, String type);

}
