package kd.bos.workflow.engine.delegate;

import java.io.Serializable;
import java.util.Map;

/**
 * Properties of one delegation carried by a task delegate event: the assignor, the user the task
 * went to, the type of that user's link (participant or coordinate) and the caller's params.
 */
public class DelegateTaskEventProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long assignorId;

	private Long trusteeId;

	private String identityType;

	private Map<String, Object> params;

	public DelegateTaskEventProperties(Long assignorId, Long trusteeId, String identityType, Map<String, Object> params) {
		this.assignorId = assignorId;
		this.trusteeId = trusteeId;
		this.identityType = identityType;
		this.params = params;
	}

	public Long getAssignorId() {
		return assignorId;
	}

	public Long getTrusteeId() {
		return trusteeId;
	}

	public String getIdentityType() {
		return identityType;
	}

	public Map<String, Object> getParams() {
		return params;
	}
}
