/*
 * Handles executions flagged with the self-executions variable. createBillContext sets TYPE only
 * while that variable exists, and convert returns a result with no target bills and removes the
 * variable, so each flag is used up by one convert call.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;

public class SelfBillCalculator implements IBillCalculator {
	
	public final static String TYPE = "selfBillCalculator";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution,SequenceFlow incomgingFlow,Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// Only the variable's presence matters; its value is never read.
		if(execution.getVariable(VariableConstants.VAR_SELFEXCEUTIONS) != null) {
			ctx.setType(TYPE);
		}
		// Flow elements are filled in even when no type was set.
		if(incomgingFlow!=null){
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		// After removal, a later createBillContext on this execution sets no type unless the
		// variable is set again.
		execution.removeVariable(VariableConstants.VAR_SELFEXCEUTIONS);
		return result;
	}

}
