/*
 * Base for calculators that work from a known list of source bill keys. convert runs
 * convertRestBills directly when the generate-target flag is set. Otherwise it collects existing
 * target bills from the bill tracker and returns them unconverted when the close check passes. In
 * every other case it falls back to convertRestBills, which subclasses override. doBotpConversion
 * pushes the sources and saves the new bills, then submits and audits them as the after-operation
 * asks, through doOperation, which throws on any failure.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BillCloseConfig;
import kd.bos.workflow.bpmn.model.BillRelationshipModel;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizOperationException;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.util.WfCommonUtil;

/**
 * <p>
 * 需要确切单据map才能执行单据计算的节点特征，可继承该类进行处理.
 * </p>
 */
public abstract class ExplicitBillCalculator implements IBillCalculator {

	protected Log logger = LogFactory.getLog(getClass().getName());

	/**
	 * The tracker returns target ids grouped by entity number, and only the group for the
	 * context's target entity is kept. For example, {A:[1,2], B:[3]} with target A adds 1 and 2.
	 */
	protected void tryFindTargetBillBySource(Long[] sourceBills, ExecutionEntity execution, BillCalculatorCtx context,
			BillCalculatorResult result) {
		Map<String, HashSet<Long>> tgtBillMap = BFTrackerServiceHelper.findTargetBills(execution.getEntityNumber(),
				sourceBills);
		if (!tgtBillMap.isEmpty()) {
			String targetEntityNumber = context.getTagEntityNumber();
			for (Map.Entry<String, HashSet<Long>> entry : tgtBillMap.entrySet()) {
				String tenFromRet = entry.getKey();
				for (Long pk : entry.getValue()) {
					if (tenFromRet.equals(targetEntityNumber)) {
						result.addTargetBill(tenFromRet, pk);
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * 执行单据转化，返回转化后的单据.
	 * </p>
	 */
	@Override
	public BillCalculatorResult convert(ExecutionEntity execution, BillCalculatorCtx context) {
		BillCalculatorResult result = BillCalculatorResult.createInstance(context, execution);

		// The extra-variable map must be non-null; a missing flag counts as false.
		Object generageTarget = context.getExtraVariable().get(VariableConstants.ENABLEGENERATETARGET);
		boolean enableGenerateTarget = generageTarget == null ? false : (Boolean) generageTarget;
		if (enableGenerateTarget) {
			convertRestBills(result, execution, context);
			return result;
		}

		// 查找源单已经存在的目标单; the bill tracker holds long ids only, so sources with text keys
		// have none there.
		if (EntityMetadataCache.getDataEntityType(execution.getEntityNumber()).getPrimaryKey() instanceof LongProp) {
			// Each source key is parsed with Long.valueOf, so every key must be numeric text.
			Long[] billIds = new Long[context.getSrcPkIds().size()];
			int i = 0;
			for (String sp : context.getSrcPkIds())
				billIds[i++] = Long.valueOf(sp);

			tryFindTargetBillBySource(billIds, execution, context, result);
		}

		BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get("conversionInfo");
		BillCloseConfig billCloseConfig = (BillCloseConfig) context.getExtraVariable().get("billCloseConfig");

		// The close check runs only when targets already exist; with none, conversion follows.
		if (result.getTargetBills() != null && !result.getTargetBills().isEmpty()) {
			boolean flag = canCloseTask(execution, convInfo, billCloseConfig);
			// With several source keys, the other executions on the same keys must also be
			// closable before this one leaves.
			if (flag && context.getSrcPkIds().size() > 1) {
				// 这里如果有多条业务数据，需要做特殊考虑
				// 现在需要处理，如果某个业务数据已经触发单据计算，而当前完成也存在这个业务数据，则需要等到其他业务数据也完成计算才能继续后续
				List<ExecutionEntity> children = Context.getCommandContext().getExecutionEntityManager()
						.findChildExecutionsByProcessInstanceId(execution.getProcessInstanceId());
				if (children != null) {
					// Only children whose business key is among the sources and whose parent is a
					// bill execution are checked; the first one that fails stops the loop and
					// forces conversion.
					for (ExecutionEntity e : children) {
						if (context.getSrcPkIds().contains(e.getBusinessKey())) {
							if (e.getParent() != null && e.getParent().isBillExecution()) {
								flag = canCloseTask(e, convInfo, billCloseConfig);
								if (!flag)
									break;
							}

						}
					}
				}
			}
			// The existing targets are returned without converting anything.
			if (flag) {
				logger.debug("隐式转换能够直接离开");
				return result;
			}

		}

		// Reached when no target exists yet or a close check failed.
		convertRestBills(result, execution, context);
		return result;
	}

	/**
	 * A close condition set on the bill task takes precedence; only without one does BizFlowUtil
	 * decide from the conversion info. The condition is keyed by the execution's activity id.
	 */
	private boolean canCloseTask(ExecutionEntity execution, BillRelationshipModel convInfo,
			BillCloseConfig billCloseConfig) {
		if (billCloseConfig != null) {
			ConditionalRuleEntity closeCondition = billCloseConfig.getBillCloseCondition();
			if (closeCondition != null) {
				return ConditionUtil.hasTrueCondition(closeCondition, execution,
						String.format("bizFlow-billCloseCondition-%s", execution.getActivityId()));
			}
		}
		return BizFlowUtil.canCloseTask(execution, convInfo);
	}

	/**
	 * <p>
	 * 子类可以覆盖该方法实现单据转化逻辑
	 * </p>
	 */
	public void convertRestBills(BillCalculatorResult result, ExecutionEntity execution, BillCalculatorCtx context) {

	}

	protected void doBotpConversion(BillCalculatorCtx context, BillCalculatorResult result,
			Collection<String> aggregationPkCols, ExecutionEntity execution) {

		String srcEntityNumber = context.getSrcEntityNumber();
		String targetEntityNumber = context.getTagEntityNumber();

		// 执行单据转换
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityNumber);
		pushArgs.setTargetEntityNumber(targetEntityNumber);
		pushArgs.setHasRight(true);
		List<ListSelectedRow> rows = new ArrayList<ListSelectedRow>(aggregationPkCols.size());
		// 根据源单的主键类型构造正确类型的主键
		boolean isLongPk = EntityMetadataCache.getDataEntityType(srcEntityNumber).getPrimaryKey() instanceof LongProp;
		for (final String obj : aggregationPkCols) {
			ListSelectedRow row;
			if (isLongPk)
				row = new ListSelectedRow(Long.valueOf(obj), true);
			else
				row = new ListSelectedRow(obj, true);

			rows.add(row);
			String cacheKey = String.format("findbizobj_%s.%s", srcEntityNumber, row);
			Context.getCommandContext().getCachedDynamicObj().remove(cacheKey);// 先清除缓存

		}

		pushArgs.setSelectedRows(rows);

		BillRelationshipModel convInfo = (BillRelationshipModel) context.getExtraVariable().get("conversionInfo");
		// "automatch" leaves the rule list empty; any other value is used as the id of the push
		// rule.
		if (!("automatch".equals(convInfo.getConversionMethod()))) {
			pushArgs.getRuleIds().add(convInfo.getConversionMethod());
		}
		String startMsg = ResManager.loadKDString("开始执行botp单据转化，原单[{0}]Pks[{1}]，目标单[{2}]",
				"BotpBillCalculator_7", "bos-wf-engine",
				new Object[] { srcEntityNumber, WfUtils.listToString(aggregationPkCols, ","), targetEntityNumber });
		result.logInfo(startMsg);

		ConvertOperationResult convResult = ConvertServiceHelper.push(pushArgs);
		// The target type comes from the push result, and referenced base data is loaded along
		// with the new bills.
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(convResult.getTargetEntityNumber());
		List<DynamicObject> targetBillObjList = convResult.loadTargetDataObjects(new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				BusinessDataReader.loadRefence(objs, dType);// 加载基础资料.
			}
		}, targetMainType, true);

		String commitMsg = ResManager.loadKDString("botp单据转化完成，生成目标单[{0}]个，准备执行提交。", "BotpBillCalculator_8",
				"bos-wf-engine", new Object[] { targetBillObjList.size() });
		result.logInfo(commitMsg);
		// 执行提交操作
		if (!targetBillObjList.isEmpty()) {
			final DynamicObject[] targetBillObjs = targetBillObjList
					.toArray(new DynamicObject[targetBillObjList.size()]);
			// The entity number is taken from the first generated bill and used for every
			// operation and result entry.
			String entityNumber = targetBillObjs[0].getDataEntityType().getName();

			final Operations targetOperations = EntityMetadataCache
					.getDataEntityOperations(convResult.getTargetEntityNumber());
			final String opKey = context.getAfterOperation();

			// Save always runs. Submit runs for "submit" or "audit", and audit only for "audit",
			// each on the ids that passed the step before. For example, "audit" with 3 saved bills
			// submits those 3, then audits the 3 submitted.
			OperationResult opRet = doOperation(entityNumber, targetBillObjs, targetOperations.getSave(), null);
			boolean isSubmit = "submit".equalsIgnoreCase(opKey) || "audit".equalsIgnoreCase(opKey);

			if (isSubmit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
				opRet = doOperation(entityNumber, null, targetOperations.getSubmit(), opRet.getSuccessPkIds().toArray());
				boolean isAudit = "audit".equalsIgnoreCase(opKey);
				if (isAudit && opRet != null && WfUtils.isNotEmptyForCollection(opRet.getSuccessPkIds())) {
					doOperation(entityNumber, null, targetOperations.getAudit(),
							opRet.getSuccessPkIds().toArray());
				}

			}
			String endMsg = ResManager.loadKDString("执行操作[{0}]完毕。", "BotpBillCalculator_9", "bos-wf-engine",
					new Object[] { opKey });
			result.logInfo(endMsg);

			// doOperation throws on any partial failure, so reaching here means every bill passed
			// each step that ran.
			for (final DynamicObject d : targetBillObjList) {
				result.addTargetBill(entityNumber, d.getPkValue());
				result.addTargetBillOperation(d.getPkValue(), opKey);
			}
			result.setScuess(true);
			result.setConversionType("autoBotpConversion");
		} else {
			// An empty push result becomes an exception carrying the push message;
			// BotpBillCalculator.convertRestBills catches it and stores it on the result.
			KDBizException e = new KDBizException(WFErrorCode.billCalculateError(),
					String.format(ResManager.loadKDString("单据BOTP转化失败，原因：%s。",
							"BotpBillCalculator_4", "bos-wf-engine",
							new Object[] {}), convResult.getMessage()));
			logger.warn(result.getLogInfo());

			throw ExceptionUtil.createBotpCalcExeption(e, execution, context);
		}

	}

	private OperationResult doOperation(String entityNumber, DynamicObject[] targetBillObjs, String opKey,
			Object[] ids) {
		// The operation skips rights checks, interaction prompts and warnings, and is marked as
		// run by the workflow.
		OperateOption options = OperateOption.create();
		options.setVariableValue("WF", "TRUE");
		options.setVariableValue("ishasright", String.valueOf(true));
		options.setVariableValue("mutex_ignoremodify", "true");
		// 忽略交互
		options.setVariableValue("ignoreinteraction", String.valueOf(true));

		// 处理操作警告
		options.setVariableValue("ignorewarn", String.valueOf(true));

		OperationResult ret = null;
		// length is the input count, compared later with the number of ids that succeeded.
		int length = 0;
		if (targetBillObjs != null) {
			ret = WfCommonUtil.executeOperate(opKey, entityNumber, targetBillObjs, options);
			length = targetBillObjs.length;
		} else {
			ret = WfCommonUtil.executeOperate(opKey, entityNumber, ids, options);
			length = ids.length;
		}

		// A failed result, or fewer successes than inputs (say 2 of 3), throws with every error
		// and validation message joined; a null result is returned unchanged.
		if (ret != null && (!ret.isSuccess() || (length != ret.getSuccessPkIds().size()))) {
			StringBuilder ssb = new StringBuilder();
			List<IOperateInfo> errs = ret.getAllErrorOrValidateInfo();
			if (errs != null && !errs.isEmpty()) {
				for (IOperateInfo info : errs)
					ssb.append("\n").append(info.getTitle()).append(":").append(info.getMessage());
			}
			final WFBizOperationException bizErr = new WFBizOperationException(null,
					WFErrorCode.businessBizOperationError(), ssb.toString());
			bizErr.setOperationResult(ret);
			throw bizErr;
		}
		return ret;

	}

}
