/*
 * Describes one node that can be offered as a target by item id, name, documentation and audit
 * type, all kept as strings. clone creates a fresh instance, and setValues copies the superclass
 * part and then these four fields, so later edits to the copy do not reach the original.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 可选节点：驳回、跳转等可选的目标节点（itemId 为节点标识）
 */
public class SelectNodesModel extends BaseElement {

	protected String itemId;
	protected String name;
	protected String documentation;
	protected String auditType;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getAuditType() {
		return auditType;
	}

	public void setAuditType(String auditType) {
		this.auditType = auditType;
	}

	@Override
	public SelectNodesModel clone() {
		SelectNodesModel clone = new SelectNodesModel();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies each field by plain assignment; no field is validated or given a default.
	 */
	public void setValues(SelectNodesModel otherElement) {
		super.setValues(otherElement);
		setItemId(otherElement.getItemId());
		setName(otherElement.getName());
		setDocumentation(otherElement.getDocumentation());
		setAuditType(otherElement.getAuditType());
	}
}
