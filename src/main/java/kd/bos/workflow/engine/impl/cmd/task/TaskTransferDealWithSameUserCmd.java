/*
 * Deletes, through DeleteServiceHelper, the wf_hiparticipant rows of coordinate type on one task
 * for the given transferer user ids, then returns null.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 任务转办后，删除转办人在该任务上的协同参与记录。
 *
 */
public class TaskTransferDealWithSameUserCmd implements Command<Void>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 任务ID
	 */
	private Long taskId;

	/**
	 * 转办人userId
	 */
	private List<Long> transfererIds;

	public TaskTransferDealWithSameUserCmd(Long taskId, List<Long> transfererIds) {
		this.taskId = taskId;
		this.transfererIds = transfererIds;
	}
	
	@Override
	public Void execute(CommandContext commandContext) {
		QFilter q1 = new QFilter("taskid", "=", taskId);
		QFilter q2 = new QFilter("type", "=", "coordinate");
		QFilter q3 = new QFilter("userid", "in", transfererIds);
		// The three filters are combined, so only rows that match the task, the coordinate type
		// and one of the listed users are removed.
		DeleteServiceHelper.delete("wf_hiparticipant", new QFilter[] { q1, q2, q3 });

		return null;
	}
}
