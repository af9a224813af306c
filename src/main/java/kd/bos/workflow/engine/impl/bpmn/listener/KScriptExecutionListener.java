/*
 * Execution listener adding only a serial version to AbstractExtItfExecutionListener.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

public class KScriptExecutionListener extends AbstractExtItfExecutionListener {
	private static final long serialVersionUID = 1L;
	
}
