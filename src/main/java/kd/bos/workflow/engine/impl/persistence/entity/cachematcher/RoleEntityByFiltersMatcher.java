package kd.bos.workflow.engine.impl.persistence.entity.cachematcher;

import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcherAdapter;
import kd.bos.workflow.engine.impl.persistence.entity.management.RoleEntity;

/**
 * @description 根据角色名称查询角色的CachedEntityMatcher。
 */
public class RoleEntityByFiltersMatcher extends CachedEntityMatcherAdapter<RoleEntity> {

    @Override
    public boolean isRetained(RoleEntity entity, Object param) {
        if (param instanceof String) {
            // Matches on the name exactly and case-sensitively; a role whose name is null would
            // throw here.
            return entity.getName().equals(String.valueOf(param));
        }
        return false;
    }
}
