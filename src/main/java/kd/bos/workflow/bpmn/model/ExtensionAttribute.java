/*
 * One named attribute with a value, a type and an optional namespace and prefix, any of which may
 * be null. toString renders it in prefix:name=value form, and clone copies all five strings into a
 * new instance through setValues.
 */
package kd.bos.workflow.bpmn.model;

import java.io.Serializable;

/**
 * 扩展属性：名称、值、值类型及可选的命名空间
 */
public class ExtensionAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name;
	protected String value;
	protected String type;
	protected String namespacePrefix;
	protected String namespace;

	public ExtensionAttribute() {
	}

	public ExtensionAttribute(String name) {
		this.name = name;
	}

	/**
	 * Takes the namespace before the name; the prefix is left null.
	 */
	public ExtensionAttribute(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}

	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Only the prefix is written; the namespace itself never appears in the text.
		if (namespacePrefix != null) {
			sb.append(namespacePrefix);
			if (name != null) {
				sb.append(":").append(name);
			}
		} else {
			sb.append(name);
		}
		// A null value adds nothing, so no trailing equals sign appears.
		if (value != null) {
			sb.append("=").append(value);
		}
		return sb.toString();
	}

	@Override
	public ExtensionAttribute clone() {
		ExtensionAttribute clone = new ExtensionAttribute();
		clone.setValues(this);
		return clone;
	}

	public void setValues(ExtensionAttribute otherAttribute) {
		setName(otherAttribute.getName());
		setValue(otherAttribute.getValue());
		setType(otherAttribute.getType());
		setNamespacePrefix(otherAttribute.getNamespacePrefix());
		setNamespace(otherAttribute.getNamespace());
	}
}
