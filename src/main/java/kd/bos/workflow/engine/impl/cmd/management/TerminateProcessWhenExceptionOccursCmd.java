/*
 * Ends a process instance abnormally after an error. The payload supplies the element id, error
 * code and message. execute checks that the instance exists and has not ended, finds the execution
 * to stop, skips it with the abnormal-termination type, and then writes the formatted error to the
 * detail log for that element.
 */
package kd.bos.workflow.engine.impl.cmd.management;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * 异常终止流程
 */
public class TerminateProcessWhenExceptionOccursCmd extends AbandonProcessCmd {

	/**
	 * Never null: a null argument is replaced by an empty map, so the payload.get calls in execute
	 * always have a map to read from.
	 */
	private Map<String, Object> payload;

	public TerminateProcessWhenExceptionOccursCmd(Long proInstanceId, Map<String, Object> payload) {
		super(proInstanceId);
		this.payload = payload != null ? payload : new HashMap<String, Object>();
	}

	@Override
	public Void execute(CommandContext commandContext) {
		if (WfUtils.isEmpty(proInstanceId)) {
			logger.warn("ProcessInstanceId is empty.");
			return null;
		}
		HistoricProcessInstanceEntity proInst = commandContext
				.getHistoricProcessInstanceEntityManager().findById(proInstanceId, "endTime");
		// The end time is the only historic field loaded. An instance that is missing or already
		// ended is only logged.
		if (proInst != null && proInst.getEndTime() == null) {
			ExecutionEntity destExecution = this.getDestExecution(commandContext);
			if (destExecution == null) {
				logger.warn(String.format(
						"Execution can not found, may be it is finished. ProcessInstanceId: %s ", proInstanceId));
				return null;
			}
			String activityId = (String) payload.get("elementId");
			String exceptionMsg = (String) payload.get("exceptionMessage");
			// The error code is stored as the deleteReason variable before the skip.
			destExecution.setVariable("deleteReason", payload.get("errorCode"));
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.put(VariableConstants.DYNTYPE, VariableConstants.DYNTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS);
			// The localized abnormal-termination text is stored as a JSON string.
			variables.put(VariableConstants.DYNTYPENAME, SerializationUtils
					.toJsonString(WFMultiLangConstants.getAbendText()));
			this.skipTaskAndContinue(commandContext, destExecution, variables);
			// Example: errorCode E1 and message "boom" give "errorCode=E1;errorMsg=boom". An empty
			// or null message is passed on unchanged.
			if (WfUtils.isNotEmpty(exceptionMsg)) {
				exceptionMsg = String.format("errorCode=%s;errorMsg=%s", payload.get("errorCode"),
						exceptionMsg);
			}
			commandContext.getDetailLogEntityManager().updateErrorMessage(commandContext,
					proInstanceId, activityId, exceptionMsg);
		} else {
			logger.warn(String.format("The process instance %s does not exist or has already ended.", proInstanceId));
		}
		return null;
	}
}
