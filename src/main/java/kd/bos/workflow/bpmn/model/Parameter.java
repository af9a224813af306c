/*
 * Holds one node parameter: name, value, type, assignment text and options. clone builds a new
 * Parameter and copies the id, number and these five fields into it. copy adapts the parameter
 * when a model is duplicated: it rewrites the assignment, then the value (through copyValue),
 * replacing the old model key with the new one, and only then hands off to the base class copy.
 */
package kd.bos.workflow.bpmn.model;

import java.util.List;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;

/**
 * 节点参数
 * 
 */
public class Parameter extends BaseElement {

	private static final long serialVersionUID = 2076316061745828141L;

	private String name;

	private Object value;

	private String type;

	private String assignment;

	private String options;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAssignment() {
		return assignment;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	public String getOptions() {
		return options;
	}

	public void setOptions(String options) {
		this.options = options;
	}

	@Override
	public Parameter clone() {
		Parameter clone = new Parameter();
		clone.setId(getId());
		clone.setNumber(getNumber());
		clone.setName(getName());
		clone.setValue(getValue());
		clone.setType(getType());
		clone.setAssignment(getAssignment());
		clone.setOptions(getOptions());
		return clone;
	}

	@Override
	public BaseElement copy(DuplicateModel model) {
		String oldKey = model.getModelKeyOld();
		String newKey = model.getModelKey();
		//复制assignment
		String assignObject = super.getCopyValueForReplace(getAssignment(), oldKey, newKey);
		// The assignment is overwritten only when WfUtils.isNotEmpty accepts the replaced text;
		// otherwise the existing assignment stays.
		if(WfUtils.isNotEmpty(assignObject)){
			setAssignment(assignObject);
		}
		//替换当前参数值里的流程标识为新关键字
		copyValue(model);
		// The base class copy runs last, after this parameter's own fields are already rewritten.
		return super.copy(model);
	}

	/**
	 * 节点参数复制
	 * 
	 * @param model
	 */
	private void copyValue(DuplicateModel model) {
		String oldKey = model.getModelKeyOld();
		String newKey = model.getModelKey();
		Object val = getValue();
		// A String value is always replaced by the result, even an empty one, unlike the guarded
		// assignment above.
		if (val instanceof String) {
			String result = super.getCopyValueForReplace((String) getValue(), oldKey, newKey);
			setValue(result);
		} else if ("filter".equals(getNumber()) && val instanceof List) {
			List<Map<String, Object>> filters = (List<Map<String, Object>>) val;
			// Each row map is edited in place; only a String under the "value" key is rewritten,
			// so a row whose value is missing or not a String keeps it.
			for (Map<String, Object> filter : filters) {
				Object filterVal = filter.get("value");
				if (filterVal instanceof String) {
					String ret = super.getCopyValueForReplace((String) filterVal, oldKey, newKey);
					filter.put("value", ret);
				}
			}
		}

	}

}
