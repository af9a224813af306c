package de.odysseus.el.misc;

import javax.el.ELContext;

/**
 * Evaluates the comparison operators that the expression language of the workflow adds to the
 * standard ones (belongs to an organisation, has a role, any/all of a list ...).
 */
public interface ExpBooleanOperation {

	/**
	 * @param symbol the operator, such as "BS" or an extension compare type
	 */
	boolean operation(String symbol, TypeConverter converter, Object o1, Object o2);

	ELContext getContext();

	/**
	 * WFParser sets the context on a new instance before each operation call.
	 */
	void setContext(ELContext context);
}
