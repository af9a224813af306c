/*
 * Base for task activities; it adds a list of variables to the inherited activity settings.
 * setValues rebuilds that list from cloned variables, while setVariables accepts either Variable
 * objects or maps and gives an id to each entry that lacks one. copyForMessage applies a model-key
 * change to each message send setting.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.workflow.bpmn.diff.util.BpmnDiffUtil;
import kd.bos.workflow.engine.WfUtils;

public abstract class Task extends Activity {

	protected List<Variable> variables = new ArrayList<>();

	public void setValues(Task otherElement) {
		super.setValues(otherElement);

		// A new list is always assigned, so this task does not share the list object with
		// otherElement.
		this.variables = new ArrayList<>();
		if (otherElement.getVariables() != null && !otherElement.getVariables().isEmpty()) {
			for (Variable variable : otherElement.getVariables()) {
				variables.add(variable.clone());
			}
		}
	}

	public List<Variable> getVariables() {
		return variables;
	}

	/**
	 * 支持List<Map<String, Object>>和List<Variable>类型
	 */
	public void setVariables(List<Object> variables) {
		// A null or empty argument returns early and keeps the current variables, so this method
		// cannot clear the list.
		if (variables == null || variables.isEmpty()) {
			return;
		}

		this.variables.clear();
		// Entries that are neither Variable nor Map are skipped; Variable objects are added as
		// given, and their id may be set here, not on a copy.
		for (Object obj : variables) {
			if (obj instanceof Variable) {
				Variable variable = (Variable) obj;
				if (WfUtils.isEmpty(variable.getId())) {
					variable.setId(BpmnDiffUtil.getListElementId("variables"));
				}
				this.variables.add(variable);
			} else if (obj instanceof Map) {
				this.variables.add(convertMapToVariable((Map<String, Object>) obj));
			}
		}
	}

	private Variable convertMapToVariable(Map<String, Object> map) {
		Variable variable = new Variable();
		if (WfUtils.isEmpty(variable.getId())) {
			variable.setId(BpmnDiffUtil.getListElementId("variables"));
		}
		variable.setName((String) map.get("name"));
		variable.setNumber((String) map.get("number"));
		variable.setType((String) map.get("type"));
		variable.setDefaultValue(map.get("defaultValue"));
		variable.setDescription((String) map.get("description"));
		Object builtIn = map.get("builtIn");
		// Any builtIn value is read through its text, so Boolean true or the text true in any
		// letter case gives true; an absent key or any other text gives false.
		variable.setBuiltIn(builtIn != null ? Boolean.parseBoolean(String.valueOf(builtIn)) : false);
		return variable;
	}

	protected void copyForMessage(List<MessageSendModel> msgs, String oldValue, String newValue) {
		// A null or empty list leaves the messages untouched; otherwise the two keys are wrapped
		// in one DuplicateModel that is passed to every message.
		if (WfUtils.isNotEmptyForCollection(msgs)) {
			DuplicateModel model = new DuplicateModel();
			model.setModelKeyOld(oldValue);
			model.setModelKey(newValue);
			for (MessageSendModel msg : msgs) {
				msg.copy(model);
			}
		}
	}

}
