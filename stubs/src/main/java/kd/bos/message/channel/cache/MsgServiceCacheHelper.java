/* Stand-in for the host platform: the message centre's cached values, kept in the shared cache. */
package kd.bos.message.channel.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class MsgServiceCacheHelper {

	private MsgServiceCacheHelper() {
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msgservice", new DistributeCacheHAPolicy());
	}

	public static String wrapAsyncCompensationValue(String type, String billType, Long id, int value) {
		return String.join("_", type, billType, String.valueOf(id), String.valueOf(value));
	}

	public static String getMsgPersonalSettingDataTopIdsCache(Long userId) {
		return cache().get("personalsettingtopids_" + userId);
	}

	/** Adds the values to the user's compensations, kept as a JSON object of lists. */
	public static void putMCAsyncOperateCompensation(String userId, Map<String, List<String>> values) {
		JSONObject data = getMCAsyncOperateCompensation(userId);
		if (data == null) {
			data = new JSONObject();
		}
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			JSONArray list = data.getJSONArray(entry.getKey());
			if (list == null) {
				list = new JSONArray();
				data.put(entry.getKey(), list);
			}
			list.addAll(entry.getValue());
		}
		cache().put("mccompensation_" + userId, data.toJSONString());
	}

	public static JSONObject getMCAsyncOperateCompensation(String userId) {
		String value = cache().get("mccompensation_" + userId);
		return value == null ? null : JSONObject.parseObject(value);
	}

	public static void removeMCAsyncOperateCompensation(String userId, List<String> values) {
		JSONObject data = getMCAsyncOperateCompensation(userId);
		if (data == null) {
			return;
		}
		for (String key : new ArrayList<>(data.keySet())) {
			data.getJSONArray(key).removeAll(values);
		}
		cache().put("mccompensation_" + userId, data.toJSONString());
	}

	public static String getConcurrentDataSign(String bizType) {
		return cache().get("concurrentsign_" + bizType);
	}

	public static void putConcurrentDatdSign(String bizType) {
		cache().put("concurrentsign_" + bizType, "1");
	}

	public static void removeConcurrentDataSign(String bizType) {
		cache().remove("concurrentsign_" + bizType);
	}

	public static String getConcurrentCounter(String bizType) {
		return cache().get("concurrentcounter_" + bizType);
	}

	public static void incConcurrentCounter(String bizType, int timeoutSeconds) {
		cache().inc("concurrentcounter_" + bizType);
	}

	public static void decrConcurrentCounter(String bizType, int amount) {
		cache().incrBy("concurrentcounter_" + bizType, -amount);
	}

	public static String getMCEntityNameCache() {
		return cache().get("mcentityname");
	}

	public static void putMCEntityNameCache(String value) {
		cache().put("mcentityname", value);
	}
}
