/* Stand-in for the host platform: numbers bills by coding rule: entity number, date and a running number per day. */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

	private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

	private CodeRuleServiceHelper() {
	}

	public static String getNumber(String entityNumber, DynamicObject object, String orgId) {
		String prefix = entityNumber.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-";
		int seq = SEQUENCES.computeIfAbsent(prefix, k -> new AtomicInteger()).incrementAndGet();
		return prefix + String.format("%04d", seq);
	}
}
