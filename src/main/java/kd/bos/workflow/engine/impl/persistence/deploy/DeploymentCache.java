package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.Set;

/**
 * 流程定义、流程模型缓存
 */
public interface DeploymentCache<T> {

  /** Returns null if not found. */
  T get(Long id);

  /** Returns true if the object is in the cache. */
  boolean contains(Long id);

  /** Adds an object to the cache. */
  void add(Long id, T obj, String lastUpdateTime);

  /** Removes an object from the cache. */
  void remove(Long id);

  /** Removes objects from the cache. */
  void remove(Set<Long> ids);

  /**
   * Drops all cached objects.
   */
  void clear();

  /**
   * Number of objects currently held in the cache.
   */
  int size();

}
