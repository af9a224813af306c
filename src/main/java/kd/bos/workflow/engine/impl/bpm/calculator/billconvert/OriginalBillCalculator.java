/*
 * Claims every flow by always setting its type and carries the execution's own bill through as
 * both source and target, so conversion gives a successful result marked as no conversion, with no
 * target bills added by this class.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * The last resort: a flow no other calculator claims goes on with the execution's own bill, without
 * any conversion.
 */
public class OriginalBillCalculator implements IBillCalculator {

	public static final String TYPE = "originalBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// The type is set unconditionally, unlike the other calculators, so this one claims any
		// flow, even a null one.
		ctx.setType(TYPE);
		List<String> srcPks = new ArrayList<>(1);
		srcPks.add(execution.getBusinessKey());
		ctx.setSrcPkIds(srcPks);
		ctx.setSrcEntityNumber(execution.getEntityNumber());
		// Target entity equals the source entity because the bill goes on unchanged.
		ctx.setTagEntityNumber(execution.getEntityNumber());
		if (incomgingFlow != null) {
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		result.setConversionType(BillCalculatorResult.CONVERSIONTYPE_NOCONVERSION);
		result.setScuess(true);
		return result;
	}
}
