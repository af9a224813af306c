package kd.bos.workflow.engine.impl.el;

import de.odysseus.el.context.WFElContext;
import de.odysseus.el.tree.ExpressionNode;
import de.odysseus.el.tree.impl.WFBuilder;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;

import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

/**
 * Parses the expressions of the models and gives the EL context they are evaluated in: a workflow
 * context whose resolvers read the extension expressions (mc_...), the task, the process and its
 * macros, the bill (model) and the variables of the scope. A variable scope keeps its context, so
 * what one evaluation logged can be read afterwards.
 */
public class ExpressionManager {

	protected ExpressionFactory expressionFactory;
	protected ELContext parsingElContext = new ParsingElContext();

	public ExpressionManager() {
		expressionFactory = ExpressionFactoryResolver.resolveExpressionFactory();
	}

	public Expression createExpression(String expression) {
		// Trimmed so whitespace around ${ } is not parsed as literal text; JuelExpression keeps
		// the untrimmed text. A null expression throws NullPointerException.
		ValueExpression valueExpression = expressionFactory.createValueExpression(parsingElContext, expression.trim(), Object.class);
		return new JuelExpression(valueExpression, expression);
	}

	/**
	 * The parsed tree of the expression; its root stands for the ${ } and holds the expression as
	 * its first child.
	 */
	public ExpressionNode createExpressionNode(String expression) {
		// Trimmed for the same reason as in createExpression, so the root holds only the ${ }
		// part.
		return new WFBuilder().build(expression.trim()).getRoot();
	}

	public ELContext getElContext(VariableScope variableScope) {
		ELContext elContext = null;
		// Only a VariableScopeImpl caches its context; any other scope gets a new context and
		// resolvers on every call.
		if (variableScope instanceof VariableScopeImpl) {
			elContext = ((VariableScopeImpl) variableScope).getCachedElContext();
		}
		if (elContext == null) {
			// The resolvers are bound to this scope, so a cached context must never be reused for
			// another scope.
			elContext = new WFElContext(createElResolver(variableScope));
			if (variableScope instanceof VariableScopeImpl) {
				((VariableScopeImpl) variableScope).setCachedElContext(elContext);
			}
		}
		return elContext;
	}

	protected ELResolver createElResolver(VariableScope variableScope) {
		// A composite resolver asks each resolver in this order and stops at the first that marks
		// the property resolved, so extension expressions win over a variable of the same name.
		CompositeELResolver elResolver = new CompositeELResolver();
		elResolver.add(new ExtExpressionELResolver(variableScope));
		elResolver.add(new ProcessTaskElResolver(variableScope));
		elResolver.add(new ProcessMarcoElResolver(variableScope));
		elResolver.add(new BusinessModelElResolver(variableScope));
		elResolver.add(new VariableScopeElResolver(variableScope));
		// The generic resolvers come last and handle properties and indexes of values already
		// resolved.
		elResolver.add(new ArrayELResolver());
		elResolver.add(new ListELResolver());
		elResolver.add(new MapELResolver());
		elResolver.add(new BeanELResolver());
		return elResolver;
	}

	/**
	 * Resolves "execution" to the scope when it is an execution, and any other name of a variable
	 * of the scope to its value. It changes nothing.
	 */
	private static class VariableScopeElResolver extends ELResolver {

		private static final String EXECUTION_KEY = "execution";

		private final VariableScope variableScope;

		VariableScopeElResolver(VariableScope variableScope) {
			this.variableScope = variableScope;
		}

		@Override
		public Object getValue(ELContext context, Object base, Object property) {
			if (base == null && property != null) {
				String variable = property.toString();
				// "execution" is claimed only for an execution scope; otherwise it is looked up as
				// an ordinary variable.
				if (EXECUTION_KEY.equals(variable) && variableScope instanceof DelegateExecution) {
					context.setPropertyResolved(true);
					return variableScope;
				} else if (variableScope.hasVariable(variable)) {
					context.setPropertyResolved(true);
					return variableScope.getVariable(variable);
				} else if (variableScope.getTransientVariable(variable) != null) {
					context.setPropertyResolved(true);
					return variableScope.getTransientVariable(variable);
				}
			}
			// Unresolved: the next resolver in the composite is asked.
			return null;
		}

		@Override
		public boolean isReadOnly(ELContext context, Object base, Object property) {
			// Only stored variables are claimed as read-only; transient variables and "execution"
			// are left to later resolvers.
			if (base == null && property != null && variableScope.hasVariable(property.toString())) {
				context.setPropertyResolved(true);
			}
			return true;
		}

		@Override
		public void setValue(ELContext context, Object base, Object property, Object value) {
			// Variables are set through the scope, never through expressions.
		}

		@Override
		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return Object.class;
		}

		@Override
		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			// Null means this resolver offers no design-time descriptors.
			return null;
		}

		@Override
		public Class<?> getType(ELContext context, Object base, Object property) {
			return Object.class;
		}
	}
}
