/*
 * Keeps the event engine's shared state in one distributed cache region, using one handle that is
 * created on first use and reused by every method. Every key is built by getWholeKey, so each
 * entry is scoped to the current account under a ".bec." prefix. Most groups come as
 * put/get/remove triples over the same key shape: trigger event sets and maps, daily counters for
 * direct MQ dispatch, lock ids, job ids, rule overtimes, retry and suspend subscriptions, white
 * lists and queue types. Remove methods must build keys exactly as the matching add methods do, or
 * they will miss the stored entries.
 */
package kd.bos.bec.engine.cache;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfUtils;

public class EvtCacheHelper {

	/**
	 * Region name passed to the cache factory, so every entry of this class lives in this one
	 * region.
	 */
	public static final String WORKFLOWDISTRICT = "workflow";

	/**
	 * Null until the first getDisCache call; afterwards every read and write in this class uses
	 * this single instance.
	 */
	private static DistributeSessionlessCache disCache = null;

	private static Log logger = LogFactory.getLog(EvtCacheHelper.class);

	/**
	 * Builds the cache on the first call with an HA policy and returns the same object on each
	 * later call.
	 */
	private static DistributeSessionlessCache getDisCache() {
		if (disCache == null) {
			CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
			disCache = cacheFactory.getDistributeSessionlessCache(EvtCacheHelper.WORKFLOWDISTRICT,
					new DistributeCacheHAPolicy());
		}
		return disCache;
	}

	/**
	 * 259200 seconds, the timeout for event-number sets, white lists and queue types; halved to
	 * 129600 for the no-retry and suspend sets.
	 */
	private static final int ThreeDays = 3 * 24 * 60 * 60;

	/**
	 * Timeout for subscription maps, event maps and job-id sets.
	 */
	private static final int HalfOneHour = 1800;

	/**
	 * Key segments appended after the account prefix; each one separates a cached group from the
	 * others.
	 */
	private static final String BECTRIGGERSUBSCRIPTIONS = "Bec_Trigger_Subscriptions";

	private static final String BECTRIGGEREVENT = "Bec_Trigger_Event";

	private static final String RULEOVERTIMES = "Rule_Overtimes";

	private static final String NORETRYSUBS = "Rule_NoRetry_Subs";

	private static final String SUSPENDSUBS = "Rule_Suspend_Subs";

	private static final String EVTWHITELIST = "EvtWhiteList";

	private static final String EVTWHITEIDLIST = "EvtWhiteIdList";

	private static final String EVTQUEUETYPE = "EvtQueueType";

	/**
	 * Account id that starts every key, so different accounts never read each other's entries.
	 */
	public static String getAccountId() {
		return CacheKeyUtil.getAcctId();
	}

	public static final String KEY_TRACE = "_trace";

	/**
	 * Puts the account id and ".bec." in front, then passes that prefix, a "." separator and the
	 * segments to WfUtils.strAppend to form the key.
	 */
	public static String getWholeKey(String... args) {
		StringBuilder sb = new StringBuilder();
		sb.append(getAccountId()).append(".bec.");
		return WfUtils.strAppend(sb.toString(), ".", args);
	}

	/**
	 * Kept only as a no-op: the getters return an empty array and the setters and removers do
	 * nothing, so callers get no trace data.
	 */
	@Deprecated
	public static String[] getSourceEvtsByTrace(String traceId) {
		return new String[0];
	}

	@Deprecated
	public static void removeSourceEvtsByTrace(String traceId) {
	}

	@Deprecated
	public static void setSourceEvtsByTrace(String traceId, String[] sourceEvts) {
	}

	@Deprecated
	public static String[] getSourceEvtsByJob(final Long jobId) {
		return new String[0];
	}

	@Deprecated
	public static void removeSourceEvtsByJob(final Long jobId) {
	}

	@Deprecated
	public static void setSourceEvtsByJob(final Long jobId, String[] sourceEvts) {
	}

	/**
	 * Shared by addCacheEvent, getCacheEvent and removeCacheEvent; the map keys add a further
	 * segment after "cacheEvent", so they never match this key.
	 */
	public static String getCacheEventKey(String entityNumber) {
		return getWholeKey("cacheEvent", entityNumber);
	}

	/**
	 * 批量删除EntityNumber标记的CacheEvent
	 * 
	 * @param keys
	 */
	public static void removeCacheEvents(String[] keys) {
		// Keys are passed through unchanged, so callers must supply full keys, for example from
		// getCacheEventKey; null or empty input makes no cache call.
		if (keys != null && keys.length > 0) {
			getDisCache().remove(keys);
		}
	}

