/*
 * Describes a named value with a type, a data type and a description, plus the name of the class
 * that parses it. clone returns a new Macro filled through setValues, which copies the inherited
 * values and then each of the five fields.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 流程宏：可在表达式中引用的命名值，由 parseClass 解析
 */
public class Macro extends BaseElement {

	protected String name;
	protected String description;
	protected String type;
	protected String dataType;
	protected String parseClass;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getParseClass() {
		return parseClass;
	}

	public void setParseClass(String parseClass) {
		this.parseClass = parseClass;
	}

	@Override
	public Macro clone() {
		Macro clone = new Macro();
		clone.setValues(this);
		return clone;
	}

	/**
	 * All five own fields are Strings, so copying their references leaves nothing mutable shared
	 * between copy and source.
	 */
	public void setValues(Macro otherElement) {
		super.setValues(otherElement);
		setName(otherElement.getName());
		setDescription(otherElement.getDescription());
		setType(otherElement.getType());
		setDataType(otherElement.getDataType());
		setParseClass(otherElement.getParseClass());
	}
}
