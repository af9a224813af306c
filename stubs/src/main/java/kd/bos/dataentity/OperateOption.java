/* Stand-in for the host platform: the named options handed to a business operation. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name) {
		return variables.get(name);
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
