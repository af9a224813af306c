/*
 * Predicate deciding from a single entity and a free-form parameter whether to retain it.
 */
package kd.bos.workflow.engine.impl.persistence;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

@FunctionalInterface
public interface SingleCachedEntityMatcher<EntityImpl extends Entity> {
  boolean isRetained(EntityImpl entity, Object param);
}
