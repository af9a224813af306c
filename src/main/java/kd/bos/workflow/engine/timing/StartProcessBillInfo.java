/*
 * A serializable bean naming one bill for a process start by schedule: the entity number, the
 * business key and the initiator. All three are Strings, the initiator included, and are stored as
 * set with no checks.
 */
package kd.bos.workflow.engine.timing;

import java.io.Serializable;

/**
 * 定时启动流程时的一张单据：实体编码、业务主键与发起人。
 */
public class StartProcessBillInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityNumber;
	private String businessKey;
	private String initiator;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getBusinessKey() {
		return businessKey;
	}

	public void setBusinessKey(String businessKey) {
		this.businessKey = businessKey;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

}
