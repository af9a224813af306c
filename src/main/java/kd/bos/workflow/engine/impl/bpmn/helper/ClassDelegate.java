/*
 * notify and execute both build a fresh instance through instantiateDelegate and then check its
 * type, so nothing is cached between calls. instantiateDelegate loads className and calls its
 * no-argument constructor. It then injects each field declaration by reflection through
 * applyFieldDeclaration. The two-argument constructor leaves the skip expression unset, so execute
 * then always calls the class.
 */
package kd.bos.workflow.engine.impl.bpmn.helper;

import java.lang.reflect.Field;
import java.util.List;

import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.bpmn.model.MapExceptionEntry;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.delegate.TaskListener;
import kd.bos.workflow.engine.impl.bpmn.behavior.AbstractBpmnActivityBehavior;
import kd.bos.workflow.engine.impl.bpmn.parser.FieldDeclaration;
import kd.bos.workflow.engine.impl.delegate.ActivityBehavior;
import kd.bos.workflow.exception.WFEngineException;

/**
 * Runs a class named in the model, as a task listener or as the behaviour of a node. A new
 * instance is made on each call, its fields are set from the field declarations, and the call is
 * passed on when the class is of the matching kind.
 */
public class ClassDelegate extends AbstractBpmnActivityBehavior implements TaskListener {

	private static final long serialVersionUID = 1L;

	protected String className;
	protected String serviceTaskId;
	protected List<FieldDeclaration> fieldDeclarations;
	protected Expression skipExpression;
	protected List<MapExceptionEntry> mapExceptions;

	public ClassDelegate(String className, List<FieldDeclaration> fieldDeclarations) {
		this.className = className;
		this.fieldDeclarations = fieldDeclarations;
	}

	public ClassDelegate(String serviceTaskId, String className, List<FieldDeclaration> fieldDeclarations,
			Expression skipExpression, List<MapExceptionEntry> mapExceptions) {
		this(className, fieldDeclarations);
		this.serviceTaskId = serviceTaskId;
		this.skipExpression = skipExpression;
		this.mapExceptions = mapExceptions;
	}

	@Override
	public void notify(AgentTask task) {
		Object delegate = instantiateDelegate();
		if (delegate instanceof TaskListener) {
			((TaskListener) delegate).notify(task);
		} else {
			throw new WFEngineException(className + " doesn't implement " + TaskListener.class.getName());
		}
	}

	/**
	 * With a skip expression that holds, the node leaves without calling the class.
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Only a value equal to Boolean.TRUE skips the call; null, false or a non-boolean result
		// runs the class.
		if (skipExpression != null && Boolean.TRUE.equals(skipExpression.getValue(execution))) {
			leave(execution);
			return;
		}
		Object delegate = instantiateDelegate();
		if (delegate instanceof ActivityBehavior) {
			((ActivityBehavior) delegate).execute(execution);
		} else {
			throw new WFEngineException(className + " doesn't implement " + ActivityBehavior.class.getName());
		}
	}

	protected Object instantiateDelegate() {
		Object object;
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			// The thread's context class loader is preferred, with this class's loader as the
			// fallback. Initialisation is requested, so static initialisers run on first load.
			Class<?> clazz = Class.forName(className, true, classLoader == null ? getClass().getClassLoader() : classLoader);
			// An accessible no-argument constructor is required. A missing class or constructor,
			// or a constructor that throws, ends as a WFEngineException with the cause attached.
			object = clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new WFEngineException("couldn't instantiate class " + className, e);
		}
		// A null declaration list leaves the new instance as constructed.
		if (fieldDeclarations != null) {
			for (FieldDeclaration declaration : fieldDeclarations) {
				applyFieldDeclaration(object, declaration);
			}
		}
		return object;
	}

	private void applyFieldDeclaration(Object target, FieldDeclaration declaration) {
		Class<?> clazz = target.getClass();
		// The search runs from the concrete class up through its superclasses, so inherited and
		// private fields can be set and the most derived declaration wins.
		while (clazz != null) {
			try {
				Field field = clazz.getDeclaredField(declaration.getName());
				field.setAccessible(true);
				// The value is set as is; Field.set throws IllegalArgumentException, unwrapped,
				// when its type does not fit.
				field.set(target, declaration.getValue());
				return;
			} catch (NoSuchFieldException e) {
				clazz = clazz.getSuperclass();
			} catch (IllegalAccessException e) {
				throw new WFEngineException("couldn't set field " + declaration.getName() + " of " + className, e);
			}
		}
		// This is reached when no class in the hierarchy declares the name.
		throw new WFEngineException("Field definition uses unexisting field '" + declaration.getName() + "' on class " + className);
	}

	public String getClassName() {
		return className;
	}
}
