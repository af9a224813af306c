/*
 * Keeps one shared, ordered registry of bill calculators keyed by type string and uses it in two
 * steps. buildContext offers the execution, the incoming flow and the extra variables to each
 * calculator in registration order and keeps the first context whose type is not empty. execute
 * then looks up the calculator registered under that context's type and hands the conversion to
 * it, so a context from buildContext should be passed back to execute unchanged.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorCtx;
import kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo.BillCalculatorResult;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFException;

/**
 * <p>
 * 生成单据计算的工厂，构造单据计算上下文信息
 * </p>
 */
public class BillCalculatorFactory {

	private Log logger = LogFactory.getLog(getClass());

	private static BillCalculatorFactory instance;

	private Map<String, IBillCalculator> billCalculators;

	private BillCalculatorFactory() {
		// LinkedHashMap keeps insertion order, and that order decides which calculator wins in
		// buildContext: the plugin calculator is asked first and the original-bill calculator
		// last.
		this.billCalculators = new LinkedHashMap<String, IBillCalculator>(16);
		// 单据插件计算器
		billCalculators.put("pluginBillCalculate", new PluginBillCalculator());
		// 单据条件表达式计算器
		billCalculators.put("expressionBillCalculate", new ExpressionBillCalculator());
		// 查找BOTP队列获取目标单
		billCalculators.put("queryBotpResultBillCalculate", new QueryBotpResultBillCalculator());
		// 单据计算
		billCalculators.put("manualMountMultiSrcsBillCalculate", new ManualMountMultiSrcsBillCalculator());
		// 单据自身
		billCalculators.put("selfBillCalculator", new SelfBillCalculator());
		// BOTP单据转化计算
		billCalculators.put(BotpBillCalculator.TYPE, new BotpBillCalculator());

		// 原始单据
		billCalculators.put("originalBillCalculate", new OriginalBillCalculator());

	}

	/**
	 * The instance is built on the first call and returned unchanged on every later call.
	 */
	public static BillCalculatorFactory get() {
		if (instance == null)
			instance = new BillCalculatorFactory();
		return instance;
	}

	/**
	 * <p>
	 * 构造单据计算上下文信息
	 * </p>
	 */
	public BillCalculatorCtx buildContext(ExecutionEntity execution, SequenceFlow incomgingFlow,
			Map<String, Object> extraVars) {
		// The failure text is built before the loop so it is ready to throw if no calculator
		// claims the flow; the same details are also written at debug level on every call.
		String argsDesc = String
				.format(ResManager.loadKDString("业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%1$s],入口线[%2$s],其他参数[%3$s]",
						"BillCalculatorFactory_1", "bos-wf-engine", new Object[0]),
						execution, incomgingFlow == null ? "null" : incomgingFlow.getId(),
						extraVars == null ? "null" : SerializationUtils.toJsonString(extraVars));
		logger.debug(String.format("业务流单据计算异常，超出单据计算范围-无法创建单据计算上下文；参数execution[%1$s],入口线[%2$s],其他参数[%3$s]",
				execution, incomgingFlow == null ? "null" : incomgingFlow.getId(),
				extraVars == null ? "null" : SerializationUtils.toJsonString(extraVars)));

		BillCalculatorCtx ctx = null;
		// Each createBillContext must return a non-null context, because its type is read straight
		// away.
		for (IBillCalculator ibc : billCalculators.values()) {
			ctx = ibc.createBillContext(execution, incomgingFlow, extraVars);
			if (WfUtils.isNotEmpty(ctx.getType()))
				return ctx;
		}
		// Reached when every calculator returned a context with an empty type.
		throw new WFException(WFErrorCode.engineError(), argsDesc);
	}

	/**
	 * <p>
	 * 执行单据计算动作
	 * </p>
	 */
	public BillCalculatorResult execute(ExecutionEntity execution, BillCalculatorCtx context) {
		logger.debug(String.format("执行单据计算，参数[%s][%s]", execution, context));

		// The type set in buildContext must equal one of the registry keys, so the calculator that
		// built the context is the one that converts it.
		return billCalculators.get(context.getType()).convert(execution, context);
	}

}
