/*
 * Wraps one wf_taskattributerule record, a task-center rule, around a DynamicObject; scalar fields
 * and the entryentity rows go straight through that object. Two derived values are cached in Java
 * fields: the conditional rule model, fetched lazily through WorkflowService from
 * conditionalruleid, and the operation list, parsed from entryentity rows on read and written back
 * into them by setOperationMetas. getPersistentState reports the stored fields, with the entry
 * rows standing in for the operations.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class TaskCenterRuleEntityImpl extends AbstractEntity implements TaskCenterRuleEntity, Serializable {

	private static final long serialVersionUID = -1792973588099816234L;
	// 内置属性字段名
    public static final String USERID = "userid";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String ACTIVITSTATE = "activitstate";
	public static final String EXPRESSION = "expression";
	public static final String CONDITIONALRULEID = "conditionalruleid";
	public static final String ENTRYENTITY = "entryentity";
	public static final String TYPE = "type";
	public static final String AUTOEXENEXTTASK = "autoexenexttask";
	
	//规则条件
    private ConditionalRuleEntity conditionalRuleModel;
    /**
     * Cache of the entry rows as operation objects; rebuilt by getOperationMetas while null or
     * empty, replaced by setOperationMetas.
     */
    private List<TaskCenterOperationMetaEntity> operationMetas;

    public TaskCenterRuleEntityImpl(DynamicObject dynamicObject) {
	    super(dynamicObject);
	}

    public TaskCenterRuleEntityImpl() {
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_taskattributerule";
    }

    @Override
	@SimplePropertyAttribute(name = USERID)
	public Long getUserid() {
	    // Passed through normalizeId, unlike the navigation entity's id getters;
	    // getConditionalruleid does the same.
	    return normalizeId(dynamicObject.getLong(USERID));
	}
    
    @Override
	public void setUserid(Long userid) {
	    dynamicObject.set(USERID, userid);
	}

    @Override
	@SimplePropertyAttribute(name = NAME)
	public ILocaleString getName() {
	    return dynamicObject.getLocaleString(NAME);
	}

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set(NAME, name);
    }

    @Override
	@SimplePropertyAttribute(name = NUMBER)
	public String getNumber() {
	    return dynamicObject.getString(NUMBER);
	}

    @Override
	public void setNumber(String number) {
        dynamicObject.set(NUMBER, number);
    }
    
    @Override
	@SimplePropertyAttribute(name = CONDITIONALRULEID)
	public Long getConditionalruleid() {
	    return normalizeId(dynamicObject.getLong(CONDITIONALRULEID));
	}

    @Override
	public void setConditionalruleid(Long conditionalruleid) {
        dynamicObject.set(CONDITIONALRULEID, conditionalruleid);

    }

    @Override
    @SimplePropertyAttribute(name = ENTRYENTITY)
    public DynamicObjectCollection getEntryentity() {
        return dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
    }

    @Override
    public void setEntryentity(DynamicObjectCollection entryentity) {
        dynamicObject.set(ENTRYENTITY, entryentity);
    }

	@Override
    @SimplePropertyAttribute(name = ACTIVITSTATE)
    public String getActivitstate() {
        return dynamicObject.getString(ACTIVITSTATE);
    }

	@Override
	public void setActivitstate(String activitstate) {
        dynamicObject.set(ACTIVITSTATE, activitstate);
	}
	
	@Override
	@SimplePropertyAttribute(name = EXPRESSION)
	public String getExpression(){
	    return dynamicObject.getString(EXPRESSION);
	}
	
	@Override
	public void setExpression(String expression){
	    dynamicObject.set(EXPRESSION, expression);
	}
	
	@Override
	@SimplePropertyAttribute(name = TYPE)
	public String getType(){
	    return dynamicObject.getString(TYPE);
	}
	
	@Override
	public void setType(String type){
	    dynamicObject.set(TYPE, type);
	}
	
	@Override
	@SimplePropertyAttribute(name = AUTOEXENEXTTASK)
	public boolean isAutoExeNextTask(){
	    return dynamicObject.getBoolean(AUTOEXENEXTTASK);
	}
	
	@Override
	public void setAutoExeNextTask(boolean autoExeNextTask){
	    dynamicObject.set(AUTOEXENEXTTASK, autoExeNextTask);
	}

    @Override
    public Object getPersistentState() {
        // id and userid are always put; strings, the condition id and the entry rows only when
        // non-null; autoexenexttask only when true, so a false flag leaves no key. The cached
        // condition model and operation list are not included; operations appear only through
        // entryentity.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("id", getId());
        persistentState.put(USERID, getUserid());
        ILocaleString name = getName();
        if(name != null) {
            persistentState.put(NAME, name);
        }
        String number = getNumber();
        if(number != null) {
            persistentState.put(NUMBER, number);
        }

        String activitstate = getActivitstate();
        if (activitstate != null) {
            persistentState.put(ACTIVITSTATE, activitstate);
        }
        
        String expression = getExpression();
        if (expression != null) {
            persistentState.put(EXPRESSION, expression);
        }
        
        String type = getType();
        if (type != null) {
            persistentState.put(TYPE, type);
        }
        
        boolean autoExeNextTask = isAutoExeNextTask();
        if (autoExeNextTask) {
            persistentState.put(AUTOEXENEXTTASK, autoExeNextTask);
        }
        
        Long conditionalruleid = getConditionalruleid();
        if (conditionalruleid != null) {
            persistentState.put(CONDITIONALRULEID, conditionalruleid);
        }
        
        DynamicObjectCollection entryentity = getEntryentity();
        if (entryentity != null) {
            persistentState.put(ENTRYENTITY, entryentity);
        }
        
        return persistentState;
    }
    
    @Override
    public ConditionalRuleEntity getConditionalRuleModel() {
        // Fetched once, on the first call with no cached model and a non-empty conditionalruleid;
        // later calls return the cache even if conditionalruleid changes, until
        // setConditionalRuleModel replaces it. An empty id with no cache returns null.
        if (conditionalRuleModel == null && WfUtils.isNotEmpty(getConditionalruleid())) {
            WorkflowService service = ServiceFactory.getService(WorkflowService.class);
            conditionalRuleModel = service.getRepositoryService().getConditionalRuleById(getConditionalruleid());
        }
        return conditionalRuleModel;
    }

    @Override
    public void setConditionalRuleModel(ConditionalRuleEntity conditionalRuleModel) {
        this.conditionalRuleModel = conditionalRuleModel;
    }

    @Override
    public List<TaskCenterOperationMetaEntity> getOperationMetas() {
        // Re-parses whenever the cache is null or empty, so an empty list never sticks; if
        // entryentity is null the old value is returned. E.g. two entry rows give two operations
        // carrying operateparams, operationkey and id, with EntryID left null.
        if(operationMetas==null || operationMetas.size()<=0) {
            // 解析实体中的操作
            DynamicObjectCollection entryEntity = getEntryentity();
            if(entryEntity!=null) {
                List<TaskCenterOperationMetaEntity> operationMetasFromDyn = new ArrayList<>();
                for(DynamicObject dynamicObj:entryEntity) {
                    TaskCenterOperationMetaEntity operationMeta = new TaskCenterOperationMetaEntityImpl();
                    operationMeta.setOperateparams(dynamicObj.getString("operateparams"));
                    operationMeta.setOperationkey(dynamicObj.getString("operationkey"));
                    operationMeta.setId(dynamicObj.getString("id"));
                    operationMetasFromDyn.add(operationMeta);
                }
                operationMetas = operationMetasFromDyn;
            }
        }
        return operationMetas;
    }

    @Override
    public void setOperationMetas(List<TaskCenterOperationMetaEntity> operationMetas) {
        // A null or empty list is ignored: existing rows and the cache stay as they were, so
        // operations cannot be cleared through this method.
        if(operationMetas==null || operationMetas.size()<1) {
            return;
        }
        // 清空原有操作
        DynamicObjectCollection entryEntity = getEntryentity();
        // Rows are cleared and rebuilt in list order, each a new row of the collection's own type;
        // entryentity must be non-null here, and EntryID is not copied into the rows.
        entryEntity.clear();
        // 重新设置操作
        for(TaskCenterOperationMetaEntity operationMeta:operationMetas) {
            DynamicObject item = new DynamicObject(entryEntity.getDynamicObjectType());
            item.set("id", operationMeta.getId());
            item.set("operateparams", operationMeta.getOperateparams());
            item.set("operationkey", operationMeta.getOperationkey());
            entryEntity.add(item);
        }
        setEntryentity(entryEntity);
        // Caches the caller's list itself, so later edits to its objects are seen by
        // getOperationMetas but reach the rows only when this method runs again.
        this.operationMetas = operationMetas;
    }
}
