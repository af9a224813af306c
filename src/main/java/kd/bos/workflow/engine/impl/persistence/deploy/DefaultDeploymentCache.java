/*
 * Keeps deployed objects in a per-JVM map keyed by account, id and language, and uses a shared
 * distributed cache only to hold each key's last-update time. Each get compares the shared
 * timestamp with the one this node remembers, and drops the local entry when they differ or the
 * shared one is absent. In that way an add or removal on one node invalidates copies held by other
 * nodes. Adds write the object locally and then publish its timestamp. Removals clear the key for
 * every supported language in all three stores.
 */
package kd.bos.workflow.engine.impl.persistence.deploy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;

/**
 * 流程定义、流程模型缓存
 */
public class DefaultDeploymentCache<T> implements DeploymentCache<T> {

  protected static Log logger = LogFactory.getLog(DefaultDeploymentCache.class);

  /**
   * Local objects keyed as account_wfdef_id_lang, wrapped for synchronized access; the limited
   * constructor makes it least-recently-used ordered.
   */
  protected Map<String, T> cache;
  protected DistributeSessionlessCache disCache;
  /**
   * The timestamp this node last saw for each key, compared against disCache to detect changes
   * made elsewhere.
   */
  protected Map<String, String> lastUpdateTimeCache;
  private static final String TRACERTYPE = "ProcessModelCache";

