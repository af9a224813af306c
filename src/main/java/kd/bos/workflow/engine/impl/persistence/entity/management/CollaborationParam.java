/*
 * Holds one collaboration parameter as a BPMN model element. Its parameter name, description,
 * value expression, type, value format and entity object type are all plain strings with simple
 * accessors. valueFormat starts as "0" until set, and clone builds a separate copy carrying the
 * inherited number and id as well.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.bpmn.model.BaseElement;

public class CollaborationParam extends BaseElement {
  
	private static final long serialVersionUID = -5636613906911961260L;

	private String param;
	private String description;
	private String valueExpression;
	private String paramType;
	private String valueFormat ="0";
	private String entityObjectType;
 
	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public String getValueExpression() {
		return valueExpression;
	}

	public void setValueExpression(String valueExpression) {
		this.valueExpression = valueExpression;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public String getValueFormat() {
		return valueFormat;
	}

	public void setValueFormat(String valueFormat) {
		this.valueFormat = valueFormat;
	}
	
	public String getEntityObjectType() {
		return entityObjectType;
	}

	public void setEntityObjectType(String entityObjectType) {
		this.entityObjectType = entityObjectType;
	}

	@Override
	public BaseElement clone() {
		// Copies number and id from BaseElement plus all six own fields. Strings are immutable, so
		// a later setter call on either object does not affect the other.
		CollaborationParam model = new CollaborationParam();
		model.setNumber(number);
		model.setId(id);
		model.setParam(param);
		model.setValueExpression(valueExpression);
		model.setDescription(description);
		model.setParamType(paramType);
		model.setValueFormat(valueFormat);
		model.setEntityObjectType(entityObjectType);
		return model;
	}

}
