package kd.bos.workflow.engine.management.batchsetting;

import java.io.Serializable;
import java.util.Set;

/**
 * One property set on many processes at once: its name, the new value and the node types it applies to.
 */
public class BatchSettingProperty implements Serializable {

	/**
	 * Changing this makes instances serialised earlier fail to deserialise.
	 */
	private static final long serialVersionUID = 1L;

	private String property;
	/**
	 * The value is put into node properties as it is, so the JSON library must be able to write
	 * it.
	 */
	private Object value;
	private Set<String> stencilTypes;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Set<String> getStencilTypes() {
		return stencilTypes;
	}

	public void setStencilTypes(Set<String> stencilTypes) {
		// The set is kept by reference, so later changes by the caller show here.
		this.stencilTypes = stencilTypes;
	}

}
