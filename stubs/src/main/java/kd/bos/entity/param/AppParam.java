/* Stand-in for the host platform: the scope of an application parameter: app, organisation, view type. */
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appId;
	private Long orgId;
	private String viewType;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}
}
