/*
 * Claims flows whose bill relation is of the plug-in type and, at conversion, asks a business
 * plug-in, called through the workflow service of the source entity's application, for the target
 * bills. The returned map of entity number to key collection is copied into the result entry by
 * entry, and a missing or empty answer fails with WFBillCalcException. convert depends on the
 * relation that createBillContext placed in the context's extra variables.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.workflow.api.IWorkflowService;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

/**
 * Lets the plug-in of the flow's bill relation name the target bills. The plug-in runs in the
 * application of the source bill, as calcTargetBills(execution), and answers the target bill keys
 * by entity number.
 */
public class PluginBillCalculator implements IBillCalculator {

	public static final String TYPE = "pluginBillCalculate";
	private static final String RELATIONTYPE = "pluginTargetBills";

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// No flow: an untyped context with no source keys, so this calculator does not handle it.
		if (incomgingFlow == null) {
			return ctx;
		}
		BillRelationshipModel relation = incomgingFlow.getBillRelationshipModel();
		if (relation != null && RELATIONTYPE.equals(relation.getRelationType())) {
			ctx.setType(TYPE);
			Map<String, Object> extVars = new HashMap<>(1);
			extVars.put("relation", relation);
			ctx.setExtraVariable(extVars);
		}
		List<String> srcPks = new ArrayList<>(1);
		srcPks.add(execution.getBusinessKey());
		ctx.setSrcPkIds(srcPks);
		ctx.setSrcEntityNumber(execution.getEntityNumber());
		ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
		ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
		return ctx;
	}

	@SuppressWarnings("unchecked")
	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		BillRelationshipModel relation = (BillRelationshipModel) context.getExtraVariable().get("relation");
		// The plug-in setting is JSON; its "value" names the plug-in.
		JSONObject json = (JSONObject) JSONObject.parse(relation.getPlugin());
		String plugin = json.getString("value");
		// The plug-in runs in the application that owns the source bill's entity, found through
		// the entity metadata.
		String appId = EntityMetadataCache.getDataEntityType(execution.getEntityNumber()).getAppId();
		// Calls invokeBizPlugin with the plug-in name, the method name calcTargetBills and the
		// execution as its only argument; the answer is cast unchecked to a map of entity number
		// to keys.
		Map<String, Collection<Object>> targetBills = (Map<String, Collection<Object>>) DispatchServiceHelper
				.invokeBOSServiceByAppId(appId, IWorkflowService.class.getSimpleName(), "invokeBizPlugin",
						new Object[] { plugin, "calcTargetBills", new Object[] { execution } });
		// A null answer adds nothing and so ends in the exception below, like an empty one.
		if (targetBills != null) {
			for (Map.Entry<String, Collection<Object>> entry : targetBills.entrySet()) {
				for (Object pk : entry.getValue()) {
					result.addTargetBill(entry.getKey(), pk);
				}
			}
		}
		// The plug-in name fills the argument slot where the expression calculator puts the target
		// entity number.
		if (result.getTargetBills().isEmpty()) {
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[] { TYPE, execution.getEntityNumber(),
					execution.getBusinessKey(), plugin, context.getSrcFlowElement().getId(), context.getTargetFlowElement().getId(),
					ResManager.loadKDString("单据计算失败，插件没有给出目标单。", "PluginBillCalculator_1", "bos-wf-engine") });
		}
		result.setScuess(true);
		return result;
	}
}
