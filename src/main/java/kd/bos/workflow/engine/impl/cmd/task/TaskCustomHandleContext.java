package kd.bos.workflow.engine.impl.cmd.task;

import java.util.HashMap;
import java.util.Map;

/**
 * The handling context of a task shown on a custom page: what every task page gets, plus the
 * process variables the page reads (the starting application ...).
 */
public class TaskCustomHandleContext extends AgentTaskHandleContext {

	protected Map<String, Object> varaibles = new HashMap<>();

	public void setVaraibles(Map<String, Object> variables) {
		// Replaces the map rather than merging; after a null map getVaraibleValue throws
		// NullPointerException.
		this.varaibles = variables;
	}

	public Map<String, Object> getVaraibles() {
		return this.varaibles;
	}

	/**
	 * Null when the key is absent or maps to null.
	 */
	public Object getVaraibleValue(String key) {
		return this.varaibles.get(key);
	}
}