	/**
	 * 删除EntityNumber标记的CacheEvent
	 * 
	 * @param entityNumber
	 */
	public static void removeCacheEvent(String entityNumber) {
		logger.debug(String.format("removeCacheEvent %s", entityNumber));
		getDisCache().remove(getCacheEventKey(entityNumber));
	}

	/**
	 * 返回EntityNumber标记的CacheEvent
	 * 
	 * @param entityNumber
	 */
	public static String[] getCacheEvent(String entityNumber) {
		// Returns the members of the set filled by addCacheEvent.
		return getDisCache().getSetValues(getCacheEventKey(entityNumber));
	}

	/**
	 * 缓存订阅数据
	 * 
	 * @param eventNumber
	 * @param params
	 */
	public static void addCacheSubscriptionMap(String eventNumber, Map<String, String> params) {
		// The extra BECTRIGGERSUBSCRIPTIONS segment keeps this map apart from the event set of the
		// same number; it expires after HalfOneHour.
		getDisCache().put(getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber), params, HalfOneHour);
	}

	/**
	 * 查询订阅数据
	 * 
	 * @param eventNumber
	 */
	public static Map<String, String> getCacheSubscriptionMap(String eventNumber) {
		// Reads back the whole map stored by addCacheSubscriptionMap.
		return getDisCache().getAll(getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber));
	}

	/**
	 * 删除订阅数据
	 * 
	 * @param eventNumber
	 */
	public static void removeCacheSubscriptionMap(List<String> eventNumber) {
		// A null or empty list returns before any cache call; each number is turned into the same
		// key shape used by addCacheSubscriptionMap.
		if (eventNumber == null) {
			return;
		}
		int size = eventNumber.size();
		if (size < 1) {
			return;
		}
		String[] keys = new String[size];
		for (int i = 0; i < size; i++) {
			keys[i] = getWholeKey("cacheEvent", BECTRIGGERSUBSCRIPTIONS, eventNumber.get(i));
		}
		if (keys.length > 0) {
			getDisCache().remove(keys);
		}
	}

	/**
	 * 缓存事件
	 * 
	 * @param eventNumber
	 * @param params
	 */
	public static void addCacheEventMap(String eventNumber, Map<String, String> params) {
		// Same layout as the subscription map but under BECTRIGGEREVENT, so both maps can be kept
		// for one event number without colliding.
		getDisCache().put(getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber), params, HalfOneHour);
	}

	/**
	 * 查询缓存事件
	 * 
	 * @param eventNumber
	 */
	public static Map<String, String> getCacheEventMap(String eventNumber) {
		return getDisCache().getAll(getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber));
	}

	/**
	 * 删除事件数据
	 * 
	 * @param eventNumber
	 */
	public static void removeCacheEventMap(List<String> eventNumber) {
		// Mirrors removeCacheSubscriptionMap with the BECTRIGGEREVENT segment.
		if (eventNumber == null) {
			return;
		}
		int size = eventNumber.size();
		if (size < 1) {
			return;
		}
		String[] keys = new String[size];
		for (int i = 0; i < size; i++) {
			keys[i] = getWholeKey("cacheEvent", BECTRIGGEREVENT, eventNumber.get(i));
		}
		if (keys.length > 0) {
			getDisCache().remove(keys);
		}
	}

	/**
	 * EntityNumber标记需要待处理的eventNumbers
	 * 
	 * @param entityNumber
	 * @param eventNumbers
	 */
	public static void addCacheEvent(String entityNumber, String[] eventNumbers) {
		// The joined string is only for the log; {"a","b"} logs as "a,b,".
		StringBuilder sb = new StringBuilder();
		for (String en : eventNumbers) {
			sb.append(en).append(',');
		}
		logger.info(String.format("addCacheEvent %s , %s", entityNumber, sb));
		// Adds to the entity's set, so members from earlier calls stay; timeout ThreeDays.
		getDisCache().addToSet(getCacheEventKey(entityNumber), eventNumbers, ThreeDays);
	}

	/**
	 * 累计降级派发数量
	 * 
	 * @param amount
	 */
	public static void incSentEventMqDirectlyDayAmount(int amount) {
		// Counts are kept only when a threshold is configured; the yyyyMMdd date in the key starts
		// a fresh counter each day.
		if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
			getDisCache().incrBy(
					getWholeKey("sentEventMqDirectlyDayAmount",
							new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())),
					amount);
		}
	}

	/**
	 * 累计降级派发处理数量
	 */
	public static void incSentEventMqDirectlyDayConsumeAmount() {
		if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
			// Adds one per call to today's consume counter, which ifCanSendEventMqDirectly
			// subtracts from the sent counter.
			getDisCache().inc(getWholeKey("sentEventMqDirectlyDayConsumeAmount",
					new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
		}
	}

	/**
	 * 校验今日降级派发
	 * 
	 * @return true:可以降级派发，false:不能降级派发
	 */
	public static boolean ifCanSendEventMqDirectly() {
		// Allows dispatch when there is no threshold, or when either of today's counters is
		// missing; otherwise it compares the backlog, sent minus consumed, with the threshold.
		try {
			String sendEvtMqThreshold = WfConfigurationUtil.getSendEvtMqThreshold();
			if (sendEvtMqThreshold == null) {
				return true;
			}
			String sentEventMqDirectlyDayAmount = getDisCache().get(getWholeKey("sentEventMqDirectlyDayAmount",
					new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
			if (sentEventMqDirectlyDayAmount == null) {
				return true;
			}
			String sentEventMqDirectlyDayConsumeAmount = getDisCache()
					.get(getWholeKey("sentEventMqDirectlyDayConsumeAmount",
							new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime())));
			if (sentEventMqDirectlyDayConsumeAmount == null) {
				return true;
			}
			// With sent 120, consumed 30 and threshold 100 the backlog is 90 and the result is
			// true; with consumed 10 the backlog is 110 and the result is false.
			return Long.parseLong(sentEventMqDirectlyDayAmount)
					- Long.parseLong(sentEventMqDirectlyDayConsumeAmount) < Long.parseLong(sendEvtMqThreshold);
		} catch (Exception e) {
			// Any failure, such as a counter that is not a number, is logged and falls through to
			// true.
			logger.error(String.format("校验阈值失败，错误信息: %s", WfUtils.getExceptionStacktrace(e)));
		}
		return true;
	}

	/**
	 * 清除昨日降级派发数量<br>
	 * { @see EvtCacheHelper.incSentEventMqDirectlyDayAmount }<br>
	 * { @see EvtCacheHelper.incSentEventMqDirectlyDayConsumeAmount }
	 */
	public static void removeSentEventMqDirectlyDayAmount() {
		if (null != WfConfigurationUtil.getSendEvtMqThreshold()) {
			// Moves back one day so the keys match the ones written yesterday by the two increment
			// methods.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -1);
			String date = new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
			String key1 = getWholeKey("sentEventMqDirectlyDayAmount", date);
			String key2 = getWholeKey("sentEventMqDirectlyDayConsumeAmount", date);
			String[] keys = { key1, key2 };
			getDisCache().remove(keys);
			logger.debug(String.format("removeSentEventMqDirectlyDayAmount %1$s, %2$s", key1, key2));
		}
	}

	/**
	 * 缓存一个容器和租户下的分发id，一日过期
	 * 
	 * @param dbRouteKey
	 * @param sharingId
	 */
	public static void putSharingIdOfDbRouteKey(String dbRouteKey, String sharingId) {
		// Timeout is 86400 seconds; the route key is formatted into a single key segment.
		getDisCache().put(getWholeKey(String.format("becSharingId-%s", dbRouteKey)), sharingId, 60 * 60 * 24);
	}

	/**
	 * 获取一个容器和租户下的分发id
	 * 
	 * @param dbRouteKey
	 */
	public static String getSharingIdOfDbRouteKey(String dbRouteKey) {
		return getDisCache().get(getWholeKey(String.format("becSharingId-%s", dbRouteKey)));
	}

	/**
	 * 缓存锁名称+id
	 * 
	 * @param lockName
	 * @param lockId
	 * @param timeOutSeconds
	 */
	public static int putLockInc(final String lockName, final String lockId, final int timeOutSeconds) {
		// The set is keyed by lockName and lockId and holds lockId itself; the int returned by
		// addToSet is passed back to the caller.
		return getDisCache().addToSet(getWholeKey(lockName, lockId), new String[] { lockId }, timeOutSeconds);
	}

	/**
	 * 删除锁名称+id
	 * 
	 * @param lockName
	 * @param lockId
	 */
	public static void removeLockId(final String lockName, final String lockId) {
		// Removes only the member; the key itself is left to its timeout.
		getDisCache().removeSetValues(getWholeKey(lockName, lockId), new String[] { lockId });
	}

	/**
	 * 是否存在id的lockName
	 * 
	 * @param lockName
	 * @param lockId
	 */
	public static boolean existLockId(final String lockName, final String lockId) {
		String key = getWholeKey(lockName, lockId);
		String[] keys = getDisCache().getSetValues(key);
		// True only while lockId is still in the set; after removeLockId or expiry it is false.
		return WfUtils.inArray(keys, lockId);
	}

	public static String[] getAcquireEvtJobIds(String sharingId) {
		// Job ids per sharingId: putAcquireEvtJobId adds to this set with HalfOneHour, and
		// removeAcquireEvtJobId drops the whole set.
		return getDisCache().getSetValues(EvtCacheHelper.getWholeKey("evtCacheSharingId", sharingId));
	}

	public static void putAcquireEvtJobId(String sharingId, String... jobids) {
		getDisCache().addToSet(EvtCacheHelper.getWholeKey("evtCacheSharingId", sharingId), jobids, HalfOneHour);
	}

	public static void removeAcquireEvtJobId(String sharingId) {
		getDisCache().remove(EvtCacheHelper.getWholeKey("evtCacheSharingId", sharingId));
	}

	public static void putRuleOvertimes(List<Long> ruleOvertimes) {
		// A null or empty list leaves any existing value untouched; otherwise the ids are stored
		// as one JSON array string with timeout 18000.
		if (WfUtils.isEmptyForCollection(ruleOvertimes)) {
			return;
		}
		getDisCache().put(getWholeKey(EvtCacheHelper.RULEOVERTIMES), JSONArray.toJSONString(ruleOvertimes),
				18000);
	}

	public static List<Long> getRuleOvertimes() {
		String ruleOvertimesStr = getDisCache().get(getWholeKey(RULEOVERTIMES));
		// Defaults to an empty list when nothing is cached or the string is empty.
		List<Long> ls = new ArrayList<>(0);
		if (WfUtils.isNotEmpty(ruleOvertimesStr)) {
			ls = JSONArray.parseArray(ruleOvertimesStr, Long.class);
		}
		return ls;
	}

	public static void removeRuleOvertimes() {
		getDisCache().remove(getWholeKey(RULEOVERTIMES));
	}

	public static void addNoRetrySubs(String[] evtSubscriptions) {
		if (evtSubscriptions == null || evtSubscriptions.length == 0) {
			return;
		}
		// Adds to the set and uses half of ThreeDays as its timeout, as addSuspendSubs does.
		getDisCache().addToSet(getWholeKey(EvtCacheHelper.NORETRYSUBS), evtSubscriptions, ThreeDays / 2);
	}

	public static void addSuspendSubs(String[] evtSubscriptions) {
		if (evtSubscriptions == null || evtSubscriptions.length == 0) {
			return;
		}
		getDisCache().addToSet(getWholeKey(EvtCacheHelper.SUSPENDSUBS), evtSubscriptions, ThreeDays / 2);
	}

	public static void removeNoRetrySubs() {
		getDisCache().remove(getWholeKey(EvtCacheHelper.NORETRYSUBS));
	}

	public static void removeSuspendSubs() {
		getDisCache().remove(getWholeKey(EvtCacheHelper.SUSPENDSUBS));
	}

	public static String[] getNoRetrySubs() {
		return getDisCache().getSetValues(getWholeKey(EvtCacheHelper.NORETRYSUBS));
	}

	public static String[] getSuspendSubs() {
		return getDisCache().getSetValues(getWholeKey(EvtCacheHelper.SUSPENDSUBS));
	}

	public static void removeWhiteList() {
		getDisCache().remove(getWholeKey(EvtCacheHelper.EVTWHITELIST));
	}

	public static void addWhiteList(Set<String> whiteListSet) {
		// Converts the set into an array for addToSet; members already in the cached set are kept.
		getDisCache().addToSet(getWholeKey(EvtCacheHelper.EVTWHITELIST),
				whiteListSet.toArray(new String[whiteListSet.size()]), ThreeDays);
	}

	public static String[] getWhiteList() {
		return getDisCache().getSetValues(getWholeKey(EvtCacheHelper.EVTWHITELIST));
	}

	public static void removeWhiteListMap(List<String> ids) {
		if (ids == null) {
			return;
		}
		int size = ids.size();
		if (size < 1) {
			return;
		}
		// Each id becomes the same key shape used by addWhiteListMap.
		String[] keys = new String[size];
		for (int i = 0; i < size; i++) {
			keys[i] = getWholeKey(EVTWHITEIDLIST, ids.get(i));
		}
		if (keys.length > 0) {
			getDisCache().remove(keys);
		}
	}

	public static void addWhiteListMap(String id, Map<String, String> params) {
		// One map per white-list id, expiring after ThreeDays.
		getDisCache().put(getWholeKey(EVTWHITEIDLIST, id), params, ThreeDays);
	}

	public static Map<String, String> getWhiteListMap(String id) {
		return getDisCache().getAll(getWholeKey(EVTWHITEIDLIST, id));
	}

	public static Map<String, String> getEvtQueue() {
		// One map per account; putEvtQueue overwrites it and removeEvtQueue deletes it.
		return getDisCache().getAll(getWholeKey(EVTQUEUETYPE));
	}

	public static void putEvtQueue(Map<String, String> params) {
		getDisCache().put(getWholeKey(EVTQUEUETYPE), params, ThreeDays);
	}

	public static void removeEvtQueue() {
		getDisCache().remove(getWholeKey(EVTQUEUETYPE));
	}
}
