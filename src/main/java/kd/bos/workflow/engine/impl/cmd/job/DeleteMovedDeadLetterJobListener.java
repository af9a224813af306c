/*
 * Deletes wf_deadletterjob records by the primary keys given at construction once the command
 * context has closed; the other callbacks only write debug logs.
 */
package kd.bos.workflow.engine.impl.cmd.job;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.CommandContextCloseListener;

public class DeleteMovedDeadLetterJobListener implements CommandContextCloseListener {
	private static Log logger = LogFactory.getLog(DeleteMovedDeadLetterJobListener.class);
	private Object[] pks;
	public DeleteMovedDeadLetterJobListener(Object []pks) {
		this.pks = pks;
	}
	@Override
	public void closing(CommandContext commandContext) {
		logger.debug("enter closing");
	}

	@Override
	public void afterSessionsFlush(CommandContext commandContext) {
		logger.debug("enter afterSessionsFlush");
	}

	@Override
	public void closed(CommandContext commandContext) {
		// Deletion happens only in closed, so nothing is removed when the context ends through
		// closeFailure; the pks array is used as passed.
		MainEntityType type = EntityMetadataCache.getDataEntityType("wf_deadletterjob");
		DeleteServiceHelper.delete(type, pks);
	}

	@Override
	public void closeFailure(CommandContext commandContext) {
		logger.debug("enter closeFailure");
	}

}
