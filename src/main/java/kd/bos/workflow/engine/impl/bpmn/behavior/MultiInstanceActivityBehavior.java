package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kd.bos.workflow.bpmn.model.Activity;
import kd.bos.workflow.engine.delegate.BpmnError;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.delegate.Expression;
import kd.bos.workflow.engine.impl.bpmn.helper.ErrorPropagation;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.delegate.SubProcessActivityBehavior;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

/**
 * Runs an activity as several instances, one per element of a collection (the participants) or
 * loop cardinality times. The execution that enters becomes the multi-instance root and keeps the
 * counters nrOfInstances, nrOfActiveInstances and nrOfCompletedInstances; each instance runs in a
 * child execution with its index (loopCounter) and element. The inner behaviour does the work of
 * one instance.
 */
public abstract class MultiInstanceActivityBehavior extends FlowNodeActivityBehavior implements SubProcessActivityBehavior {

	private static final long serialVersionUID = 1L;

	protected static final String NUMBER_OF_INSTANCES = "nrOfInstances";
	protected static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
	protected static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

	protected Activity activity;
	protected AbstractBpmnActivityBehavior innerActivityBehavior;
	protected Expression loopCardinalityExpression;
	protected String completionConditionExpression;
	protected Expression collectionExpression;
	protected String collectionVariable;
	protected String collectionElementVariable;
	/**
	 * This variable, when missing on an execution, marks it in execute as the entering execution
	 * and not an instance.
	 */
	protected String collectionElementIndexVariable = "loopCounter";

	public MultiInstanceActivityBehavior(Activity activity, AbstractBpmnActivityBehavior innerActivityBehavior) {
		this.activity = activity;
		// Goes through the setter, so the inner behaviour is given this multi-instance behaviour
		// too.
		setInnerActivityBehavior(innerActivityBehavior);
	}

	/**
	 * On the entering execution (no index yet) the instances are created; none leaves at once. On
	 * an instance execution the inner behaviour runs.
	 */
	@Override
	public void execute(DelegateExecution execution) {
		// Looked up locally only, so an index on a parent, such as that of an outer
		// multi-instance, does not make the entering execution look like an instance.
		if (getLocalLoopVariable(execution, getCollectionElementIndexVariable()) == null) {
			int nrOfInstances = 0;
			try {
				nrOfInstances = createInstances(execution);
			} catch (BpmnError error) {
				if (!ErrorPropagation.propagateError(error, execution)) {
					throw error;
				}
			}
			// With no instances, from an empty collection or a cardinality of 0, the node is
			// passed at once. Otherwise the instances end it.
			if (nrOfInstances == 0) {
				super.leave(execution);
			}
		} else {
			// Each instance records its own start before the inner behaviour runs.
			Context.getCommandContext().getHistoryManager().recordActivityStart((ExecutionEntity) execution);
			innerActivityBehavior.execute(execution);
		}
	}

	/**
	 * Creates the instances and starts the first (sequential) or all (parallel) of them.
	 *
	 * @return the number of instances
	 */
	protected abstract int createInstances(DelegateExecution execution);

	/**
	 * Adds instances for the given participants to the running activity.
	 */
	public abstract void addInstances(ExecutionEntity rootExecution, Collection<? extends Object> joinUserInfos);

	/**
	 * Takes the instances of the given participants of the task away.
	 */
	public abstract void removeInstances(TaskEntity task, List<Long> users);

	/**
	 * Handles what an instance reports to the root, see ChildInstanceReport.
	 */
	public abstract void dealChildrenReport(ExecutionEntity rootExecution, ChildInstanceReport report);

	@Override
	public void trigger(DelegateExecution execution, String signalName, Object signalData) {
		// A trigger is for the wait of one instance, so it goes straight to the inner behaviour.
		innerActivityBehavior.trigger(execution, signalName, signalData);
	}

	/**
	 * The last instance of an embedded sub process ended.
	 */
	public void lastExecutionEnded(DelegateExecution execution) {
		// super.leave bypasses any leave override of a subclass, unlike completed.
		super.leave(execution);
	}

