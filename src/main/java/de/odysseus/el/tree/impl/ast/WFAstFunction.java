/*
 * Evaluates a function call and, for workflow functions whose first parameter is a List, passes a
 * list of argument descriptions before the evaluated arguments. The constructor decides once
 * whether a call takes that list, and getParamCount reports the extra parameter. eval builds one
 * description per argument, keeps it on the context's stack while that argument is evaluated, then
 * invokes the static method by reflection.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.context.WFFunctionMapper;
import de.odysseus.el.function.ArgsDescription;
import de.odysseus.el.misc.LocalMessages;
import de.odysseus.el.tree.Bindings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * A function call. A function of {@link WFFunctionMapper} whose first parameter is a List takes
 * the descriptions of the arguments before them: while an argument is evaluated its description is
 * on top of the {@link WFElContext}, where the resolvers fill it in. Other functions are called as
 * usual.
 */
public class WFAstFunction extends AstFunction {

	private static final WFFunctionMapper FUNCTIONS = new WFFunctionMapper();

	private final boolean described;

	public WFAstFunction(String name, int index, AstParameters params, boolean varargs) {
		super(name, index, params, varargs);
		// Prefixed names such as "fn:sum" are never looked up here, so they are never described.
		Method method = name.indexOf(':') < 0 ? FUNCTIONS.resolveFunction("", name) : null;
		// The method must take exactly one more parameter than the call passes; for sum(x),
		// getSumFuncParseVal(List, List) has 2 parameters against a cardinality of 1, so the call
		// is described.
		described = method != null && method.getParameterTypes().length == params.getCardinality() + 1
				&& method.getParameterTypes()[0] == List.class;
	}

	@Override
	public int getParamCount() {
		// Counting the descriptions list makes the count equal the method's parameter count.
		return described ? super.getParamCount() + 1 : super.getParamCount();
	}

	@Override
	public Object eval(Bindings bindings, ELContext context) {
		if (!described) {
			return super.eval(bindings, context);
		}
		Method method = bindings.getFunction(getIndex());
		Class<?>[] types = method.getParameterTypes();
		List<ArgsDescription> descriptions = new ArrayList<ArgsDescription>();
		Object[] args = new Object[types.length];
		args[0] = descriptions;
		for (int i = 1; i < types.length; i++) {
			ArgsDescription description = new ArgsDescription(method.getName(), true);
			descriptions.add(description);
			Object value;
			if (context instanceof WFElContext) {
				((WFElContext) context).pushArgsDescription(description);
				try {
					// The pop sits in finally, so an argument that throws does not leave its
					// description on the stack.
					value = getParam(i - 1).eval(bindings, context);
				} finally {
					((WFElContext) context).popArgsDescription();
				}
			} else {
				value = getParam(i - 1).eval(bindings, context);
			}
			// A null bound for a reference parameter is passed as null; any other value, including
			// null for a primitive, goes through the bindings' conversion.
			args[i] = value == null && !types[i].isPrimitive() ? null : bindings.convert(value, types[i]);
		}
		try {
			return method.invoke(null, args);
		} catch (IllegalAccessException e) {
			throw new ELException(LocalMessages.get("error.function.access", getName()), e);
		} catch (InvocationTargetException e) {
			throw new ELException(LocalMessages.get("error.function.invocation", getName()), e.getCause());
		}
	}
}
