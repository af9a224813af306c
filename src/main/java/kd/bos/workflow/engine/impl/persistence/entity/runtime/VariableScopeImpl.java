/*
 * Gives a tree of variable scopes one shared scheme for reading and writing. Each scope loads its
 * persisted variables on first use and keeps them by name. Reads check this scope's transients,
 * then its persisted map, then the parent. The collect methods fill one map from the root down, so
 * nearer scopes overwrite farther ones. A write or remove lands on the nearest scope holding the
 * name; a new variable is created at the root. Creates, updates and deletes all go through
 * Context's CommandContext, so they must run inside a command.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.el.ELContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.delegate.VariableScope;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.variable.VariableType;
import kd.bos.workflow.engine.impl.variable.VariableTypes;
import kd.bos.workflow.exception.WFEngineException;

/**
 * 变量作用域的公共实现：本作用域的变量按需从库中加载，未在本作用域定义的变量沿父作用域查找；
 * 临时变量只存在于内存中，并覆盖同名的持久变量。
 */
public abstract class VariableScopeImpl extends AbstractEntity implements Serializable, VariableScope {

	private static final long serialVersionUID = 1L;

	/**
	 * 本作用域已加载的变量，null 表示尚未加载
	 */
	protected Map<String, VariableInstanceEntity> variableInstances;

	/**
	 * Created only on the first transient write and never persisted, so until then it is null.
	 */
	protected Map<String, Object> transientVariables;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	protected ELContext cachedElContext;

	public VariableScopeImpl() {
		super();
	}

	public VariableScopeImpl(DynamicObject dynamicObject) {
		super(dynamicObject);
	}

	protected abstract Collection<VariableInstanceEntity> loadVariableInstances();

	protected abstract VariableScopeImpl getParentVariableScope();

