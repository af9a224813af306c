/*
 * Holds a list of parameters for an element. clone builds a new instance and fills it via
 * setValues, which clones each parameter into a fresh list; copy instead updates the existing
 * parameters in place for a duplicated model and then defers to the parent copy.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 内参信息
 */
public class InParameter extends BaseElement{

	private static final long serialVersionUID = 4621677897415791566L;
	
	private List<Parameter> params = new ArrayList<>();

	public List<Parameter> getParams() {
		return params;
	}

	public void setParams(List<Parameter> params) {
		this.params = params;
	}

	@Override
	public InParameter clone() {
		InParameter clone = new InParameter();
		clone.setValues(this);
		return clone;
	}
	
	public void setValues(InParameter other) {
		super.setValues(other);
		List<Parameter> parameters = other.getParams();
		// A null or empty source list leaves the empty list created by the field initializer.
		if (parameters != null && !parameters.isEmpty()) {
			List<Parameter> ps = new ArrayList<Parameter>(parameters.size());
			for (Parameter parameter : parameters) {
				ps.add(parameter.clone());
			}
			setParams(ps);
		}
	}

	@Override
	public BaseElement copy(DuplicateModel model) {
		List<Parameter> parameters = this.getParams();
		if (parameters != null && !parameters.isEmpty()) {
			for (Parameter parameter : parameters) {
				parameter.copy(model);
			}
		}
		// Parameters are updated before the parent's copy runs on this same object.
		return super.copy(model);
	}
}
