package kd.bos.workflow.engine.rule.expression.property;

/**
 * Expression property for the fields of the bill; the prefix is always "model".
 */
public class ModelExpressionProp extends ExpressionProperty {

	public ModelExpressionProp() {
		setPrefix("model");
	}
}
