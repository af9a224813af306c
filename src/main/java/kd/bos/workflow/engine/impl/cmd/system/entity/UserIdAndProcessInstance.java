package kd.bos.workflow.engine.impl.cmd.system.entity;

import java.io.Serializable;
import java.util.List;

/**
 * The users to notify and the process instance the notice is about.
 */
public class UserIdAndProcessInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Several users per notice but one process instance; both stay null until set.
	 */
	private List<Long> userId;
	private Long processInstance;

	public List<Long> getUserId() {
		return userId;
	}

	public void setUserId(List<Long> userId) {
		this.userId = userId;
	}

	public Long getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(Long processInstance) {
		this.processInstance = processInstance;
	}

}
