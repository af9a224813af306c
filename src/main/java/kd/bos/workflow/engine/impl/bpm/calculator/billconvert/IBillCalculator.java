package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * A way to work out the bills a business flow goes on with when an execution crosses a flow.
 */
public interface IBillCalculator {

	/**
	 * Builds the calculation context; a context with an empty type means this calculator does not
	 * handle the flow.
	 */
	BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow, Map<String, Object> extraVars);

	/**
	 * Works out the target bills for a context this calculator built.
	 */
	BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context);
}
