/* Stand-in for the host platform: the users' message counts, kept in the shared cache. */
package kd.bos.message.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class MessageQuantitySummaryCacheUtils {

	private MessageQuantitySummaryCacheUtils() {
	}

	private static DistributeSessionlessCache cache() {
		return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("msgqs", new DistributeCacheHAPolicy());
	}

	/** Each item carries its user under "userId". */
	public static void pushQuantitySummaryCache(JSONArray datas) {
		for (int i = 0; i < datas.size(); i++) {
			JSONObject data = datas.getJSONObject(i);
			cache().put(String.valueOf(data.get("userId")), data.toJSONString());
		}
	}

	public static void pushQuantitySummaryCache(Map<Long, JSONObject> datas) {
		for (Map.Entry<Long, JSONObject> entry : datas.entrySet()) {
			cache().put(String.valueOf(entry.getKey()), entry.getValue().toJSONString());
		}
	}

	public static JSONObject getQuantitySummaryCacheData(Long userId) {
		String value = cache().get(String.valueOf(userId));
		return value == null ? null : JSONObject.parseObject(value);
	}
}
