package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;
import java.util.List;

/**
 * A group of approval records (one node, one activity instance) as the approval record component shows it.
 */
public interface IApprovalRecordGroup extends Serializable {

	String getGroup();

	/**
	 * The group is Serializable, so every record in the list must be too.
	 */
	List<IApprovalRecordItem> getChildren();

	void setChildren(List<IApprovalRecordItem> children);
}
