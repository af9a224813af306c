/*
 * Defines a compensation event: the activity it refers to, whether to wait for compensation to
 * finish (true by default), and a list of CompensateBackSet entries. clone and setValues copy it
 * with cloned back-set entries. copy, given a DuplicateModel, replaces the activity reference and
 * each back node with the result of getCopyValueForReplace called with the old and new model keys.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 补偿事件定义
 */
public class CompensateEventDefinition extends EventDefinition {

	protected String activityRef;
	protected boolean waitForCompletion = true;//等待补偿执行完成
	protected List<CompensateBackSet> backSet = new ArrayList<CompensateBackSet>();//任务回退设置

	public String getActivityRef() {
		return activityRef;
	}

	public void setActivityRef(String activityRef) {
		this.activityRef = activityRef;
	}

	public boolean isWaitForCompletion() {
		return waitForCompletion;
	}

	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

	public CompensateEventDefinition clone() {
		CompensateEventDefinition clone = new CompensateEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public List<CompensateBackSet> getBackSet() {
		return backSet;
	}

	public void setBackSet(List<CompensateBackSet> backSet) {
		this.backSet = backSet;
	}


	public void setValues(CompensateEventDefinition otherDefinition) {
		super.setValues(otherDefinition);
		this.setActivityRef(otherDefinition.getActivityRef());
		this.setWaitForCompletion(otherDefinition.isWaitForCompletion());

		List<CompensateBackSet> bs = otherDefinition.getBackSet();
		// Null entries in the source are dropped rather than cloned, so the copy may hold fewer
		// items; a null or empty source leaves this definition's existing list in place.
		if (bs != null && !bs.isEmpty()) {
			List<CompensateBackSet> cbs = new ArrayList<CompensateBackSet>(bs.size());
			for (CompensateBackSet bsItem : bs) {
				if (bsItem != null) {
					cbs.add((CompensateBackSet) bsItem.clone());
				}
			}
			this.setBackSet(cbs);
		}

	}
	
	@Override
	public BaseElement copy(DuplicateModel model) {
		CompensateEventDefinition def = (CompensateEventDefinition) super.copy(model);

		String actRefId = getCopyValueForReplace(def.getActivityRef(), model.getModelKeyOld(), model.getModelKey());
		def.setActivityRef(actRefId);
		// Changes the entries of the copy returned by super.copy in place; a null or empty list is
		// skipped.
		if (def.getBackSet() != null && !def.getBackSet().isEmpty()) {
			for (CompensateBackSet bs : def.getBackSet()) {
				bs.setBackNode(
						getCopyValueForReplace(bs.getBackNode(), model.getModelKeyOld(), model.getModelKey()));
			}
		}

		return def;
	}

}
