/*
 * Execution listener that asks the current command context's message service to send the process
 * instance id and event name asynchronously.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class MessageChannelProcessListener implements ExecutionListener {

	private static final long serialVersionUID = 1L;
	
	private static Log logger = LogFactory.getLog(MessageChannelProcessListener.class);
	
	@Override
	public void notify(AgentExecution execution) {
		try {
			CommandContext ctx = Context.getCommandContext();
			// Without an active command context nothing is sent.
			if (ctx != null) {
				ctx.getMessageService()
						.sendProcessInstanceAsync(execution.getProcessInstanceId(),execution.getEventName());
			}
		} catch (Exception e) {
			// Any failure is logged at debug level and swallowed, so the process execution goes
			// on.
			logger.debug("MessageChannelProcessListener is error: " + WfUtils.getExceptionStacktrace(e));
		}
	}

}
