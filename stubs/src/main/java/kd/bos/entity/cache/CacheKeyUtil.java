/* Stand-in for the host platform: parts of cache keys taken from the request context. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

	private CacheKeyUtil() {
	}

	/** The current account id. */
	public static String getAcctId() {
		return RequestContext.get().getAccountId();
	}
}