  /** Creates a new cache which has no upper limit on the number of elements. */
  public DefaultDeploymentCache() {
    this.cache = Collections.synchronizedMap(new HashMap<>());
    this.lastUpdateTimeCache = Collections.synchronizedMap(new HashMap<>());
    this.disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
        new DistributeCacheHAPolicy());
  }

  /**
   * Creates a new cache which has a maximum number of elements in it. If the limit is reached,
   * elements start to be deleted from the cache (based on a 'least-recently-used' principle).
   */
  public DefaultDeploymentCache(final int limit) {
    // Access-order LinkedHashMap: each get moves the key to the end, so removeEldestEntry drops
    // the least recently used entry once size exceeds limit. For example, with limit 2 a third
    // distinct put evicts whichever of the first two keys was read least recently.
    this.cache = Collections.synchronizedMap(new LinkedHashMap<String, T>(limit + 1, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
        boolean removeEldest = size() > limit;
        if (removeEldest) {
          logger.debug(String.format("Cache limit is reached, %s will be evicted", eldest.getKey()));
        }
        return removeEldest;
      }
    });
    this.lastUpdateTimeCache = Collections.synchronizedMap(new HashMap<>());
    this.disCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
        new DistributeCacheHAPolicy());
  }

  @Override
  public T get(Long id) {
    // The span only records the id and closes immediately, so it does not time the lookup itself.
    try (TraceSpan ts = Tracer.create(TRACERTYPE, "GetCache")) {
      ts.addTag("id", String.valueOf(id));
    }
    String cacheKey = getMultiLangCacheKey(id);
    // Must run before the read so that a stale local copy is evicted and get returns null for it.
    checkDisCache(cacheKey);
    return cache.get(cacheKey);
  }

  private void checkDisCache(String cacheKey) {
    String lastUpdateTime = (String) disCache.get(cacheKey);
    String cacheLastUpdateTime = lastUpdateTimeCache.get(cacheKey);
    logger.debug(String.format("cacheKey: %s, lastUpdateTime: %s, cacheLastUpdateTime: %s", cacheKey, lastUpdateTime,
        cacheLastUpdateTime));
    // 分布式缓存中无记录或更新时间与本地不一致时，使本地缓存失效
    if (lastUpdateTime == null || !lastUpdateTime.equals(cacheLastUpdateTime)) {
      cache.remove(cacheKey);
      // Remembering the shared value lets a later matching timestamp keep the entry. While the
      // shared value is null, every get keeps evicting until add publishes a timestamp.
      lastUpdateTimeCache.put(cacheKey, lastUpdateTime);
    }
  }

  // 流程定义/模型key按多语做处理
  private String getMultiLangCacheKey(Long id) {
    // The key depends on the request's language, so the same id is cached separately for each
    // language.
    String lang = RequestContext.get().getLang().toString();
    return getMultiLangCacheKey(id, lang);
  }

  /**
   * Example: account A, id 42 and language zh_CN give the key A_wfdef_42_zh_CN.
   */
  private String getMultiLangCacheKey(Long id, String lang) {
    // wfdef 缓存识别key
    return String.format("%s_wfdef_%s_%s", WfCacheHelper.getAccountId(), id, lang);
  }

  /**
   * The local timestamp is written as well as the shared one, so this node's own next get sees a
   * match and keeps the entry.
   */
  private void updateDisCache(String cacheKey, String lastUpdateTime) {
    lastUpdateTimeCache.put(cacheKey, lastUpdateTime);
    disCache.put(cacheKey, lastUpdateTime);
    logger.debug(String.format("updateCache[%s-%s]", cacheKey, lastUpdateTime));
  }

  @Override
  public void add(Long id, T definition, String lastUpdateTime) {
    try (TraceSpan ts = Tracer.create(TRACERTYPE, "updateCache")) {
      ts.addTag("id", String.valueOf(id));
    }
    String cacheKey = getMultiLangCacheKey(id);
    cache.put(cacheKey, definition);
    updateDisCache(cacheKey, lastUpdateTime);
  }

  /**
   * Clears the object, the shared timestamp and the local timestamp together, so no store keeps a
   * record for a removed key.
   */
  private void removeCache(String cacheKey) {
    cache.remove(cacheKey);
    disCache.remove(cacheKey);
    lastUpdateTimeCache.remove(cacheKey);
  }

  @Override
  public void remove(Long id) {
    try (TraceSpan ts = Tracer.create(TRACERTYPE, "removeCache")) {
      ts.addTag("id", String.valueOf(id));
    }
    // 去除多语标志，支持各种语言环境下的缓存清理
    Lang[] values = WfMultiLangUtils.getSupportLangs();
    // Because get builds keys from the request language, removal must cover every supported
    // language to reach whichever entries exist.
    for (Lang lang : values) {
      String cacheKey = getMultiLangCacheKey(id, lang.toString());
      removeCache(cacheKey);
    }
  }

  @Override
  public void remove(Set<Long> ids) {
    if (WfUtils.isEmptyForCollection(ids)) {
      return;
    }
    // 去除多语标志，支持所有语言环境下的缓存清理
    Lang[] values = WfMultiLangUtils.getSupportLangs();
    List<String> cacheKeys = new ArrayList<>(ids.size());
    try (TraceSpan ts = Tracer.create(TRACERTYPE, "removeCache")) {
      ts.addTag("id", String.valueOf(ids));
    }
    for (Long id : ids) {
      for (Lang lang : values) {
        String cacheKey = getMultiLangCacheKey(id, lang.toString());
        cacheKeys.add(cacheKey);
        cache.remove(cacheKey);
        lastUpdateTimeCache.remove(cacheKey);
      }
    }
    // 批量删除
    if (WfUtils.isNotEmptyForCollection(cacheKeys)) {
      // One batched call removes every id-by-language key; for example, 3 ids and 2 languages
      // remove 6 keys.
      disCache.remove(cacheKeys.toArray(new String[cacheKeys.size()]));
    }
  }

  @Override
  public boolean contains(Long id) {
    // Checks only the local map without consulting the distributed timestamp, so it can report
    // true for an entry that get would evict.
    return cache.containsKey(getMultiLangCacheKey(id));
  }

  @Override
  public void clear() {
    cache.clear();
    // Only keys this node holds timestamps for are removed from the shared cache; keys published
    // solely by other nodes stay there.
    if (lastUpdateTimeCache != null) {
      if (lastUpdateTimeCache.size() > 0) {
        synchronized (this) {
          String[] keys = lastUpdateTimeCache.keySet().toArray(new String[lastUpdateTimeCache.size()]);
          disCache.remove(keys);
        }
      }
      lastUpdateTimeCache.clear();
    }
  }

  @Override
  public int size() {
    // Counts local entries across all languages and accounts.
    return cache.size();
  }

}
