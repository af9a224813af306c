/*
 * Pairs an entity with the persistent state taken when it was cached, so that hasChanged can
 * compare the two later.
 */
package kd.bos.workflow.engine.impl.persistence.cache;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 会话缓存中的实体，保存加载时的状态快照，用于 flush 时判断是否需要更新
 */
public class CachedEntity {

	protected Entity entity;

	protected Object originalPersistentState;

	public CachedEntity(Entity entity, boolean storeState) {
		this.entity = entity;
		if (storeState) {
			this.originalPersistentState = entity.getPersistentState();
		}
	}

	public boolean hasChanged() {
		// A null current state always reports unchanged. When no state was stored, the original is
		// null, so any non-null current state reports changed.
		return entity.getPersistentState() != null && !entity.getPersistentState().equals(originalPersistentState);
	}

	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public Object getOriginalPersistentState() {
		return originalPersistentState;
	}

	public void setOriginalPersistentState(Object originalPersistentState) {
		this.originalPersistentState = originalPersistentState;
	}
}
