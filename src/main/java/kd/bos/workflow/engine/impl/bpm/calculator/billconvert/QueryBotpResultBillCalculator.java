/*
 * Finds the bills already generated from an execution's source bills by reading recorded
 * conversion relations, without running any conversion. createBillContext tags the context with
 * TYPE and stores the relationship model under "relation" only when the incoming flow's relation
 * type is the query-targets type. convert reads that entry back, so it depends on a context built
 * that way. convert resolves the target entity range, queries direct target bills of the source
 * keys, keeps only those in range that are not sources themselves, and throws when none remain.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.bpm.calculator.billrelation.BillRelationHelper;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFBillCalcException;
import kd.bos.workflow.exception.WFErrorCode;

public class QueryBotpResultBillCalculator implements IBillCalculator {
	
	/**
	 * The same literal is matched in BillCalculatorResult.isStopContinueNoTargetBills, so renaming
	 * it here alone changes how its results are classified.
	 */
	public final static String TYPE = "queryBotpResultBillCalculate";
	protected Log logger = LogFactory.getLog(this.getClass().getName());

	@Override
	public BillCalculatorCtx createBillContext(ExecutionEntity execution,SequenceFlow incomgingFlow,Map<String, Object> extraVars) {
		BillCalculatorCtx ctx = new BillCalculatorCtx();
		// With no incoming flow or no relationship model, the context comes back with no type, no
		// flow elements and no extra variables.
		if(incomgingFlow!=null && incomgingFlow.getBillRelationshipModel() != null){
			
			BillRelationshipModel relation = incomgingFlow.getBillRelationshipModel();
			if(relation != null) {
				// Other relation types still receive the flow elements below, but get no type and
				// no "relation" entry.
				if(BillConvertConstant.RELATIONTYPE_QUERYBOTPTARGETBILLS.equals(relation.getRelationType())) {
					ctx.setType(TYPE);
					Map<String, Object> extVars =new HashMap<String, Object>();
					extVars.put("relation", relation);
					ctx.setExtraVariable(extVars);
				}
			}
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
			return ctx;
		}
		return ctx;
	}

	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);
		BillRelationshipModel relation  = (BillRelationshipModel) context.getExtraVariable().get("relation");
		// The range is a comma-separated list of entity numbers; it bounds the query and also
		// filters the returned entries below.
		String targetBillRageStr = relation.getTargetBillRage();
		// An empty configured range falls back to the target element's entity number; the AutoTask
		// branch likewise runs only when the range is empty.
		if(WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() != null
				&& context.getTargetFlowElement() instanceof IEntitySupport) {
			// This test comes first, so an AutoTask that also implements IEntitySupport takes this
			// branch.
			targetBillRageStr = ((IEntitySupport)context.getTargetFlowElement()).getEntityNumber();
		}else if(WfUtils.isEmpty(targetBillRageStr) && context.getTargetFlowElement() instanceof AutoTask) {
			// AutoTask 只保存实体ID，需转换为实体编码
			String entityId = ((AutoTask)context.getTargetFlowElement()).getEntityId();
			targetBillRageStr = MetadataDao.getNumberById(entityId);
		}
		// If the range is still null here, the query is skipped and the empty result triggers the
		// exception at the end.
		if(targetBillRageStr != null) {
			List<String> srcPks = new ArrayList<String>();
			// Explicit source keys from the context take priority; otherwise the execution's
			// business key is the only source, queried under the execution's entity number.
			if(context.getSrcPkIds() !=null && !context.getSrcPkIds().isEmpty()) {
				srcPks.addAll(context.getSrcPkIds());
			}else {// 未指定源单时，取自身为源
				srcPks.add(execution.getBusinessKey());
			}
			Map<String, Set<String>> targetBillMaps = BillRelationHelper.get().getDirectTargetBill(srcPks, execution.getEntityNumber(), targetBillRageStr);
			// Splitting "a,b" gives [a, b]; entries are compared exactly, with no trimming.
			List<String> targetBillRage = Arrays.asList(targetBillRageStr.split("\\,"));
			for(Map.Entry<String, Set<String>> entry : targetBillMaps.entrySet()) {
				String targetEntityNumber = entry.getKey();
				for(Object pk : entry.getValue()) {
					// Both checks must pass: a key that is itself a source is dropped, and so is
					// any entity number outside the range list.
					if(!srcPks.contains(pk) && targetBillRage.contains(targetEntityNumber)) {// 目标单据不能为源单
						result.addTargetBill(targetEntityNumber, pk);
						logger.debug(String.format("targetBill[%s],targetEntityNumber[%s]",pk,targetEntityNumber));
					}
				}
			}
		}
		// An empty result counts as failure; the exception carries the conversion type, entity
		// number, business key, range and the source and target element ids.
		if(result.getTargetBills().isEmpty()) {
			throw new WFBillCalcException(WFErrorCode.billCalcExcpetion(), new Object[] {BillCalculatorResult.CONVERSIONTYPE_QUERYBOTPCONVERSION,execution.getEntityNumber(),execution.getBusinessKey(),targetBillRageStr,context.getSrcFlowElement().getId(),context.getTargetFlowElement().getId(), ResManager.loadKDString("单据计算失败，竟然没有目标单。","BotpBillCalculator_5","bos-wf-engine")});
			
		}
		return result;
	}
}
