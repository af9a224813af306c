/*
 * Wraps a business document in a variable scope so process conditions can be evaluated before any
 * process instance exists. The document is given either as a DynamicObject or as a business key
 * plus entity number. The scope holds no stored variables and has no parent scope, so its loading
 * and lookup methods return empty lists or null. Only the business key, entity number, model and
 * plugin parameters carry state; the other execution and task accessors return null.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.el.IBusinessModel;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableScopeImpl;

/**
 * 封装业务模型至流程执行变量域.<br>
 * <li>直接封装单据模型</li><li>传入单据标识{@code id} + 单据实体{@code bizObject}(form)的编码</li>
 *
 */
public class BusinessModelVariableScope extends VariableScopeImpl implements IBusinessModel, AgentExecution {

    private static Log logger = LogFactory.getLog(BusinessModelVariableScope.class);
    /**
     * Either set by the constructor or filled lazily from the model's primary key on the first
     * getBusinessKey call.
     */
    private String businessKey;
    private DynamicObject model;
    /**
     * Either set by the constructor or filled lazily from the model's data entity type name.
     */
    private String entityNumber;
    private Map<String, Object> wfPluginParams;

    /**
     * The model stays null until setModel is called, so the getters return exactly these two
     * values.
     */
    public BusinessModelVariableScope(String businessKey, String entityNumber) {
        this.businessKey = businessKey;
        this.entityNumber = entityNumber;
    }

    /**
     * The business key and entity number are derived from this model on first access.
     */
    public BusinessModelVariableScope(DynamicObject model) {
        this.model = model;
    }

    /**
     * Returning an empty collection means the scope starts without any stored variable instances.
     */
    protected Collection<VariableInstanceEntity> loadVariableInstances() {

        return new ArrayList<VariableInstanceEntity>();
    }

    /**
     * No parent scope is offered to the variable lookup chain.
     */
    protected VariableScopeImpl getParentVariableScope() {

        return null;
    }

    protected void initializeVariableInstanceBackPointer(VariableInstanceEntity variableInstance) {
        logger.debug("【sonar审计】不能为空方法");
    }

    protected VariableInstanceEntity getSpecificVariable(String variableName) {

        return null;
    }

    protected List<VariableInstanceEntity> getSpecificVariables(Collection<String> variableNames) {
        return new ArrayList<VariableInstanceEntity>();
    }

    public Long getId() {

        return null;
    }

    public Date getCreateDate() {

        return null;
    }

    public Date getModifyDate() {

        return null;
    }

    /**
     * An empty key is replaced by the model's primary key and cached in the field; for example, a
     * model with primary key 1001 gives "1001". A key passed to the constructor takes precedence
     * over the model, and without both the field is returned as it is.
     */
    public String getBusinessKey() {
        if (WfUtils.isEmpty(businessKey) && null != model && null != model.getPkValue()) {
            businessKey = model.getPkValue().toString();
        }
        return businessKey;
    }

    /**
     * Works the same way as getBusinessKey, but uses the name of the model's data entity type and
     * caches it.
     */
    public String getEntityNumber() {
        if (WfUtils.isEmpty(entityNumber) && null != model && null != model.getDataEntityType()) {
            entityNumber = model.getDataEntityType().getName();
        }
        return entityNumber;
    }

    public Object getPersistentState() {

        return null;
    }

    public List<Long> getCurrentApprover() {

        return null;
    }

    public WorkflowElement getCurrentFlowElement() {

        return null;
    }

    public AgentTask getCurrentTask() {

        return null;
    }

    public Long getCurrentTaskId() {

        return null;
    }

    public Object getCurrentTaskResult(WFTaskResultEnum arg0) {

        return null;
    }

    public String getCurrentWFPlugin() {
        return null;
    }

    /**
     * Null until setCurrentWFPluginParams has been called.
     */
    public Map<String, Object> getCurrentWFPluginParams() {
        return wfPluginParams;
    }

    public void setCurrentWFPluginParams(Map<String, Object> wfPluginParams) {
        this.wfPluginParams = wfPluginParams;
    }

    public String getEventName() {
        return null;
    }

    public Long getProcessDefinitionId() {

        return null;
    }

    public Long getProcessInstanceId() {

        return null;
    }

    public Long getStartUserId() {

        return null;
    }

    public DynamicObject getModel() {
        return model;
    }

    /**
     * Values already cached by getBusinessKey or getEntityNumber are kept, so replacing the model
     * afterwards does not change them.
     */
    public void setModel(DynamicObject model) {
        this.model = model;
    }

    @Override
    public String getDynObjTypeName() {
        return null;
    }
}
