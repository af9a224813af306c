package kd.bos.workflow.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The check result of one audit point of a task: the point, whether it passed, and why not.
 */
public class AuditPointResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String type;
	private ILocaleString displayName;
	private ILocaleString description;
	private String checkResult;
	private ILocaleString failedReason;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ILocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(ILocaleString displayName) {
		this.displayName = displayName;
	}

	public ILocaleString getDescription() {
		return description;
	}

	public void setDescription(ILocaleString description) {
		this.description = description;
	}

	public String getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(String checkResult) {
		this.checkResult = checkResult;
	}

	public ILocaleString getFailedReason() {
		return failedReason;
	}

	public void setFailedReason(ILocaleString failedReason) {
		this.failedReason = failedReason;
	}

}