	/**
	 * Called for each new instance before it is inserted, so the subclass can link it to this
	 * scope first.
	 */
	protected abstract void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance);

	protected abstract VariableInstanceEntity getSpecificVariable(String variableName);

	protected abstract List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames);

	/**
	 * Every read and write calls this first. The map is assigned before loading, so a re-entrant
	 * call sees an empty map instead of loading again. A null result from loading leaves the map
	 * empty, and if two loaded instances share a name the later one wins.
	 */
	protected void ensureVariableInstancesInitialized() {
		if (variableInstances == null) {
			variableInstances = new HashMap<String, VariableInstanceEntity>();
			Collection<VariableInstanceEntity> variableInstancesList = loadVariableInstances();
			if (variableInstancesList != null) {
				for (VariableInstanceEntity variableInstance : variableInstancesList) {
					variableInstances.put(variableInstance.getName_2(), variableInstance);
				}
			}
		}
	}

	/**
	 * Returns the live internal map, so changes made to it change this scope directly.
	 */
	public Map<String, VariableInstanceEntity> getVariableInstanceEntities() {
		ensureVariableInstancesInitialized();
		return variableInstances;
	}

	@Override
	public Map<String, Object> getVariables() {
		return collectVariables(new HashMap<String, Object>());
	}

	@Override
	public Map<String, VariableInstance> getVariableInstances() {
		return collectVariableInstances(new HashMap<String, VariableInstance>());
	}

	/**
	 * Transients are taken first, and the remaining names come from the full collection over all
	 * scopes. A name found nowhere still appears with a null value. Example: names {a, b},
	 * transient a=1, nothing stored gives {a=1, b=null}.
	 */
	@Override
	public Map<String, Object> getVariables(Collection<String> variableNames) {
		Map<String, Object> requestedVariables = new HashMap<String, Object>();
		Set<String> variableNamesToFetch = new HashSet<String>(variableNames);
		// transient variables shadow the stored ones
		if (transientVariables != null) {
			for (String variableName : variableNames) {
				if (transientVariables.containsKey(variableName)) {
					requestedVariables.put(variableName, transientVariables.get(variableName));
					variableNamesToFetch.remove(variableName);
				}
			}
		}
		Map<String, Object> allVariables = getVariables();
		for (String variableName : variableNamesToFetch) {
			requestedVariables.put(variableName, allVariables.get(variableName));
		}
		return requestedVariables;
	}

	/**
	 * The parent fills the same map first, then this scope's persisted values and then its
	 * transients overwrite it. Example: parent x=1 and child x=2 give x=2. Because the map passed
	 * up is the same object, the putAll of the parent's result back into it changes nothing.
	 */
	protected Map<String, Object> collectVariables(HashMap<String, Object> variables) {
		ensureVariableInstancesInitialized();
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			variables.putAll(parentScope.collectVariables(variables));
		}
		for (VariableInstanceEntity variableInstance : variableInstances.values()) {
			variables.put(variableInstance.getName_2(), variableInstance.getValue());
		}
		if (transientVariables != null) {
			variables.putAll(transientVariables);
		}
		return variables;
	}

	/**
	 * Unlike collectVariables, transient variables are not included here.
	 */
	protected Map<String, VariableInstance> collectVariableInstances(HashMap<String, VariableInstance> variables) {
		ensureVariableInstancesInitialized();
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			variables.putAll(parentScope.collectVariableInstances(variables));
		}
		for (VariableInstanceEntity variableInstance : variableInstances.values()) {
			variables.put(variableInstance.getName_2(), variableInstance);
		}
		return variables;
	}

	@Override
	public Map<String, Object> getVariablesLocal() {
		Map<String, Object> variables = new HashMap<String, Object>();
		ensureVariableInstancesInitialized();
		for (VariableInstanceEntity variableInstance : variableInstances.values()) {
			variables.put(variableInstance.getName_2(), variableInstance.getValue());
		}
		if (transientVariables != null) {
			variables.putAll(transientVariables);
		}
		return variables;
	}

	@Override
	public Map<String, VariableInstance> getVariableInstancesLocal() {
		Map<String, VariableInstance> variables = new HashMap<String, VariableInstance>();
		ensureVariableInstancesInitialized();
		for (VariableInstanceEntity variableInstance : variableInstances.values()) {
			variables.put(variableInstance.getName_2(), variableInstance);
		}
		return variables;
	}

	@Override
	public Map<String, Object> getVariablesLocal(Collection<String> variableNames) {
		Map<String, Object> requestedVariables = new HashMap<String, Object>();
		Map<String, Object> localVariables = getVariablesLocal();
		for (String variableName : variableNames) {
			if (localVariables.containsKey(variableName)) {
				requestedVariables.put(variableName, localVariables.get(variableName));
			}
		}
		return requestedVariables;
	}

	@Override
	public Object getVariable(String variableName) {
		if (transientVariables != null && transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		ensureVariableInstancesInitialized();
		VariableInstanceEntity variableInstance = variableInstances.get(variableName);
		if (variableInstance != null) {
			return variableInstance.getValue();
		}
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			return parentScope.getVariable(variableName);
		}
		return null;
	}

	@Override
	public VariableInstance getVariableInstance(String variableName) {
		ensureVariableInstancesInitialized();
		VariableInstanceEntity variableInstance = variableInstances.get(variableName);
		if (variableInstance != null) {
			return variableInstance;
		}
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			return parentScope.getVariableInstance(variableName);
		}
		return null;
	}

	@Override
	public Object getVariableLocal(String variableName) {
		if (transientVariables != null && transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		ensureVariableInstancesInitialized();
		VariableInstanceEntity variableInstance = variableInstances.get(variableName);
		if (variableInstance != null) {
			return variableInstance.getValue();
		}
		return null;
	}

	@Override
	public VariableInstance getVariableInstanceLocal(String variableName) {
		ensureVariableInstancesInitialized();
		return variableInstances.get(variableName);
	}

	/**
	 * 与 hasVariable 相同，但变量名不区分大小写
	 */
	@Override
	public boolean hasVariableIgnoreCase(String variableName) {
		for (String name : getVariableNames()) {
			if (name != null && name.equalsIgnoreCase(variableName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 与 getVariable 相同，但变量名不区分大小写；名称完全相同的优先
	 */
	@Override
	public Object getVariableIgnoreCase(String variableName) {
		if (hasVariable(variableName)) {
			return getVariable(variableName);
		}
		for (String name : getVariableNames()) {
			if (name != null && name.equalsIgnoreCase(variableName)) {
				return getVariable(name);
			}
		}
		return null;
	}

	@Override
	public <T> T getVariable(String variableName, Class<T> variableClass) {
		// A value of a different class throws ClassCastException, while null passes through as
		// null.
		return variableClass.cast(getVariable(variableName));
	}

	@Override
	public <T> T getVariableLocal(String variableName, Class<T> variableClass) {
		return variableClass.cast(getVariableLocal(variableName));
	}

	@Override
	public Set<String> getVariableNames() {
		return collectVariableNames(new HashSet<String>());
	}

	/**
	 * Adding to a set makes the order of transient, parent and local names irrelevant, and
	 * duplicates collapse.
	 */
	protected Set<String> collectVariableNames(Set<String> variableNames) {
		if (transientVariables != null) {
			variableNames.addAll(transientVariables.keySet());
		}
		ensureVariableInstancesInitialized();
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			variableNames.addAll(parentScope.collectVariableNames(variableNames));
		}
		for (VariableInstanceEntity variableInstance : variableInstances.values()) {
			variableNames.add(variableInstance.getName_2());
		}
		return variableNames;
	}

	@Override
	public Set<String> getVariableNamesLocal() {
		Set<String> variableNames = new HashSet<String>();
		if (transientVariables != null) {
			variableNames.addAll(transientVariables.keySet());
		}
		ensureVariableInstancesInitialized();
		variableNames.addAll(variableInstances.keySet());
		return variableNames;
	}

	@Override
	public boolean hasVariables() {
		if (transientVariables != null && !transientVariables.isEmpty()) {
			return true;
		}
		ensureVariableInstancesInitialized();
		if (!variableInstances.isEmpty()) {
			return true;
		}
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			return parentScope.hasVariables();
		}
		return false;
	}

	@Override
	public boolean hasVariablesLocal() {
		if (transientVariables != null && !transientVariables.isEmpty()) {
			return true;
		}
		ensureVariableInstancesInitialized();
		return !variableInstances.isEmpty();
	}

	@Override
	public boolean hasVariable(String variableName) {
		if (hasVariableLocal(variableName)) {
			return true;
		}
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			return parentScope.hasVariable(variableName);
		}
		return false;
	}

	@Override
	public boolean hasVariableLocal(String variableName) {
		if (transientVariables != null && transientVariables.containsKey(variableName)) {
			return true;
		}
		ensureVariableInstancesInitialized();
		return variableInstances.containsKey(variableName);
	}

	@Override
	public void setVariables(Map<String, ? extends Object> variables) {
		if (variables != null) {
			for (Map.Entry<String, ? extends Object> entry : variables.entrySet()) {
				setVariable(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void setVariablesLocal(Map<String, ? extends Object> variables) {
		if (variables != null) {
			for (Map.Entry<String, ? extends Object> entry : variables.entrySet()) {
				setVariableLocal(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * 本作用域已有该变量时更新本作用域的值；否则交给父作用域；最上层作用域仍没有该变量时在其上新建。
	 */
	@Override
	public void setVariable(String variableName, Object value) {
		setVariable(variableName, value, getSourceActivityExecution());
	}

	/**
	 * Because hasVariableLocal also counts transients, a name held here only as a transient is
	 * written as a new persisted variable in this scope instead of being passed up. With no source
	 * execution, the parent's public overload runs and uses the parent's own
	 * getSourceActivityExecution.
	 */
	protected void setVariable(String variableName, Object value, ExecutionEntity sourceActivityExecution) {
		if (hasVariableLocal(variableName)) {
			setVariableLocal(variableName, value, sourceActivityExecution);
			return;
		}
		VariableScopeImpl parentVariableScope = getParentVariableScope();
		if (parentVariableScope != null) {
			if (sourceActivityExecution == null) {
				parentVariableScope.setVariable(variableName, value);
			} else {
				parentVariableScope.setVariable(variableName, value, sourceActivityExecution);
			}
			return;
		}
		createVariableLocal(variableName, value, sourceActivityExecution);
	}

	@Override
	public Object setVariableLocal(String variableName, Object value) {
		return setVariableLocal(variableName, value, getSourceActivityExecution());
	}

	/**
	 * Looks only at the persisted map, so a transient with the same name keeps shadowing the new
	 * value on reads. Always returns null.
	 */
	protected Object setVariableLocal(String variableName, Object value, ExecutionEntity sourceActivityExecution) {
		ensureVariableInstancesInitialized();
		VariableInstanceEntity variableInstance = variableInstances.get(variableName);
		if (variableInstance == null) {
			createVariableLocal(variableName, value, sourceActivityExecution);
		} else {
			updateVariableInstance(variableInstance, value, sourceActivityExecution);
		}
		return null;
	}

	protected void createVariableLocal(String variableName, Object value, ExecutionEntity sourceActivityExecution) {
		ensureVariableInstancesInitialized();
		// Reached through setVariable only when no local instance exists, so this check matters
		// only for direct callers.
		if (variableInstances.containsKey(variableName)) {
			throw new WFEngineException("variable '" + variableName
					+ "' already exists. Use setVariableLocal if you want to overwrite the value");
		}
		createVariableInstance(variableName, value, sourceActivityExecution);
	}

	@Override
	public void removeVariable(String variableName) {
		removeVariable(variableName, getSourceActivityExecution());
	}

	/**
	 * Only persisted local variables count here; transients are ignored. A name found in no scope
	 * is removed silently, with nothing thrown.
	 */
	protected void removeVariable(String variableName, ExecutionEntity sourceActivityExecution) {
		ensureVariableInstancesInitialized();
		if (variableInstances.containsKey(variableName)) {
			removeVariableLocal(variableName, sourceActivityExecution);
			return;
		}
		VariableScopeImpl parentVariableScope = getParentVariableScope();
		if (parentVariableScope != null) {
			if (sourceActivityExecution == null) {
				parentVariableScope.removeVariable(variableName);
			} else {
				parentVariableScope.removeVariable(variableName, sourceActivityExecution);
			}
		}
	}

	@Override
	public void removeVariableLocal(String variableName) {
		removeVariableLocal(variableName, getSourceActivityExecution());
	}

	protected void removeVariableLocal(String variableName, ExecutionEntity sourceActivityExecution) {
		ensureVariableInstancesInitialized();
		// The instance leaves the map before it is deleted; a missing name does nothing, and
		// transients are untouched.
		VariableInstanceEntity variableInstance = variableInstances.remove(variableName);
		if (variableInstance != null) {
			deleteVariableInstanceForExplicitUserCall(variableInstance, sourceActivityExecution);
		}
	}

	/**
	 * 按名称删除本作用域变量，名称不区分大小写
	 */
	@Override
	public void removeVariableLocalIgnoreCase(String variableName) {
		ensureVariableInstancesInitialized();
		// Iterates over a copy of the keys because removeVariableLocal changes the map during the
		// loop. Every case variant of the name is removed.
		for (String name : new ArrayList<String>(variableInstances.keySet())) {
			if (name != null && name.equalsIgnoreCase(variableName)) {
				removeVariableLocal(name);
			}
		}
	}

	@Override
	public void removeVariables(Collection<String> variableNames) {
		if (variableNames != null) {
			for (String variableName : variableNames) {
				removeVariable(variableName);
			}
		}
	}

	@Override
	public void removeVariablesLocal(Collection<String> variableNames) {
		if (variableNames != null) {
			for (String variableName : variableNames) {
				removeVariableLocal(variableName);
			}
		}
	}

	@Override
	public void removeVariables() {
		ensureVariableInstancesInitialized();
		Set<String> variableNames = new HashSet<String>(variableInstances.keySet());
		for (String variableName : variableNames) {
			removeVariable(variableName);
		}
	}

	@Override
	public void removeVariablesLocal() {
		// The names include transients, but removeVariableLocal touches only the persisted map, so
		// transients survive.
		List<String> variableNames = new ArrayList<String>(getVariableNamesLocal());
		for (String variableName : variableNames) {
			removeVariableLocal(variableName);
		}
	}

	protected ExecutionEntity getSourceActivityExecution() {
		// With the default null, calls passed up to a parent use the parent's public overloads.
		return null;
	}

	protected boolean isActivityIdUsedForDetails() {
		return true;
	}

	protected void deleteVariableInstanceForExplicitUserCall(VariableInstanceEntity variableInstance,
			ExecutionEntity sourceActivityExecution) {
		CommandContext commandContext = Context.getCommandContext();
		// Deletes through the entity manager and then clears the value, so the removal is recorded
		// in history with a null value.
		commandContext.getVariableInstanceEntityManager().delete(variableInstance);
		variableInstance.setValue(null);
		commandContext.getHistoryManager().recordVariableRemoved(variableInstance);
	}

	/**
	 * 值的类型变化时（例如由 null 变为字符串）先换成新类型，再写入值
	 */
	protected void updateVariableInstance(VariableInstanceEntity variableInstance, Object value,
			ExecutionEntity sourceActivityExecution) {
		// If no type is found for the value, the current type is kept. On a type change, the old
		// type writes null first, then the new type, type name and forceUpdate marker are set, and
		// the new type writes the value. Example: a null value replaced by a string. History
		// records an update in both branches.
		VariableTypes variableTypes = Context.getProcessEngineConfiguration().getVariableTypes();
		VariableType newType = variableTypes.findVariableType(value);
		if (newType != null && !newType.equals(variableInstance.getType())) {
			variableInstance.setValue(null);
			variableInstance.setType(newType);
			variableInstance.setTypeName(newType.getTypeName());
			variableInstance.forceUpdate();
			variableInstance.setValue(value);
		} else {
			variableInstance.setValue(value);
		}
		Context.getCommandContext().getHistoryManager().recordVariableUpdate(variableInstance);
	}

	protected VariableInstanceEntity createVariableInstance(String variableName, Object value,
			ExecutionEntity sourceActivityExecution) {
		VariableTypes variableTypes = Context.getProcessEngineConfiguration().getVariableTypes();
		VariableType type = variableTypes.findVariableType(value);
		CommandContext commandContext = Context.getCommandContext();
		VariableInstanceEntityManager variableInstanceEntityManager = commandContext.getVariableInstanceEntityManager();
		// The order matters: create, link the back pointer, insert, cache the instance if the map
		// is loaded, and then record the creation in history.
		VariableInstanceEntity variableInstance = variableInstanceEntityManager.create(variableName, type, value);
		initializeVariableInstanceBackPointer(variableInstance);
		variableInstanceEntityManager.insert(variableInstance);
		if (variableInstances != null) {
			variableInstances.put(variableName, variableInstance);
		}
		commandContext.getHistoryManager().recordVariableCreate(variableInstance);
		return variableInstance;
	}

	// transient variables ///////////////////////////////////////////////////

	@Override
	public void setTransientVariablesLocal(Map<String, Object> transientVariables) {
		// The map must not be null; each entry goes into this scope only.
		for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
			setTransientVariableLocal(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public void setTransientVariableLocal(String variableName, Object variableValue) {
		if (transientVariables == null) {
			transientVariables = new HashMap<String, Object>();
		}
		transientVariables.put(variableName, variableValue);
	}

	@Override
	public void setTransientVariables(Map<String, Object> transientVariables) {
		for (Map.Entry<String, Object> entry : transientVariables.entrySet()) {
			setTransientVariable(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * 临时变量放在最上层作用域
	 */
	@Override
	public void setTransientVariable(String variableName, Object variableValue) {
		// Each call walks up to the root scope, so a transient set from a child is stored at the
		// top of the tree.
		VariableScopeImpl parentVariableScope = getParentVariableScope();
		if (parentVariableScope != null) {
			parentVariableScope.setTransientVariable(variableName, variableValue);
			return;
		}
		setTransientVariableLocal(variableName, variableValue);
	}

	@Override
	public Object getTransientVariableLocal(String variableName) {
		if (transientVariables != null) {
			return transientVariables.get(variableName);
		}
		return null;
	}

	@Override
	public Map<String, Object> getTransientVariablesLocal() {
		// Returns a copy, or null rather than an empty map if no transient was ever set.
		if (transientVariables != null) {
			return new HashMap<String, Object>(transientVariables);
		}
		return null;
	}

	@Override
	public Object getTransientVariable(String variableName) {
		// The nearest scope holding the name wins.
		if (transientVariables != null && transientVariables.containsKey(variableName)) {
			return transientVariables.get(variableName);
		}
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			return parentScope.getTransientVariable(variableName);
		}
		return null;
	}

	@Override
	public Map<String, Object> getTransientVariables() {
		return collectTransientVariables(new HashMap<String, Object>());
	}

	protected Map<String, Object> collectTransientVariables(HashMap<String, Object> variables) {
		// The parent fills the map first, so transients in nearer scopes overwrite those in
		// farther ones.
		VariableScopeImpl parentScope = getParentVariableScope();
		if (parentScope != null) {
			variables.putAll(parentScope.collectTransientVariables(variables));
		}
		if (transientVariables != null) {
			variables.putAll(transientVariables);
		}
		return variables;
	}

	@Override
	public void removeTransientVariableLocal(String variableName) {
		if (transientVariables != null) {
			transientVariables.remove(variableName);
		}
	}

	@Override
	public void removeTransientVariablesLocal() {
		if (transientVariables != null) {
			transientVariables.clear();
		}
	}

	@Override
	public void removeTransientVariable(String variableName) {
		// Removes only the copy in the nearest scope; any same-named transient further up stays.
		if (transientVariables != null && transientVariables.containsKey(variableName)) {
			removeTransientVariableLocal(variableName);
			return;
		}
		VariableScopeImpl parentVariableScope = getParentVariableScope();
		if (parentVariableScope != null) {
			parentVariableScope.removeTransientVariable(variableName);
		}
	}

	@Override
	public void removeTransientVariables() {
		// Clears this scope and its direct parent only; scopes above the parent keep their
		// transients.
		removeTransientVariablesLocal();
		VariableScopeImpl parentVariableScope = getParentVariableScope();
		if (parentVariableScope != null) {
			parentVariableScope.removeTransientVariablesLocal();
		}
	}

	public ELContext getCachedElContext() {
		return cachedElContext;
	}

	public void setCachedElContext(ELContext cachedElContext) {
		this.cachedElContext = cachedElContext;
	}
}
