/*
 * Cache filter that keeps resources whose deployment id equals the parameter, which must be a
 * Long.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * @description 根据部署id来获取设计数据
 */
public class ResourceByDeploymentIdMatcher extends CachedEntityMatcherAdapter<ResourceEntity> {

    @Override
    public boolean isRetained(ResourceEntity entity, Object param) {
        // A non-Long parameter, such as a String holding the same digits, matches nothing, and a
        // resource without a deployment id compares unequal.
        if (param instanceof Long) {
            Long deploymentId = (Long) param;
            return deploymentId.equals(entity.getDeploymentId());
        }
        return false;
    }
}
