/*
 * Describes a pool of the diagram: its name, type and style, the process it stands for, and
 * whether it can be run. clone returns a new Pool with every field copied through setValues after
 * the inherited ones.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 池：对应一个流程（processRef）
 */
public class Pool extends BaseElement {

	protected String name;
	protected String type;
	protected String style;
	protected String processRef;
	/**
	 * A new pool can be run unless the flag is cleared, and setValues carries the flag over.
	 */
	protected boolean executable = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getProcessRef() {
		return processRef;
	}

	public void setProcessRef(String processRef) {
		this.processRef = processRef;
	}

	public boolean isExecutable() {
		return executable;
	}

	public void setExecutable(boolean executable) {
		this.executable = executable;
	}

	@Override
	public Pool clone() {
		Pool clone = new Pool();
		clone.setValues(this);
		return clone;
	}

	public void setValues(Pool otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setType(otherElement.getType());
		setStyle(otherElement.getStyle());
		setProcessRef(otherElement.getProcessRef());
		setExecutable(otherElement.isExecutable());
	}
}
