/*
 * Holds a boolean switch, an optional ConditionalRuleEntity and a description string. clone
 * creates an empty instance and fills it through the setValues overload for this type, which
 * copies the base data, the flag and the description and clones the condition. copy re-keys the
 * description and the condition from the old model key to the new one in place.
 */
package kd.bos.workflow.bpmn.model;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;

/**
 * 批量同意模式
 *
 */
public class BatchApproveModel extends BaseElement {

	private static final long serialVersionUID = -2306263119470932139L;
	private boolean batchApprove;
	private ConditionalRuleEntity batchApproveCond;
	private String batchApproveDec;

	@Override
	public BatchApproveModel clone() {
		BatchApproveModel clone = new BatchApproveModel();
		// Here this has the static type BatchApproveModel, so the more specific setValues below
		// runs; it calls BaseElement.setValues first.
		clone.setValues(this);
		return clone;
	}
	
	@Override
	public BaseElement copy(DuplicateModel model) {
		String replaceInfo = null;
		String oldValue = model.getModelKeyOld();
		String newValue = model.getModelKey();
		// Calls BpmnModelUtil directly rather than the getCopyValueForReplace hook, so an override
		// of that hook has no effect here. The description is kept when the replacement comes back
		// empty.
		replaceInfo = BpmnModelUtil.getCopyValueForReplace(batchApproveDec, oldValue, newValue);
		if(WfUtils.isNotEmpty(replaceInfo)){
			this.setBatchApproveDec(replaceInfo);
		}
		
		if(null != batchApproveCond){
			this.batchApproveCond.copy(model);
		}
		return null;
	}

	public void setValues(BatchApproveModel otherElement) {
		super.setValues(otherElement);
		setBatchApprove(otherElement.isBatchApprove());
		// The cast to BaseConditionalRuleEntity gives access to clone. When the source has no
		// condition this field is left as it is, which on a fresh clone means null.
		if (null != otherElement.getBatchApproveCond()) {
			setBatchApproveCond((ConditionalRuleEntity)((BaseConditionalRuleEntity)(otherElement.getBatchApproveCond())).clone());
		}
		
		setBatchApproveDec(otherElement.getBatchApproveDec());
	}

	public boolean isBatchApprove() {
		return batchApprove;
	}

	public void setBatchApprove(boolean batchApprove) {
		this.batchApprove = batchApprove;
	}

	public ConditionalRuleEntity getBatchApproveCond() {
		return batchApproveCond;
	}

	public void setBatchApproveCond(ConditionalRuleEntity batchApproveCond) {
		this.batchApproveCond = batchApproveCond;
	}

	public String getBatchApproveDec() {
		return batchApproveDec;
	}

	public void setBatchApproveDec(String batchApproveDec) {
		this.batchApproveDec = batchApproveDec;
	}
	
}
