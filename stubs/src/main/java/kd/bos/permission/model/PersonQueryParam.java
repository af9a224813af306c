/* Stand-in for the host platform: a person query relative to an org or user. */
package kd.bos.permission.model;

import java.util.List;

public class PersonQueryParam {

	private Long orgId;
	private Long userId;
	private PersonQueryType queryType;
	private String errorMsg;
	private boolean querySuperior;
	private List<Long> breakUserIds;

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public PersonQueryType getQueryType() {
		return queryType;
	}

	public void setQueryType(PersonQueryType queryType) {
		this.queryType = queryType;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public boolean isQuerySuperior() {
		return querySuperior;
	}

	public void setQuerySuperior(boolean querySuperior) {
		this.querySuperior = querySuperior;
	}

	public List<Long> getBreakUserIds() {
		return breakUserIds;
	}

	public void setBreakUserIds(List<Long> breakUserIds) {
		this.breakUserIds = breakUserIds;
	}
}
