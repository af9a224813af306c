package de.odysseus.el.util;

import de.odysseus.el.context.WFElContext;

import javax.el.ELContext;

/**
 * Sets up the workflow state of an EL context before an evaluation; other contexts have no such
 * state and are left alone.
 */
public final class ELResolverUtil {

	private ELResolverUtil() {
	}

	/**
	 * Has no effect on a context that is not a WFElContext.
	 */
	public static void setCurrentExpression(ELContext context, String expression) {
		if (context instanceof WFElContext) {
			((WFElContext) context).setCurrentExpression(expression);
		}
	}

	/**
	 * Clears what the previous evaluation left in the context, see WFElContext.clearAll.
	 */
	public static void clearAll(ELContext context) {
		// clearAll keeps the current expression, so this method and setCurrentExpression work in
		// either order.
		if (context instanceof WFElContext) {
			((WFElContext) context).clearAll();
		}
	}
}
