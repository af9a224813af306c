/*
 * Stores and queries workflow variable instances in the wf_variableinstance entity. Most finders
 * build an EntityQueryBuilder filtered on taskId, executionId, name or processInstanceId and run
 * it through the inherited findByQueryBuilder. Insert and delete also adjust the owning
 * execution's variable count when execution-related counting is enabled both globally and for that
 * execution. After loading, fixSpecialProp turns the stored typeName back into a VariableType. The
 * map-returning finders key by getName_2, so when two rows share a name the later one overwrites
 * the earlier.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.persistence.CachedEntityMatcher;
import kd.bos.workflow.engine.impl.persistence.CountingExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.VariableByExecutionIdMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.cachematcher.VariableByFilterMatcher;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.variable.ValueFields;
import kd.bos.workflow.engine.impl.variable.VariableType;

public class VariableInstanceEntityManagerImpl extends AbstractEntityManager<VariableInstanceEntity> implements
        VariableInstanceEntityManager {

    protected CachedEntityMatcher<VariableInstanceEntity> variableInstanceEntity = new VariableByExecutionIdMatcher();
    /**
     * This matcher is passed to getList by findVariableInstancesByFilters, together with the
     * caller's parameter and checkCache flag.
     */
    protected CachedEntityMatcher<VariableInstanceEntity> variableByFilterMatcher = new VariableByFilterMatcher();

    public VariableInstanceEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
        super(processEngineConfiguration);
    }

    @SuppressWarnings("unchecked")
	@Override
    public Class<? extends VariableInstanceEntity> getManagedEntityClass() {
		return VariableInstanceEntityImpl.class;
	}
    
    public String getSelectFields() {
		// These are the columns selected when findVariableInstancesByFilters builds its own query,
		// so a column left out here is not read on that path.
		return "id,typeName,name,processInstanceId,executionId,taskId,doubleValue,longValue,textValue,description,actInstId,createDate,modifyDate,textvalue2";
	}

    @Override
    public VariableInstanceEntity create(String name, VariableType type, Object value) {
        // Both type and typeName are set below: typeName is the persisted form that fixSpecialProp
        // later maps back to a VariableType, and a null type fails at getTypeName.
        VariableInstanceEntity variableInstance = create();
        variableInstance.setName(name);
        variableInstance.setType(type);
        variableInstance.setTypeName(type.getTypeName());
        variableInstance.setValue(value);
        return variableInstance;
    }

    @Override
    public void insert(VariableInstanceEntity variableInstanceEntity, boolean flush) {
        super.insert(variableInstanceEntity, flush);

        // Increment counter of related execution
        if (variableInstanceEntity.getExecutionId() != null) {
            if (isExecutionRelatedEntityCountEnabledGlobally()) {
                CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(
                        variableInstanceEntity.getExecutionId());
                // The global check comes first, so the execution is only loaded when counting is
                // on; the per-execution check then decides whether this execution keeps a count.
                if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                    executionEntity.setVariableCount(executionEntity.getVariableCount() + 1);
                }
            }
        }
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskId(Long taskId) {
        // A taskId that WfUtils.isEmpty rejects returns the immutable empty list without querying,
        // so callers must not add to the result.
        if (WfUtils.isEmpty(taskId)) {
            return Collections.emptyList();
        }
        EntityQueryBuilder eb = createQueryBuilder().addFilter("taskId", taskId);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskIds(Set<Long> taskids) {
        // The whole set goes into one in-filter, so a single query covers every task.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("taskId", "in", taskids);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionId(Long executionId) {
        // The query also returns task-local rows of this execution, and the loop below drops them
        // in memory.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("executionId", executionId);
        List<VariableInstanceEntity> variables = findByQueryBuilder(eb);
        List<VariableInstanceEntity> ret = new ArrayList<VariableInstanceEntity>();
        // A null or empty result still yields a fresh, mutable ArrayList.
        if (WfUtils.isNotEmptyForCollection(variables)) {
            // keep only execution-level variables, not task-local ones
            for (VariableInstanceEntity entity : variables) {
                if(WfUtils.isEmpty(entity.getTaskId())) {
                    ret.add(entity);
                }
            }
        }
        return ret;
    }

    @Override
    public VariableInstanceEntity findVariableInstanceByExecutionAndName(Long executionId, String variableName) {
        // Here execution-level rows are identified by taskId = 0 in the query, whereas
        // findVariableInstancesByExecutionId tests taskId with WfUtils.isEmpty after loading.
        EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("executionId", executionId)
                .addFilter("name", variableName).addFilter("taskId", "=", 0);
        // Rows carrying a taskId are excluded, so only the execution-level variable matches.
        return findOneByCondition(eb.getFilters(), null, null);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByExecutionAndNames(Long executionId,
            Collection<String> variableNames) {
        // Uses the same three filters as the single-name lookup, but returns every matching
        // execution-level row.
        EntityQueryBuilder eb = createQueryBuilder().addFilter("executionId", executionId)
                .addFilter("name", "in", variableNames).addFilter("taskId", "=", 0);
        return findByQueryBuilder(eb);
    }

    @Override
    public VariableInstanceEntity findVariableInstanceByTaskAndName(Long taskId, String variableName) {
        // Task-scoped lookup: only the row with this taskId and name qualifies, with no execution
        // filter.
        EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("taskId", taskId).addFilter(
                "name", variableName);
        return findOneByCondition(eb.getFilters(), null, null);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByTaskAndNames(Long taskId, Collection<String> variableNames) {
        EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("taskId", taskId).addFilter(
                "name", "in", variableNames);
        return findByQueryBuilder(eb);
    }

    @Override
    public List<VariableInstanceEntity> findVariableInstancesByProcessInstanceId(Long processInstanceId) {
        // With no taskId filter, both execution-level and task-local variables of the process
        // instance are returned.
        EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("processInstanceId",
                processInstanceId);
        return findByQueryBuilder(eb);
    }

    public List<VariableInstanceEntity> findVariableInstancesByFilters(QFilter[] filters,Object parameter,boolean checkCache) {
    	  // The builder is made directly from the caller's filters and getSelectFields rather than
    	  // createQueryBuilder, so no default filters are added here.
    	  EntityQueryBuilder<VariableInstanceEntity> qb = new EntityQueryBuilder<VariableInstanceEntity>(getEntityName(), filters,getSelectFields(),getManagedEntityClass());
    	  return getList(qb,variableByFilterMatcher,parameter,checkCache);
    }
    
    @Override
    public Map<String, String> findBizApplierInfoByProcessInstanceId(Long processInstanceId) {
        // All variables of the process are loaded and scanned in memory for the two applier names.
        List<VariableInstanceEntity> entities = findVariableInstancesByProcessInstanceId(processInstanceId);
        Map<String, String> bizApplierInfo = new HashMap<>();
        for (VariableInstanceEntity variableInstanceEntity : entities) {
            // The result holds at most the two applier keys; a name seen twice keeps the text
            // value of the row that comes later in the list, and a missing variable leaves its key
            // absent.
            String variableName = variableInstanceEntity.getName_2();
            if (variableName.equals(VariableConstants.BIZAPPLIER)) {
                bizApplierInfo.put(VariableConstants.BIZAPPLIER, variableInstanceEntity.getTextValue());
            }
            if (variableName.equals(VariableConstants.BIZAPPLIERNAME)) {
                bizApplierInfo.put(VariableConstants.BIZAPPLIERNAME, variableInstanceEntity.getTextValue());
            }
        }

        return bizApplierInfo;
    }

    @Override
    public void delete(VariableInstanceEntity entity, boolean fireDeleteEvent) {
        // The super call always passes false, so fireDeleteEvent is ignored and no delete event is
        // raised from this override.
        super.delete(entity, false);
        // The in-memory entity is flagged so that code still holding it can tell it was removed.
        entity.setDeleted(true);

        // Decrement counter of related execution
        if (entity.getExecutionId() != null) {
            if (isExecutionRelatedEntityCountEnabledGlobally()) {
                CountingExecutionEntity executionEntity = (CountingExecutionEntity) getExecutionEntityManager().findById(
                        entity.getExecutionId());
                if (isExecutionRelatedEntityCountEnabled(executionEntity)) {
                    // Mirrors the increment in insert, using the same two checks, so the count
                    // stays balanced for counted executions.
                    executionEntity.setVariableCount(executionEntity.getVariableCount() - 1);
                }
            }
        }
    }

    @Override
    public void deleteVariableInstanceByTask(TaskEntity task) {
        // Only the variables cached on the task entity are deleted; no query is issued, and a null
        // map deletes nothing.
        Map<String, VariableInstanceEntity> variableInstances = task.getVariableInstanceEntities();
        if (variableInstances != null) {
            for (VariableInstanceEntity variableInstance : variableInstances.values()) {
                delete(variableInstance);
            }
        }
    }
    
    @Override
	protected void fixSpecialProp(VariableInstanceEntity t){
    	// The parent fix-up runs first; afterwards the type is resolved by name from the engine's
    	// configured variable types.
    	super.fixSpecialProp(t);
    	String typeName = t.getTypeName();
		// An empty typeName leaves the type unset.
		if(WfUtils.isNotEmpty(typeName)) {
			t.setType(processEngineConfiguration.getVariableTypes().getVariableType(typeName));
		}
    }

	@Override
	public String getEntityName(){
		return "wf_variableinstance";
	}

	@Override
	public Map<String, Object> findVariableInstancesByExecutionAndNames(Long executionId, String[] names) {
		Map<String, Object> variables = new HashMap<String,Object>();
		// Uses the same execution-level filter as the Collection overload, but collects
		// name-to-value pairs.
		EntityQueryBuilder eb = createQueryBuilder().addFilter("executionId", executionId)
				.addFilter("name", "in", names).addFilter("taskId", "=" , 0);
		List<VariableInstanceEntity> variableInstanceEntities = findByQueryBuilder(eb);
		// No matching rows give an empty map, not null.
		if(WfUtils.isNotEmptyForCollection(variableInstanceEntities)) {
			for(VariableInstanceEntity t:variableInstanceEntities) {
				variables.put(t.getName_2(),t.getValue());
			}
		}
		return variables;
	}

	@Override
	public Map<String, Object> findVariablesByTaskId(Long taskId) {
		// Reuses the task lookup, so a taskId that WfUtils.isEmpty rejects yields an empty map
		// without a query.
		List<VariableInstanceEntity> col = findVariableInstancesByTaskId(taskId);
		Map<String, Object> ret = new HashMap<String, Object>();
		if (col != null){
			Iterator<VariableInstanceEntity> iter = col.iterator();
			while (iter.hasNext()){
				VariableInstanceEntity var = iter.next();
				ret.put(var.getName_2(),var.getValue());
			}
		}
		return ret;
	}

	@Override
	public List<ValueFields> findVariableInstancesByProcessInstanceId(Long procInstanceId, String[] name) {
    	// There is no taskId filter, so task-local rows with a matching name are included as well.
    	EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("processInstanceId",
                procInstanceId).addFilter("name", "in", name);
        List<VariableInstanceEntity> o = findByQueryBuilder(eb);
		// The list is sized from the result; each entity is added as ValueFields, which
		// VariableInstanceEntity provides for the add to compile.
		List<ValueFields> tmp = new ArrayList<ValueFields>(o == null ? 0 : o.size());
		if (o != null && o.size() > 0){
			for (VariableInstanceEntity t : o){
				tmp.add(t);
			}
		}
		return tmp;
	}

	@Override
	public List<VariableInstanceEntity> findVariableInstancesByProcessInstanceIdsAndnames(
			List<Long> procInstanceIds, List<String> variableNames) {
		// If either collection is empty, a new mutable list is returned without querying.
		if(WfUtils.isEmptyForCollection(procInstanceIds) || WfUtils.isEmptyForCollection(variableNames)) {
			return new ArrayList<VariableInstanceEntity>();
		}
		EntityQueryBuilder<VariableInstanceEntity> eb = createQueryBuilder().addFilter("processInstanceId", "in",procInstanceIds).addFilter("name","in", variableNames);
		return findByQueryBuilder(eb);
	}
}
