/*
 * Execution listener whose behaviour comes wholly from AbstractExtItfExecutionListener.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

public class PluginExecutionListener extends AbstractExtItfExecutionListener {

	private static final long serialVersionUID = 1L;

}
