package kd.bos.workflow.engine.extitf;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.IBusinessContext;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.engine.dynprocess.CustomizedAuditResult;
import kd.bos.workflow.engine.dynprocess.JointResultInfo;

/**
 * A workflow plug-in: participant calculation, notification on passing a node, flow record
 * formatting, withdraw control and the joint audit result of a third party. Every method has a
 * neutral default, so a plug-in overrides only what it handles.
 */
public interface IWorkflowPlugin {

	/**
	 * The participants of a node computed from the running execution.
	 */
	default List<Long> calcUserIds(AgentExecution execution, DynamicObject pme, DynamicObject businessModel) {
		// The default is null, not an empty list, so callers must check for null before reading
		// participants.
		return null;
	}

	/**
	 * The participants of a node computed from the bill.
	 */
	default List<Long> calcUserIds(DynamicObject pme, @EntityNumberParam String entityNumber, DynamicObject businessModel) {
		// The entity number is marked so the plug-in executor can pick the application's service
		// to call.
		return null;
	}

	/**
	 * The participants of a node computed from the bill's id.
	 */
	default List<Long> calcUserIds(DynamicObject pme, @EntityNumberParam String entityNumber, String businessKey) {
		// businessKey is the bill's id as a String. Like the other overloads, this returns null by
		// default.
		return null;
	}

	/**
	 * Called on passing a node. It does nothing by default.
	 */
	default void notify(AgentExecution execution) {
	}

	/**
	 * The withdraw counterpart of notify. It also does nothing by default.
	 */
	default void notifyByWithdraw(AgentExecution execution) {
	}

	/**
	 * Formats one flow record before it is shown; by default the record is shown as it is.
	 */
	default IApprovalRecordItem formatFlowRecord(IApprovalRecordItem record) {
		return record;
	}

	/**
	 * Whether the process may be withdrawn; by default it may.
	 */
	default boolean canWithdraw(IBusinessContext businessContext) {
		// A plug-in that returns false here blocks the withdraw.
		return true;
	}

	/**
	 * The result of a joint audit decided by a third-party business; by default there is none.
	 */
	default CustomizedAuditResult getJointAuditResult(AgentExecution execution, JointResultInfo jointResultInfo) {
		// Null is distinct from a result whose over is false, so callers must handle both.
		return null;
	}
}
