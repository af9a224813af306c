/*
 * Maps each entity class and id to one CachedEntity. As a Session, it is obtained from the command
 * context and has its own flush and close steps.
 */
package kd.bos.workflow.engine.impl.persistence.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.impl.interceptor.Session;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 命令上下文内的一级实体缓存：一个实体类、一个 id 只对应一个实例
 */
public interface EntityCache extends Session {

	/**
	 * 所有缓存的实体，按实体类、id 分组
	 */
	Map<Class<?>, Map<Long, CachedEntity>> getAllCachedEntities();

	/**
	 * 放入缓存；storeState 为 true 时记下当前状态，用于之后判断是否被修改
	 */
	CachedEntity put(Entity entity, boolean storeState);

	<T> T findInCache(Class<T> entityClass, Long id);

	<T> List<T> findInCache(Class<T> entityClass);

	<T> Collection<CachedEntity> findInCacheAsCachedObjects(Class<T> entityClass);

	/**
	 * In EntityCacheImpl the class must match the cached class exactly.
	 */
	void cacheRemove(Class<?> entityClass, Long entityId);
}
