/*
 * Holds a field name, a type kept as a string and a value, all set once in the constructor with no
 * setters; because the class is Serializable, its value must be serializable too.
 */
package kd.bos.workflow.engine.impl.bpmn.parser;

import java.io.Serializable;

/**
 * 注入到委托类字段的声明：字段名、类型与值。
 */
public class FieldDeclaration implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String type;
	protected Object value;

	public FieldDeclaration(String name, String type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

}
