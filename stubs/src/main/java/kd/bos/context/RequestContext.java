/* Stand-in for the host platform: the thread-bound request context (tenant, account, user, language, trace). */
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String tenantId;
	private String accountId;
	private String userId;
	private String userName;
	private long orgId;
	private Lang lang;
	private String traceId;
	private String client;
	private String loginIP;
	private String globalSessionId;

	/** The context bound to the current thread, or null. */
	public static RequestContext get() {
		return CURRENT.get();
	}

	/** The context bound to the current thread, binding a new one when there is none. */
	public static RequestContext getOrCreate() {
		RequestContext rc = CURRENT.get();
		if (rc == null) {
			rc = new RequestContext();
			CURRENT.set(rc);
		}
		return rc;
	}

	/** Binds the given context to the current thread (null unbinds). */
	public static void set(RequestContext rc) {
		if (rc == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(rc);
		}
	}

	/** A copy of this context, for handing to another thread. */
	public RequestContext copy() {
		RequestContext rc = new RequestContext();
		rc.tenantId = tenantId;
		rc.accountId = accountId;
		rc.userId = userId;
		rc.userName = userName;
		rc.orgId = orgId;
		rc.lang = lang;
		rc.traceId = traceId;
		rc.client = client;
		rc.loginIP = loginIP;
		rc.globalSessionId = globalSessionId;
		return rc;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/** The user id as a number; the user id must parse as a long. */
	public long getCurrUserId() {
		return Long.parseLong(userId);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public Lang getLang() {
		return lang == null ? Lang.defaultLang() : lang;
	}

	public void setLang(Lang lang) {
		this.lang = lang;
	}

	public String getTraceId() {
		if (traceId == null) {
			traceId = UUID.randomUUID().toString().replace("-", "");
		}
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getLoginIP() {
		return loginIP;
	}

	public void setLoginIP(String loginIP) {
		this.loginIP = loginIP;
	}

	public String getGlobalSessionId() {
		return globalSessionId;
	}

	public void setGlobalSessionId(String globalSessionId) {
		this.globalSessionId = globalSessionId;
	}
}
