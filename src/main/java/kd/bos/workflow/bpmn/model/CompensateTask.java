/*
 * Extends an automatic task with a list of compensation operations; setValues copies the parent's
 * state, then clones each non-null operation into a new list.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 补偿任务
 */
public class CompensateTask extends AutoTask {
	/**
	 * Starts null; setValues leaves it unchanged when the source has no operations.
	 */
	private List<CompensateOperation> operations; // 补偿操作列表

	public List<CompensateOperation> getOperations() {
		return operations;
	}

	public void setOperations(List<CompensateOperation> cOperations) {
		this.operations = cOperations;
	}

	public void setValues(CompensateTask otherTask) {
		super.setValues(otherTask);
		List<CompensateOperation> cs = otherTask.getOperations();
		if (cs != null && !cs.isEmpty()) {
			List<CompensateOperation> os = new ArrayList<CompensateOperation>(cs.size());
			for (CompensateOperation o : cs) {
				if (o != null) {
					os.add(o.clone());
				}
			}
			this.setOperations(os);
		}
	}

}
