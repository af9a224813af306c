package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.ExpressionFactoryImpl;
import de.odysseus.el.tree.TreeStore;
import de.odysseus.el.tree.impl.Cache;
import de.odysseus.el.tree.impl.WFBuilder;

import javax.el.ExpressionFactory;

public abstract class ExpressionFactoryResolver {

	/**
	 * Every call returns a new factory; no instance is shared.
	 * It parses with the workflow grammar (WFBuilder) and keeps up to 1000 parsed trees.
	 */
	public static ExpressionFactory resolveExpressionFactory() {
		return new ExpressionFactoryImpl(new TreeStore(new WFBuilder(), new Cache(1000)));
	}
}
