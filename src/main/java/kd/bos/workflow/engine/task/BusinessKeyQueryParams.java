package kd.bos.workflow.engine.task;

import java.io.Serializable;

/**
 * Which bills to find: those of an entity with tasks of the given users.
 */
public class BusinessKeyQueryParams implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long[] userIds;
	private String entitynumber;

	public Long[] getUserIds() {
		return userIds;
	}

	public void setUserIds(Long[] userIds) {
		this.userIds = userIds;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

}
