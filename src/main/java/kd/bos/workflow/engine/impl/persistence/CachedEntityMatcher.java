/*
 * Predicate deciding whether one entity is retained, given a collection of loaded entities, a
 * collection of cached entries and a caller-supplied parameter.
 */
package kd.bos.workflow.engine.impl.persistence;

import java.util.Collection;

import kd.bos.workflow.engine.impl.persistence.cache.CachedEntity;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

@FunctionalInterface
public interface CachedEntityMatcher<EntityImpl extends Entity> {
  boolean isRetained(
      Collection<EntityImpl> loadedEntities,
      Collection<CachedEntity> cachedEntities,
      EntityImpl entity,
      Object param);
}
