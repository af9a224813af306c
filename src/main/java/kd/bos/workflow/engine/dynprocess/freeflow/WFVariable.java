/*
 * Serializable bean for one process variable. WFProcess keeps a list of these.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

/**
 * A variable of a free-flow process.
 */
public class WFVariable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String type;
	/**
	 * Typed as Serializable, so any serializable value fits and the model stays serializable. The
	 * type string beside it is not checked against the value's actual class.
	 */
	private Serializable defaultValue;
	private String description;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public Serializable getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Serializable defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
