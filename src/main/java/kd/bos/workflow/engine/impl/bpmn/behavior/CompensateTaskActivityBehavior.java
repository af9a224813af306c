/*
 * Runs the compensation operations configured on a compensate task node, then always continues
 * with the standard task execution. Compensation runs only when
 * DynamicFlowUtil.isNextNodeTerminateExceptAuditAbort returns false, the node has operations, and
 * the execution holds a local compensation error code. Each operation whose error code matches is
 * then invoked through AutoTaskUtil against the node's entity id.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.List;

import kd.bos.workflow.bpmn.model.CompensateOperation;
import kd.bos.workflow.bpmn.model.CompensateTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;

/**
 * <p>
 * 撤销任务
 */

public class CompensateTaskActivityBehavior extends TaskActivityBehavior {
	protected CompensateTask compensateTask;

	public CompensateTaskActivityBehavior(CompensateTask compensateTask) {
		this.compensateTask = compensateTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// When the helper returns true, all compensation is skipped, but super.execute below still
		// runs.
		if (!DynamicFlowUtil.isNextNodeTerminateExceptAuditAbort((ExecutionEntity) execution)) {
			List<CompensateOperation> operations = compensateTask.getOperations();
			String entityId = compensateTask.getEntityId();
			String errorCode = (String) execution.getVariableLocal(VariableConstants.VAR_COMPENSATION_ERRORCODE);
			// A null or empty operation list, or no error code in the execution's local variables,
			// leaves nothing to compensate.
			if (operations != null && !operations.isEmpty() && WfUtils.isNotEmpty(errorCode)) {
				replaceServiceExecutor(execution, compensateTask);
				execution.setEventName("compensateTask");
				for (CompensateOperation op : operations) {
					if (op == null) {
						continue;
					}
					// Codes must match exactly, so error code E1 runs the E1 entries and skips E2.
					// Several matching entries all run, in list order.
					if (!errorCode.equals(op.getErrorCode())) {
						continue;
					}
					if (WfUtils.isNotEmpty(op.getOperation()))
						AutoTaskUtil.executeItemExternalInterface(op.getOperation(), entityId, execution, false);
				}
			}
		}
		// Reached in every case, whether or not any compensation ran.
		super.execute(execution);
	}

}
