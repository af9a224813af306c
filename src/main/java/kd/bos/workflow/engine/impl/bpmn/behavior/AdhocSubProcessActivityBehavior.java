package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.ValuedDataObject;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;

/**
 * An ad-hoc sub process: it becomes a scope with its data objects as local variables and waits;
 * its nodes are started on demand, and it completes when its completion condition holds (see
 * TakeOutgoingSequenceFlowsOperation).
 */
public class AdhocSubProcessActivityBehavior extends AbstractBpmnActivityBehavior implements SubProcessActivityBehavior {

	private static final long serialVersionUID = 1L;

	@Override
	public void execute(DelegateExecution execution) {
		SubProcess subProcess = (SubProcess) execution.getCurrentFlowElement();
		// Marked as a scope, so the variables set below are local to the sub process execution.
		execution.setScope(true);
		Map<String, Object> dataObjectVars = new HashMap<String, Object>();
		// A sub process without data objects is allowed.
		if (subProcess.getDataObjects() != null) {
			for (ValuedDataObject dataObject : subProcess.getDataObjects()) {
				// A later data object with the same name overwrites an earlier one.
				dataObjectVars.put(dataObject.getName(), dataObject.getValue());
			}
		}
		// Nothing is written when there are no data objects.
		if (!dataObjectVars.isEmpty()) {
			execution.setVariablesLocal(dataObjectVars);
		}
	}

	@Override
	public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) throws Exception {
		// Nothing to do before the sub process completes.
	}

	@Override
	public void completed(DelegateExecution execution) throws Exception {
		// Goes through the multi-instance behaviour when there is one.
		leave(execution);
	}
}
