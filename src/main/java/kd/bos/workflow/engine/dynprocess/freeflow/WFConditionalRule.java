/*
 * Holds a flow's condition as four independent bean properties. WFSequenceFlow keeps one of these,
 * and it is serialized with the rest of the model.
 */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The condition of a free-flow flow: its expression and the text shown for it.
 */
public class WFConditionalRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private String property;
	private String type;
	private String expression;
	/**
	 * A LocaleString rather than a plain String like expression, so this is the one field here
	 * that carries text per language.
	 */
	private LocaleString showtext;

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public LocaleString getShowtext() {
		return showtext;
	}

	public void setShowtext(LocaleString showtext) {
		this.showtext = showtext;
	}

}
