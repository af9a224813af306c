/*
 * Builds and runs bill conversions through BOTP push rules. createBillContext claims the flow only
 * when its relationship is of the BOTP target-bills type and its target node carries an entity or
 * is an auto task. In that case it records the target entity, the conversion info, the
 * generate-target flag and the after-operation. For any non-null flow it also stores the close
 * config of the nearest bill task. convertRestBills pushes only in "auto" conversion mode and puts
 * any runtime failure on the result instead of throwing it.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.bpmn.model.BillTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IEntitySupport;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.billconv.BillConvertConstant;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBillCalcException;

/**
 * <p>
 * 通过BOTP执行单据转化
 * </p>
 */
public class BotpBillCalculator extends ExplicitBillCalculator {
	public static final String TYPE = "botpBillCalculate";

	@Override
	public BillCalculatorCtx createBillContext(final ExecutionEntity execution, final SequenceFlow incomgingFlow,
			final Map<String, Object> extraVars) {

		// A null map is treated as empty, so the lookups below need no null check.
		final Map<String, Object> extraVars0 = extraVars == null ? Collections.<String, Object>emptyMap() : extraVars;

		final BillCalculatorCtx ctx = new BillCalculatorCtx();
		final String entityNumber = execution.getEntityNumber();
		// A "targetBusinesskeys" list replaces the sources; without it the execution's own
		// business key is the only source.
		List<String> srcPks = (List<String>) extraVars0.get("targetBusinesskeys");

		if (srcPks == null) {
			srcPks = new ArrayList<String>(1);
			srcPks.add(execution.getBusinessKey());
		}
		ctx.setSrcPkIds(srcPks);

		if (incomgingFlow != null) {

			BillRelationshipModel billReationInfo = incomgingFlow.getBillRelationshipModel();

			// Only this branch sets the type; when it is skipped, the factory goes on to the next
			// calculator.
			if (billReationInfo != null && BillConvertConstant.RELATIONTYPE_BOTPTARGETBILLS.equals(billReationInfo.getRelationType())
					&& incomgingFlow.getTargetFlowElement() != null) {
				FlowElement targetFlowElement = incomgingFlow.getTargetFlowElement();
				// 人工节点和自动流程节点的目标单计算
				if (targetFlowElement instanceof IEntitySupport) {
					// IEntitySupport is tested first, so a node matching both checks takes this
					// branch.
					ctx.setTagEntityNumber(((IEntitySupport) targetFlowElement).getEntityNumber());
					ctx.setType(BotpBillCalculator.TYPE);
					// convert and convertRestBills read back "conversionInfo" and the
					// generate-target flag.
					Map<String, Object> extraVariable = new HashMap<>(2);
					extraVariable.put("conversionInfo", billReationInfo);
					extraVariable.put(VariableConstants.ENABLEGENERATETARGET, incomgingFlow.isEnableGenerateTarget());
					ctx.setExtraVariable(extraVariable);
					ctx.setAfterOperation(billReationInfo.getAfteroperation());
				} else if (targetFlowElement instanceof AutoTask) {
					// An auto task holds an entity id, which is mapped to its entity number
					// through metadata.
					String entityId = ((AutoTask) targetFlowElement).getEntityId();
					ctx.setTagEntityNumber(MetadataDao.getNumberById(entityId));
					ctx.setType(BotpBillCalculator.TYPE);
					Map<String, Object> extraVariable = new HashMap<>(2);
					extraVariable.put("conversionInfo", billReationInfo);
					extraVariable.put(VariableConstants.ENABLEGENERATETARGET, incomgingFlow.isEnableGenerateTarget());
					ctx.setExtraVariable(extraVariable);
					ctx.setAfterOperation(billReationInfo.getAfteroperation());
				}
			}

			// Source and target elements are recorded whenever a flow is given, even when the
			// relationship is not BOTP.
			ctx.setTargetFlowElement(incomgingFlow.getTargetFlowElement());
			ctx.setSrcFlowElement(incomgingFlow.getSourceFlowElement());
			FlowElement element = null;
			// The nearest bill task's close config goes under "billCloseConfig". The
			// extra-variable map is created here when the BOTP branch did not make one.
			final String billTaskId = BizFlowUtil.findClosestBillTaskId(execution.getId(), incomgingFlow);
			if (WfUtils.isNotEmpty(billTaskId)) {
				final BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(execution.getProcessDefinitionId(),
						execution.getSchemeId(), execution.getProcessInstanceId());
				element = bpmnModel.getFlowElement(billTaskId);
			}
			if (element instanceof BillTask) {
				BillTask billTask = (BillTask) element;
				Map<String, Object> variable = ctx.getExtraVariable();
				if (variable == null) {
					variable = new HashMap<>();
					ctx.setExtraVariable(variable);
				}
				variable.put("billCloseConfig", billTask.getBillCloseConfig());
			}

		}
		// The source entity is always the execution's own entity, even when the source keys came
		// from extraVars.
		ctx.setSrcEntityNumber(entityNumber);
		return ctx;
	}

	@Override
	public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context) {
		try {
			// This expects a context from createBillContext's BOTP branch, where "conversionInfo"
			// is set.
			BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get("conversionInfo");
			if ("auto".equals(convInfo.getConversionMode())) {
				doBotpConversion(context, result, context.getSrcPkIds(), execution);
			} else {
				// 记录手动转化类型
				result.setConversionType("manualConversion");
			}
		} catch (RuntimeException e) {
			// A WFBillCalcException is kept as is and any other runtime exception is wrapped with
			// the execution and context. The stack trace goes into the result log, and the method
			// returns normally.
			if (e instanceof WFBillCalcException)
				result.setException(e);
			else
				result.setException(ExceptionUtil.createBotpCalcExeption(e, execution, context));
			result.logInfo(WfUtils.getExceptionStacktrace(e));

		}
	}

}
