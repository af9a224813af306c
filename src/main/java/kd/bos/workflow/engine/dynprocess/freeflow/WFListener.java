/*
 * Serializable bean for one listener. WFProcess and WFUserTask keep lists of these as execution
 * listeners, and WFAuditTask keeps a list as task listeners.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * A listener of a free-flow process or node: the event it listens to and what it runs.
 */
public class WFListener implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String event;
	private String operation;
	/**
	 * implementation and implementationType are separate strings. Nothing here checks that they
	 * agree, or that either one is set.
	 */
	private String implementation;
	private String implementationType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public String getImplementationType() {
		return implementationType;
	}

	public void setImplementationType(String implementationType) {
		this.implementationType = implementationType;
	}

}
