package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

/**
 * A bill made by hand from upstream bills (pushed or drawn) is mounted on the executions of its
 * source bills waiting for it: the target bill is the one handed to the conversion, and the source
 * executions are the ones marked "upExecutions".
 */
public class ManualMountMultiSrcsBillCalculator implements IBillCalculator {

	public static final String TYPE = "manualMountMultiSrcsBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		// The type stays empty without the mark, so the calculator does not claim the flow.
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// Only the presence of the mark matters, not its value.
		if (execution.getTransientVariable(VariableConstants.VAR_UPEXCEUTIONS) != null) {
			ctx.setType(TYPE);
		}
		// The source is always the execution's own bill, one key.
		List<String> srcPks = new ArrayList<>(1);
		srcPks.add(execution.getBusinessKey());
		ctx.setSrcPkIds(srcPks);
		ctx.setSrcEntityNumber(execution.getEntityNumber());
		// The flow may be null, since only the mark decides.
		if (incomgingFlow != null) {
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		}
		return ctx;
	}

	/**
	 * Gives no target bills of its own: the conversion goes on with the bill it was handed.
	 */
	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		// The mark applies to one conversion only.
		execution.removeTransientVariable(VariableConstants.VAR_UPEXCEUTIONS);
		// Always succeeds. An empty target list is no error here, unlike the expression and
		// plug-in calculators.
		result.setScuess(true);
		return result;
	}
}