	@Override
	public void completing(DelegateExecution execution, DelegateExecution subProcessInstance) throws Exception {
		// Nothing to do before a called process completes.
	}

	@Override
	public void completed(DelegateExecution execution) throws Exception {
		// Calls leave, so a subclass override of leave applies here.
		leave(execution);
	}

	/**
	 * True when the completion condition is set and holds; it must give a Boolean.
	 */
	protected boolean completionConditionSatisfied(DelegateExecution execution) {
		if (completionConditionExpression != null) {
			// Parsed from the string on every call. A null or non-Boolean result throws, so a
			// String "true" is rejected.
			Expression expression = Context.getProcessEngineConfiguration().getExpressionManager().createExpression(completionConditionExpression);
			Object value = expression.getValue(execution);
			if (!(value instanceof Boolean)) {
				throw new WFIllegalArgumentException("completionCondition '" + completionConditionExpression
						+ "' does not evaluate to a boolean value");
			}
			return (Boolean) value;
		}
		// Without a condition this is always false.
		return false;
	}

	protected int resolveNrOfInstances(DelegateExecution execution) {
		// A loop cardinality takes precedence when a collection is also set.
		if (loopCardinalityExpression != null) {
			return resolveLoopCardinality(execution);
		} else if (usesCollection()) {
			Collection<?> collection = resolveAndValidateCollection(execution);
			// One instance per element: three participants give three instances.
			return collection.size();
		} else {
			throw new WFIllegalArgumentException("Couldn't resolve collection expression nor variable reference");
		}
	}

	/**
	 * Puts the element of the instance into its element variable and continues the instance with
	 * the activity.
	 */
	protected void executeOriginalBehavior(DelegateExecution execution, int loopCounter) {
		// The collection is resolved again and walked loopCounter + 1 steps, so loopCounter 2
		// takes the third element. It must still hold more than loopCounter elements, or it.next()
		// throws NoSuchElementException.
		if (usesCollection() && collectionElementVariable != null) {
			Collection<?> collection = (Collection<?>) resolveCollection(execution);
			Object value = null;
			int index = 0;
			Iterator<?> it = collection.iterator();
			while (index <= loopCounter) {
				value = it.next();
				index++;
			}
			// Stored locally on the instance, so parallel instances each keep their own element.
			setLoopVariable(execution, collectionElementVariable, value);
		}
		execution.setCurrentFlowElement(activity);
		// The instance goes on through the agenda and not by a direct call.
		Context.getAgenda().planContinueMultiInstanceOperation((ExecutionEntity) execution);
	}

	protected Collection<?> resolveAndValidateCollection(DelegateExecution execution) {
		Object obj = resolveCollection(execution);
		// A null result also fails this check and gets the "didn't resolve" message. Only a
		// variable gets the separate "not found" message.
		if (collectionExpression != null) {
			if (!(obj instanceof Collection)) {
				throw new WFIllegalArgumentException(collectionExpression.getExpressionText() + "' didn't resolve to a Collection");
			}
		} else if (collectionVariable != null) {
			if (obj == null) {
				throw new WFIllegalArgumentException("Variable " + collectionVariable + " is not found");
			}
			if (!(obj instanceof Collection)) {
				throw new WFIllegalArgumentException("Variable " + collectionVariable + "' is not a Collection");
			}
		}
		// With neither an expression nor a variable set, this returns null.
		return (Collection<?>) obj;
	}

	protected Object resolveCollection(DelegateExecution execution) {
		Object collection = null;
		if (collectionExpression != null) {
			collection = collectionExpression.getValue(execution);
		} else if (collectionVariable != null) {
			collection = execution.getVariable(collectionVariable);
		}
		return collection;
	}

	protected boolean usesCollection() {
		return collectionExpression != null || collectionVariable != null;
	}

