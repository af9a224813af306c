package de.odysseus.el.tree.impl;

/**
 * Builds the trees of the workflow expressions with {@link WFParser}; method calls and varargs
 * are enabled.
 */
public class WFBuilder extends Builder {

	public WFBuilder() {
		// VARARGS is also passed on to every WFAstFunction the parser creates.
		super(Feature.METHOD_INVOCATIONS, Feature.VARARGS);
	}

	@Override
	protected Parser createParser(String expression) {
		return new WFParser(this, expression);
	}
}
