package de.odysseus.el.function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What is known about the argument of a function call while it is evaluated: the function, the
 * bill (and its property) the value was read from, and extra data the resolvers hand over, such as
 * the combo items of an enum field or the entry rows of a format function.
 */
public class ArgsDescription {

	private String methodName;
	/**
	 * Whether resolvers should fill this description in while the argument is evaluated.
	 */
	private boolean canCalculator;
	private String property;
	private DynamicObject dynamicObj;
	private Object specialVal;
	private Object extraAttributes;

	/**
	 * Only the function name and the flag are set here; the other fields stay null until a
	 * resolver sets them.
	 */
	public ArgsDescription(String methodName, boolean canCalculator) {
		this.methodName = methodName;
		this.canCalculator = canCalculator;
	}

	public String getMethodName() {
		return methodName;
	}

	/**
	 * WFAstFunction always creates descriptions with true.
	 */
	public boolean isCanCalculator() {
		return canCalculator;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public DynamicObject getDynamicObj() {
		return dynamicObj;
	}

	public void setDynamicObj(DynamicObject dynamicObj) {
		this.dynamicObj = dynamicObj;
	}

	public Object getSpecialVal() {
		return specialVal;
	}

	public void setSpecialVal(Object specialVal) {
		this.specialVal = specialVal;
	}

	public Object getExtraAttributes() {
		return extraAttributes;
	}

	public void setExtraAttributes(Object extraAttributes) {
		this.extraAttributes = extraAttributes;
	}
}
