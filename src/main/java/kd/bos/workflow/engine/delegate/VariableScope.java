/*
 * Declares the variable contract that executions and tasks share, since both DelegateExecution and
 * DelegateTask extend it, and that Expression evaluates against. Reads, writes and removals mostly
 * come in pairs: a plain form that may reach past this scope and a Local form limited to it.
 * Transient values have their own family of set, get and remove methods. A few further methods
 * match names without regard to case.
 */
package kd.bos.workflow.engine.delegate;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstance;

/**
 * Holds the variables of an execution, task or other scope. Local variables belong to this scope
 * only; the others are looked up through the parent scopes as well. Transient variables are never
 * stored.
 */
public interface VariableScope {

	Map<String, Object> getVariables();

	/**
	 * Covers the same names as getVariables, but maps each to its VariableInstance rather than to
	 * the bare value.
	 */
	Map<String, VariableInstance> getVariableInstances();

	/**
	 * Narrows the lookup to the given names instead of returning every visible variable.
	 */
	Map<String, Object> getVariables(Collection<String> variableNames);

	/**
	 * Local counterpart of getVariables: only what this scope itself holds.
	 */
	Map<String, Object> getVariablesLocal();

	Map<String, VariableInstance> getVariableInstancesLocal();

	Map<String, Object> getVariablesLocal(Collection<String> variableNames);

	Object getVariable(String variableName);

	VariableInstance getVariableInstance(String variableName);

	Object getVariableLocal(String variableName);

	VariableInstance getVariableInstanceLocal(String variableName);

	<T> T getVariable(String variableName, Class<T> variableClass);

	<T> T getVariableLocal(String variableName, Class<T> variableClass);

	Set<String> getVariableNames();

	Set<String> getVariableNamesLocal();

	void setVariable(String variableName, Object value);

	/**
	 * Unlike setVariable, the local setter hands back an Object.
	 */
	Object setVariableLocal(String variableName, Object value);

	void setVariables(Map<String, ? extends Object> variables);

	void setVariablesLocal(Map<String, ? extends Object> variables);

	boolean hasVariables();

	boolean hasVariablesLocal();

	boolean hasVariable(String variableName);

	boolean hasVariableLocal(String variableName);

	void removeVariable(String variableName);

	void removeVariableLocal(String variableName);

	void removeVariables(Collection<String> variableNames);

	void removeVariablesLocal(Collection<String> variableNames);

	/**
	 * The no-argument removals clear stored variables only; transient values have their own
	 * removeTransientVariables calls.
	 */
	void removeVariables();

	void removeVariablesLocal();

	void removeVariableLocalIgnoreCase(String variableName);

	/**
	 * Transient values are kept apart from stored variables, so the ordinary get and remove calls
	 * above are not their only path.
	 */
	void setTransientVariable(String variableName, Object variableValue);

	void setTransientVariableLocal(String variableName, Object variableValue);

	void setTransientVariables(Map<String, Object> transientVariables);

	Object getTransientVariable(String variableName);

	Map<String, Object> getTransientVariables();

	void setTransientVariablesLocal(Map<String, Object> transientVariables);

	Object getTransientVariableLocal(String variableName);

	Map<String, Object> getTransientVariablesLocal();

	void removeTransientVariableLocal(String variableName);

	void removeTransientVariablesLocal();

	void removeTransientVariable(String variableName);

	void removeTransientVariables();

	/**
	 * Like hasVariable, but the name is matched without regard to case.
	 */
	boolean hasVariableIgnoreCase(String variableName);

	/**
	 * Case-insensitive counterpart of getVariable; hasVariableIgnoreCase can be used to check
	 * before reading.
	 */
	Object getVariableIgnoreCase(String variableName);
}
