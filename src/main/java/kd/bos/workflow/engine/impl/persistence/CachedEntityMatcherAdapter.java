/*
 * Lets a matcher decide on one entity and the query parameter alone. The four-argument isRetained
 * receives the loaded and cached collections but ignores them and delegates to the two-argument
 * form that subclasses implement.
 */
package kd.bos.workflow.engine.impl.persistence;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.cache.CachedEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 只按单个实体与参数判断的缓存匹配器，忽略已加载实体与缓存集合
 */
public abstract class CachedEntityMatcherAdapter<EntityImpl extends Entity> implements CachedEntityMatcher<EntityImpl> {

	@Override
	public boolean isRetained(Collection<EntityImpl> databaseEntities, Collection<CachedEntity> cachedEntities,
			EntityImpl entity, Object param) {
		return isRetained(entity, param);
	}

	public abstract boolean isRetained(EntityImpl entity, Object param);
}
