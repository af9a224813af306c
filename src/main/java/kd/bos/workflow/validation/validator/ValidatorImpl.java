package kd.bos.workflow.validation.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.BaseElement;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.validation.ValidationError;

/**
 * 验证器基类：按实体属性校验（流程、节点）或按收集的数据校验的验证器都由此派生。另提供整个模型的校验入口
 * 及添加错误、警告的方法。
 */
public abstract class ValidatorImpl implements Validator {

	/**
	 * Checks the whole model; validators of a process, a node or data check nothing here.
	 */
	public void validate(BpmnModel bpmnModel, List<ValidationError> errors) {
		// Nothing to check at model level.
	}

	/**
	 * Checks the structure of the model and gives the problems as messages; none here.
	 */
	public List<String> validateBpmnModel(BpmnModel bpmnModel) {
		// A new list on each call, so callers may add to it.
		return new ArrayList<String>();
	}

	protected void addError(List<ValidationError> errors, String problem, Process process, BaseElement element, String description) {
		add(errors, problem, process, element, description, "error");
	}

	protected void addWarning(List<ValidationError> errors, String problem, Process process, BaseElement element, String description) {
		add(errors, problem, process, element, description, "warning");
	}

	protected void addError(List<ValidationError> errors, String problem, Process process, String description) {
		// The process also serves as the element, so the error names the process and carries its
		// id as the activity id.
		add(errors, problem, process, process, description, "error");
	}

	protected void addError(List<ValidationError> errors, String problem, String description) {
		// No process and no element: title, object name and activity id stay null.
		add(errors, problem, null, null, description, "error");
	}

	/**
	 * The problem key goes into the default description, the process into the title and the
	 * element into the object name and node.
	 */
	private void add(List<ValidationError> errors, String problem, Process process, BaseElement element, String description,
			String infoType) {
		ValidationError error = new ValidationError();
		error.setDefaultDescription(problem);
		error.setInfo(description);
		error.setInfoType(infoType);
		// Second title, object type and property are never set here.
		if (process != null) {
			error.setTitle(process.getName());
		}
		if (element != null) {
			// An unnamed element is shown by its id.
			error.setObjName(element.getName() != null ? element.getName() : element.getId());
			error.setActivityId(element.getId());
		}
		errors.add(error);
	}
}
