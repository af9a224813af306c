/*
 * Abstract base for task-completion commands; it fixes the result type to String and hands the
 * task id to NeedsActiveTaskCmd.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import kd.bos.workflow.engine.impl.cmd.NeedsActiveTaskCmd;

public abstract class AbstractCompleteTaskCmd extends NeedsActiveTaskCmd<String> {

	private static final long serialVersionUID = 1L;

	public AbstractCompleteTaskCmd(Long taskId) {
		super(taskId);
	}
}
