/*
 * Claims a sequence flow whose bill relation is of the expression type and, at conversion,
 * evaluates that relation's expression once for each source key against the source bill's entity,
 * collecting the target bill keys under one target entity number. createBillContext stores the
 * relation in the context's extra variables and resolves the target entity; convert reads both
 * back, so convert works only on a context this class built with its type set. An empty result
 * raises WFBillCalcException instead of returning.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.calculator.ExpressionCalculatorUtil;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Finds the target bills with the expression of the flow's bill relation: evaluated on the source
 * bill, it gives the keys of the target bills (for example a field holding the target bill).
 */
public class ExpressionBillCalculator implements IBillCalculator {

	/**
	 * Type set on the contexts this calculator claims.
	 */
	public static final String TYPE = "expressionBillCalculate";
	/**
	 * Relation type on the flow's bill relation that this calculator answers to.
	 */
	private static final String RELATIONTYPE = "expressionTargetBills";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// With no flow the context comes back with no type and no source keys, so this calculator
		// does not handle it.
		if (incomgingFlow == null) {
			return ctx;
		}
		BillRelationshipModel relation = incomgingFlow.getBillRelationshipModel();
		// For any other relation type the type stays unset, yet the source fields below are still
		// filled.
		if (relation != null && RELATIONTYPE.equals(relation.getRelationType())) {
			ctx.setType(TYPE);
			Map<String, Object> extVars = new HashMap<>(1);
			extVars.put("relation", relation);
			ctx.setExtraVariable(extVars);
			// The target entity is resolved once here; convert uses it for every source key.
			ctx.setTagEntityNumber(getTargetEntityNumber(relation, incomgingFlow));
		}
		List<String> srcPks = new ArrayList<>(1);
		srcPks.add(execution.getBusinessKey());
		ctx.setSrcPkIds(srcPks);
		ctx.setSrcEntityNumber(execution.getEntityNumber());
		ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
		ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		return ctx;
	}

	/**
	 * The configured target range when it names one entity, else the entity of the target node.
	 */
	private String getTargetEntityNumber(BillRelationshipModel relation, SequenceFlow incomgingFlow) {
		// Only a non-empty range without a comma counts, so the split returns the whole range:
		// "bill_a" gives "bill_a", while "bill_a,bill_b" falls through to the target node's
		// entity.
		if (WfUtils.isNotEmpty(relation.getTargetBillRage()) && !relation.getTargetBillRage().contains(",")) {
			return relation.getTargetBillRage().split(",")[0];
		}
		if (incomgingFlow.getTargetFlowElement() instanceof IEntitySupport) {
			return ((IEntitySupport) incomgingFlow.getTargetFlowElement()).getEntityNumber();
		}
		if (incomgingFlow.getTargetFlowElement() instanceof AutoTask) {
			// An auto task holds an entity id, so its number is looked up in metadata.
			return MetadataDao.getNumberById(((AutoTask) incomgingFlow.getTargetFlowElement()).getEntityId());
		}
		// Null when the target node neither supports an entity nor is an auto task; target bills
		// are then added under a null entity number.
		return null;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		result.setConversionType(BillCalculatorResult.CONVERSIONTYPE_EXPRESSCONVERSION);
		// Reads back the relation that createBillContext put in the extra variables.
		BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
		String targetEntityNumber = context.getTagEntityNumber();
		for (String srcPk : context.getSrcPkIds()) {
			// Each key is evaluated against the execution's entity number, not against the
			// context's source entity number.
			Object value = ExpressionCalculatorUtil.parseValue(srcPk, execution.getEntityNumber(), relation.getExpression());
			addTargetBills(result, targetEntityNumber, value);
		}
		// Fails instead of returning an empty success; the message arguments read the source and
		// target node ids, so both flow elements must be set on the context.
		if (result.getTargetBills().isEmpty()) {
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[] { BillCalculatorResult.CONVERSIONTYPE_EXPRESSCONVERSION,
					execution.getEntityNumber(), execution.getBusinessKey(), targetEntityNumber, context.getSrcFlowElement().getId(),
					context.getTargetFlowElement().getId(), ResManager.loadKDString("单据计算失败，表达式没有算出目标单。", "ExpressionBillCalculator_1", "bos-wf-engine") });
		}
		result.setScuess(true);
		return result;
	}

	/**
	 * Flattens an expression value into keys: null adds nothing, a DynamicObject adds its primary
	 * key, a collection recurses per item, and anything else is read as a comma list, so " 1001,
	 * ,1002" adds "1001" and "1002" and drops the blank.
	 */
	private void addTargetBills(BillCalculatorResult result, String targetEntityNumber, Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof DynamicObject) {
			result.addTargetBill(targetEntityNumber, ((DynamicObject) value).getPkValue());
		} else if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				addTargetBills(result, targetEntityNumber, item);
			}
		} else {
			for (String pk : value.toString().split(",")) {
				if (WfUtils.isNotEmpty(pk.trim())) {
					result.addTargetBill(targetEntityNumber, pk.trim());
				}
			}
		}
	}
}
