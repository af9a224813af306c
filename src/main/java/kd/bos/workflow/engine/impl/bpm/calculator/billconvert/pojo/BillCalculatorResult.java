/*
 * Collects the outcome of one bill conversion. It holds the conversion type copied from the
 * context, target keys grouped by entity number, an operation per target key, the original
 * executions, a state, a success flag with any exception, and a running log. Calculators start
 * from createInstance, and the static predicates classify a result by its type or state.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class BillCalculatorResult {
	
	public static final String CONVERSIONTYPE_NOCONVERSION = "noConversion";
	public static final String CONVERSIONTYPE_AUTOBOTPCONVERSION = "autoBotpConversion";
	public static final String CONVERSIONTYPE_MANUALCONVERSION = "manualConversion";
	public static final String CONVERSIONTYPE_MULTIAGGREGATION = "multiAggregation";//多来源的聚合
	public static final String CONVERSIONTYPE_QUERYBOTPCONVERSION = "queryBotpConversion";// 直接查询转换记录表的单据流转路径转换
	public static final String CONVERSIONTYPE_EXPRESSCONVERSION = "ExpressConversion";// 直接转换


	//单据堵塞状态
	public static final String CONVERSIONSTATE_BLOCKING = "blocking";// 堵塞中
	
	/**
	 * Defaults to false; setException also forces it false.
	 */
	private boolean scuess;
	
	private RuntimeException e;
	
	private String conversionType;
	
	/**
	 * Each logInfo call appends one line ending in CRLF, and getLogInfo returns all lines
	 * together.
	 */
	private StringBuilder logInfo = new StringBuilder();
	
	/**
	 * Maps an entity number to its target primary keys, stored as strings; the sets drop repeated
	 * keys.
	 */
	private Map<String,Set<String>> targetBills = new HashMap<String,Set<String>>();
	/**
	 * Keyed only by the key, so equal keys in two entities share one operation.
	 */
	private Map<String,String> targetBillsOperation = new HashMap<String,String>();//targetBillkey->operation
	private Collection<ExecutionEntity> originalExecutions;
	
	private String state;


	public boolean isScuess() {
		return scuess;
	}

	public void setScuess(boolean scuess) {
		this.scuess = scuess;
	}

	public RuntimeException getException() {
		return e;
	}

	public void setException(RuntimeException e) {
		this.setScuess(false);
		this.e = e;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	public void logInfo(String log) {
		this.logInfo.append(log).append("\r\n");
	}
	
	public String getLogInfo() {
		return this.logInfo.toString();
	}

	public Collection<ExecutionEntity> getOriginalExecutions() {
		return originalExecutions;
	}

	public void setOriginalExecutions(Collection<ExecutionEntity> originalExecutions) {
		this.originalExecutions = originalExecutions;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Map<String,Set<String>> getTargetBills() {
		return targetBills;
	}

	public void setTargetBills(Map<String,Set<String>> targetBills) {
		this.targetBills = targetBills;
	}
	
	/**
	 * putIfAbsent returns null on the first insert, so a fresh set replaces the stored empty one
	 * through the final put; later calls update the existing set. Example: adding (x, 1), (x, 1),
	 * then (x, 2) leaves x -> {"1", "2"}.
	 */
	public void addTargetBill(String entityNumber,Object pk) {
		Set<String> tmp = new HashSet<String>();
		Set<String> pks = this.targetBills.putIfAbsent(entityNumber, tmp);
		if(pks == null) {
			 pks = new HashSet<String>();
		}
		pks.add(String.valueOf(pk));
		targetBills.put(entityNumber, pks);
	}

	/**
	 * Sets only the type and one log line built from the execution's activity id and id; target
	 * bills start empty and scuess starts false.
	 */
	public static BillCalculatorResult createInstance(BillCalculatorCtx ctx,ExecutionEntity execution) {
		BillCalculatorResult result = new BillCalculatorResult();
		result.setConversionType(ctx.getType());
		result.logInfo(String.format("activity node [%s] execute bill convert, type is [%s], execution is [%s].", execution.getActivityId(),ctx.getType(),execution.getId()));
		return result;
	}
	
	/**
	 * True only for the noConversion and manualConversion types; a null type gives false.
	 */
	public static boolean isNativeContinue(BillCalculatorResult result) {
		return (CONVERSIONTYPE_NOCONVERSION.equals(result.getConversionType()) || CONVERSIONTYPE_MANUALCONVERSION.equals(result.getConversionType()));
	}
	
	
	public static boolean isManualConversion(BillCalculatorResult result) {
		return (CONVERSIONTYPE_MANUALCONVERSION.equals(result.getConversionType()));
	}
	
	public static boolean isNoConversionType(BillCalculatorResult result) {
		return (CONVERSIONTYPE_NOCONVERSION.equals(result.getConversionType()));
	}
	
	/**
	 * Matches two conversion-type constants plus three literal calculator types, one of which
	 * equals QueryBotpResultBillCalculator.TYPE; any other type, including null, gives false.
	 */
	public static boolean isStopContinueNoTargetBills(BillCalculatorResult result) {
		String conversionType = result.getConversionType();
		return CONVERSIONTYPE_AUTOBOTPCONVERSION.equals(conversionType) || "queryBotpResultBillCalculate".equals(conversionType) 
				|| CONVERSIONTYPE_EXPRESSCONVERSION.equals(conversionType)
				|| "pluginBillCalculate".equals(conversionType)
				|| "botpBillCalculate".equals(conversionType);
	}
	
	/**
	 * State is null unless set, so only an explicit blocking state returns true.
	 */
	public static boolean isBlocking(BillCalculatorResult result) {
		return CONVERSIONSTATE_BLOCKING.equals(result.getState());
	}

	/**
	 * A later call with the same key overwrites the earlier operation.
	 */
	public void addTargetBillOperation(Object pk,String opKey) {
		this.targetBillsOperation.put(String.valueOf(pk), opKey);
	}

	public Map<String, String> getTargetBillsOperation() {
		return targetBillsOperation;
	}
	
	/**
	 * Each original execution prints as "[id,activityId],"; a null collection prints nothing.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(this.originalExecutions != null) {
			for(ExecutionEntity exe: this.originalExecutions) {
				sb.append('[').append(exe.getId()).append(',').append(exe.getActivityId()).append("],");
			}
		}
		return "BillCalculatorResult [scuess=" + scuess + ", conversionType=" + conversionType + ", logInfo=" + logInfo + ", targetBills="
				+ WfUtils.mapToString(targetBills) + ", targetBillsOperation=" + WfUtils.mapToString(targetBillsOperation) + ", originalExecutions=" + sb + ", state="
				+ state + "]";
	}
	
	
}
