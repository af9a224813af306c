package kd.bos.workflow.api;

/**
 * The business context a plug-in is asked about (a bill, a process), handed to plug-in decisions
 * such as whether a process may be withdrawn.
 */
public interface IBusinessContext {
}
