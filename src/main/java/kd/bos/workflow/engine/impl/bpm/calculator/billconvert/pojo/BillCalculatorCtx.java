/*
 * Carries the inputs of one bill conversion from a calculator's createBillContext to its convert.
 * It holds the source keys and entity numbers, the strategy type, the flow elements on either side
 * of the incoming sequence flow, and a free-form map for strategy-specific values. Setters store
 * the references as given. toString renders the context for logging.
 */
package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.Collection;
import java.util.Map;

import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;

public class BillCalculatorCtx {
	
	/**
	 * When null or empty, QueryBotpResultBillCalculator.convert uses the execution's business key
	 * as the only source.
	 */
	private Collection<String> srcPkIds;
	
	private String srcEntityNumber;
	
	private String tagEntityNumber;
	
	/**
	 * 单据转换计算的方法或者策略类型
	 */
	private String type;
	
	private String afterOperation;
	
	/**
	 * Source and target of the incoming sequence flow; only their ids appear in toString.
	 */
	private FlowElement srcFlowElement;
	private FlowElement targetFlowElement;
	
	/**
	 * Null until a calculator sets it; QueryBotpResultBillCalculator stores its relationship model
	 * here under the key "relation".
	 */
	private Map<String, Object> extraVariable;

	public Collection<String> getSrcPkIds() {
		return srcPkIds;
	}

	public void setSrcPkIds(Collection<String> srcPkIds) {
		this.srcPkIds = srcPkIds;
	}

	public String getSrcEntityNumber() {
		return srcEntityNumber;
	}

	public void setSrcEntityNumber(String srcEntityNumber) {
		this.srcEntityNumber = srcEntityNumber;
	}

	public String getTagEntityNumber() {
		return tagEntityNumber;
	}

	public void setTagEntityNumber(String tagEntityNumber) {
		this.tagEntityNumber = tagEntityNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getExtraVariable() {
		return extraVariable;
	}

	public void setExtraVariable(Map<String, Object> extraVariable) {
		this.extraVariable = extraVariable;
	}

	public String getAfterOperation() {
		return afterOperation;
	}

	public void setAfterOperation(String afterOperation) {
		this.afterOperation = afterOperation;
	}

	public FlowElement getSrcFlowElement() {
		return srcFlowElement;
	}

	public void setSrcFlowElement(FlowElement srcFlowElement) {
		this.srcFlowElement = srcFlowElement;
	}

	public FlowElement getTargetFlowElement() {
		return targetFlowElement;
	}

	public void setTargetFlowElement(FlowElement targetFlowElement) {
		this.targetFlowElement = targetFlowElement;
	}

	/**
	 * Source keys are joined with commas and the elements shown by id, with "null" when absent;
	 * extraVariable is left out, and the other fields go straight through String.format.
	 */
	@Override
	public String toString() {
			return String.format(
				"srcPkIds[%s], srcEntityNumber[%s], tagEntityNumber[%s], type[%s], afterOperation[%s], srcFlowElement[%s], targetFlowElement[%s]",
				srcPkIds == null ? "null" : WfUtils.listToString(srcPkIds, ","), srcEntityNumber, tagEntityNumber, type,
				afterOperation, srcFlowElement == null ? "null" : srcFlowElement.getId(),
				targetFlowElement == null ? "null" : targetFlowElement.getId());
	}
	
	
	
}
