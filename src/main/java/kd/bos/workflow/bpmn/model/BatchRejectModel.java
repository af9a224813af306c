/*
 * Holds a boolean switch, an optional ConditionalRuleEntity and two strings, batchRejectDec and
 * batchRejectNode. clone fills a new instance through the setValues overload for this type, which
 * copies the base data, the flag and both strings and clones the condition. copy re-keys both
 * strings and the condition from the old model key to the new one in place.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * <p>
 * 批量驳回模式
 * </p> 
 *
 */
public class BatchRejectModel extends BaseElement {
	
	private static final long serialVersionUID = 6384559161119959197L;
	private boolean batchReject;
	private ConditionalRuleEntity batchRejectCond;
	private String batchRejectDec;
	private String batchRejectNode;

	@Override
	public BatchRejectModel clone() {
		BatchRejectModel clone = new BatchRejectModel();
		// Static overload resolution picks setValues(BatchRejectModel) below, which first runs
		// BaseElement.setValues.
		clone.setValues(this);
		return clone;
	}
	
	@Override
	public BaseElement copy(DuplicateModel model) {
		String replaceInfo = null;
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		// Uses BpmnModelUtil directly, so an override of getCopyValueForReplace does not reach
		// these fields. An empty replacement leaves the description unchanged.
		replaceInfo = BpmnModelUtil.getCopyValueForReplace(batchRejectDec, oldValue, newValue);
		if(WfUtils.isNotEmpty(replaceInfo)){
			this.setBatchRejectDec(replaceInfo);
		}
		
		// The node string goes through the same replacement and likewise stays as it was when the
		// result is empty.
		replaceInfo = BpmnModelUtil.getCopyValueForReplace(batchRejectNode, oldValue, newValue);
		if(WfUtils.isNotEmpty(replaceInfo)){
			this.setBatchRejectNode(replaceInfo);
		}
		
		if(null != batchRejectCond){
			this.batchRejectCond.copy(model);
		}
		return null;
	}
	
	public void setValues(BatchRejectModel otherElement) {
		super.setValues(otherElement);
		setBatchReject(otherElement.isBatchReject());
		// The condition is cloned through BaseConditionalRuleEntity so the copy gets its own rule
		// object. A null source condition leaves this field untouched.
		if (null != otherElement.getBatchRejectCond()) {
			setBatchRejectCond((ConditionalRuleEntity)((BaseConditionalRuleEntity)(otherElement.getBatchRejectCond())).clone());
		}
		
		setBatchRejectDec(otherElement.getBatchRejectDec());
		setBatchRejectNode(otherElement.getBatchRejectNode());
	}

	public boolean isBatchReject() {
		return batchReject;
	}

	public void setBatchReject(boolean batchReject) {
		this.batchReject = batchReject;
	}

	public ConditionalRuleEntity getBatchRejectCond() {
		return batchRejectCond;
	}

	public void setBatchRejectCond(ConditionalRuleEntity batchRejectCond) {
		this.batchRejectCond = batchRejectCond;
	}

	public String getBatchRejectDec() {
		return batchRejectDec;
	}

	public void setBatchRejectDec(String batchRejectDec) {
		this.batchRejectDec = batchRejectDec;
	}

	public String getBatchRejectNode() {
		return batchRejectNode;
	}

	public void setBatchRejectNode(String batchRejectNode) {
		this.batchRejectNode = batchRejectNode;
	}
	
}
