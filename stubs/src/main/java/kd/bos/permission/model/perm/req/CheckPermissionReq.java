/* Stand-in for the host platform: a permission check request. */
package kd.bos.permission.model.perm.req;

public class CheckPermissionReq {

	private String appId;
	private String permItemId;
	private Long userId;
	private String orgViewType;
	private String entityNum;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPermItemId() {
		return permItemId;
	}

	public void setPermItemId(String permItemId) {
		this.permItemId = permItemId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getOrgViewType() {
		return orgViewType;
	}

	public void setOrgViewType(String orgViewType) {
		this.orgViewType = orgViewType;
	}

	public String getEntityNum() {
		return entityNum;
	}

	public void setEntityNum(String entityNum) {
		this.entityNum = entityNum;
	}
}
