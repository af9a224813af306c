/*
 * Delegation states: pending and resolved.
 */
package kd.bos.workflow.engine.task;

public enum DelegationState {

	    PENDING,
	    RESOLVED
	    
}
