/*
 * Serializable result holder that pairs a success flag with an optional description and an
 * optional data map. The three constructors fill progressively more fields and leave the rest
 * null, and setters can change any field afterwards.
 */
package kd.bos.workflow.engine.impl.cmd.task.taskmodel;

import java.io.Serializable;
import java.util.Map;

/**
 * The outcome of checking or doing one task operation: success, a description and optional data.
 */
public class ResultInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String description;
	private Map<String, Object> data;

	/**
	 * Description and data stay null with this constructor.
	 */
	public ResultInfo(boolean success) {
		this.success = success;
	}

	public ResultInfo(boolean success, String description) {
		this.success = success;
		this.description = description;
	}

	public ResultInfo(boolean success, String description, Map<String, Object> data) {
		this.success = success;
		this.description = description;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns null when the result was built without data, so callers reading entries must check
	 * first.
	 */
	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// The map is printed through its own toString, so large data produces long output.
		return "ResultInfo [success=" + success + ", description=" + description + ", data=" + data + "]";
	}

}
