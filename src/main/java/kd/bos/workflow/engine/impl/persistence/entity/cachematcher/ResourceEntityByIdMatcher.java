/*
 * Cache filter that keeps a resource when the parameter is a collection containing the resource's
 * id; any other parameter type matches nothing.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;

/**
 * @description 根据ID集合获取资源
 */
public class ResourceEntityByIdMatcher extends CachedEntityMatcherAdapter<ResourceEntity> {

    @Override
    public boolean isRetained(ResourceEntity entity, Object param) {
        if (param instanceof Collection) {
            Collection<Long> resourceIds = (Collection<Long>) param;
            // A resource without an id never matches; contains uses element equals, so the
            // collection must hold ids of the same type as getId returns.
            return entity.getId() != null && resourceIds.contains(entity.getId());
        }
        return false;
    }
}
