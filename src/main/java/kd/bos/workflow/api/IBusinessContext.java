package kd.bos.workflow.api;

/**
 * The business context a plug-in is asked about (a bill, a process), handed to plug-in decisions
 * such as whether a process may be withdrawn.
 */
public interface IBusinessContext {

	/** The entity number of the bill. */
	String getEntityNumber();

	/** The business key (the id) of the bill. */
	String getBusinessKey();
}
