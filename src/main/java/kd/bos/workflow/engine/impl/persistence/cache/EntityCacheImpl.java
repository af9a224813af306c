/*
 * Two-level HashMap keyed by runtime class and then by entity id. put always overwrites, and reads
 * fall back to a compatible class when the exact one has no map. flush, flushLog and close do
 * nothing because the cache holds everything in memory.
 */
package kd.bos.workflow.engine.impl.persistence.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * {@link EntityCache} 的实现：按实体类、id 保存实体；查询子类时也返回其实现类的缓存实体
 */
public class EntityCacheImpl implements EntityCache {

	/**
	 * Handed out directly by getAllCachedEntities, so changes made through that map change this
	 * cache.
	 */
	protected Map<Class<?>, Map<Long, CachedEntity>> cachedObjects = new HashMap<Class<?>, Map<Long, CachedEntity>>();

	@Override
	public CachedEntity put(Entity entity, boolean storeState) {
		// Keyed by entity.getClass(), so an entity is filed under its implementation class, not
		// under the interface it may later be looked up by.
		Map<Long, CachedEntity> classCache = cachedObjects.get(entity.getClass());
		if (classCache == null) {
			classCache = new HashMap<Long, CachedEntity>();
			cachedObjects.put(entity.getClass(), classCache);
		}
		// A second put for the same class and id replaces the earlier CachedEntity and discards
		// its stored state.
		CachedEntity cachedObject = new CachedEntity(entity, storeState);
		classCache.put(entity.getId(), cachedObject);
		return cachedObject;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T findInCache(Class<T> entityClass, Long id) {
		CachedEntity cachedObject = null;
		Map<Long, CachedEntity> classCache = cachedObjects.get(entityClass);
		if (classCache == null) {
			// When the exact class has no map, for example when it is an interface, the first
			// cached class in HashMap order that implements or extends it is used.
			classCache = findClassCacheByCheckingSubclasses(entityClass);
		}
		if (classCache != null) {
			cachedObject = classCache.get(id);
		}
		if (cachedObject != null) {
			return (T) cachedObject.getEntity();
		}
		return null;
	}

	protected Map<Long, CachedEntity> findClassCacheByCheckingSubclasses(Class<?> entityClass) {
		if (entityClass != null) {
			for (Map.Entry<Class<?>, Map<Long, CachedEntity>> entry : cachedObjects.entrySet()) {
				if (entityClass.isAssignableFrom(entry.getKey())) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public void cacheRemove(Class<?> entityClass, Long entityId) {
		// Exact class only, with no subclass fallback, so removing by an interface type finds
		// nothing.
		Map<Long, CachedEntity> classCache = cachedObjects.get(entityClass);
		if (classCache == null) {
			return;
		}
		classCache.remove(entityId);
	}

	@Override
	public <T> Collection<CachedEntity> findInCacheAsCachedObjects(Class<T> entityClass) {
		Map<Long, CachedEntity> classCache = cachedObjects.get(entityClass);
		if (classCache != null) {
			// Returns the live values view rather than a copy; an unknown class gives null rather
			// than an empty collection.
			return classCache.values();
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> findInCache(Class<T> entityClass) {
		Map<Long, CachedEntity> classCache = cachedObjects.get(entityClass);
		if (classCache == null) {
			classCache = findClassCacheByCheckingSubclasses(entityClass);
		}
		if (classCache != null) {
			List<T> entities = new ArrayList<T>(classCache.size());
			for (CachedEntity cachedObject : classCache.values()) {
				entities.add((T) cachedObject.getEntity());
			}
			return entities;
		}
		// Unlike the single-id lookup, which returns null, an empty list comes back when nothing
		// matches.
		return new ArrayList<T>(0);
	}

	@Override
	public Map<Class<?>, Map<Long, CachedEntity>> getAllCachedEntities() {
		return cachedObjects;
	}

	@Override
	public void flush() {
	}

	@Override
	public void flushLog() {
	}

	@Override
	public void close() {
	}
}
