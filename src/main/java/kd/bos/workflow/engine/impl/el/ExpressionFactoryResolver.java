package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.ExpressionFactoryImpl;

import javax.el.ExpressionFactory;

public abstract class ExpressionFactoryResolver {

	/**
	 * Every call returns a new factory; no instance is shared.
	 */
	public static ExpressionFactory resolveExpressionFactory() {
		return new ExpressionFactoryImpl();
	}
}