	protected int resolveLoopCardinality(DelegateExecution execution) {
		// A Number is truncated by intValue, so 2.7 gives 2. A String must be a plain integer such
		// as "3", and " 3" throws NumberFormatException. A negative value is not checked here.
		Object value = loopCardinalityExpression.getValue(execution);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			return Integer.parseInt((String) value);
		} else {
			throw new WFIllegalArgumentException("Could not resolve loopCardinality expression '"
					+ loopCardinalityExpression.getExpressionText() + "': not a number nor number String");
		}
	}

	protected void setLoopVariable(DelegateExecution execution, String variableName, Object value) {
		// Set on the given execution only, never on its parents.
		execution.setVariableLocal(variableName, value);
	}

	/**
	 * The value on the execution or, when it has none, on the nearest parent that has one; 0 when
	 * none has.
	 */
	protected Integer getLoopVariable(DelegateExecution execution, String variableName) {
		Object value = execution.getVariableLocal(variableName);
		DelegateExecution parent = execution.getParent();
		while (value == null && parent != null) {
			value = parent.getVariableLocal(variableName);
			parent = parent.getParent();
		}
		// Falls back to 0 when no execution up the chain has the variable. A value that is not an
		// Integer throws ClassCastException.
		return (Integer) (value != null ? value : 0);
	}

	protected Integer getLocalLoopVariable(DelegateExecution execution, String variableName) {
		// Null when the variable isn't set on this execution itself; parents are not searched.
		return (Integer) execution.getVariableLocal(variableName);
	}

	protected void removeLocalLoopVariable(DelegateExecution execution, String variableName) {
		execution.removeVariableLocal(variableName);
	}

	/**
	 * The nearest execution, this one included, that is a multi-instance root; null when there is
	 * none below the process instance.
	 */
	protected DelegateExecution getMultiInstanceRootExecution(DelegateExecution executionEntity) {
		DelegateExecution multiInstanceRootExecution = null;
		DelegateExecution currentExecution = executionEntity;
		// The parent check stops before the process instance, so the process instance is never
		// returned even if it is a multi-instance root.
		while (currentExecution != null && multiInstanceRootExecution == null && currentExecution.getParent() != null) {
			if (currentExecution.isMultiInstanceRoot()) {
				multiInstanceRootExecution = currentExecution;
			} else {
				currentExecution = currentExecution.getParent();
			}
		}
		return multiInstanceRootExecution;
	}

	public void setInnerActivityBehavior(AbstractBpmnActivityBehavior innerActivityBehavior) {
		this.innerActivityBehavior = innerActivityBehavior;
		// A null inner behaviour throws NullPointerException here.
		this.innerActivityBehavior.setMultiInstanceActivityBehavior(this);
	}

	public AbstractBpmnActivityBehavior getInnerActivityBehavior() {
		return innerActivityBehavior;
	}

	public Expression getLoopCardinalityExpression() {
		return loopCardinalityExpression;
	}

	public void setLoopCardinalityExpression(Expression loopCardinalityExpression) {
		this.loopCardinalityExpression = loopCardinalityExpression;
	}

	public String getCompletionConditionExpression() {
		return completionConditionExpression;
	}

	public void setCompletionConditionExpression(String completionConditionExpression) {
		this.completionConditionExpression = completionConditionExpression;
	}

	public Expression getCollectionExpression() {
		return collectionExpression;
	}

	public void setCollectionExpression(Expression collectionExpression) {
		this.collectionExpression = collectionExpression;
	}

	public String getCollectionVariable() {
		return collectionVariable;
	}

	public void setCollectionVariable(String collectionVariable) {
		this.collectionVariable = collectionVariable;
	}

	public String getCollectionElementVariable() {
		return collectionElementVariable;
	}

	public void setCollectionElementVariable(String collectionElementVariable) {
		this.collectionElementVariable = collectionElementVariable;
	}

	public String getCollectionElementIndexVariable() {
		return collectionElementIndexVariable;
	}

	public void setCollectionElementIndexVariable(String collectionElementIndexVariable) {
		this.collectionElementIndexVariable = collectionElementIndexVariable;
	}
}
