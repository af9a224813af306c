/*
 * Builds a serializable snapshot of a DelegateExecution for agent code. The constructor copies
 * ids, keys, event and plugin data, wraps the flow element and current task in their own snapshot
 * types, and picks a transient bill. Later reads come from these fields, except
 * getCurrentApprover, whose task may query historic participants. setVariable updates the local
 * map and, when the variables hold a microservice key, also merges the value into a cached map
 * written back as a JSON string under that key.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariablesUtil;

public class AgentExecutionImpl implements AgentExecution, Serializable {

    private static final long serialVersionUID = 3684116039131540869L;

    private Long id;

    private String businessKey;

    private String entityNumber;

    private Long currentTaskId;

    private AgentTaskImpl currentTask;

    private Long processDefinitionId;

    private Long processInstanceId;

    private WorkflowElementImpl currentFlowElement;

    /**
     * Starts empty so getVariable and setVariable still work when the constructor returns early on
     * a null execution.
     */
    private Map<String, Object> variables = new HashMap<String, Object>();

    private Long startUserId;

    private String eventName;

    private String currentWfPlugin;

    private Long currentActInstId;

    private String activityId;
    
    private DynamicObject transientBill;

    private Map<String, Object> wfPluginParams;

    public AgentExecutionImpl(DelegateExecution execution) {
        // A null execution leaves every field but variables null, so getCurrentTask returns null
        // and getCurrentApprover returns an empty list.
        if (execution == null) {
            return;
        }
        this.id = execution.getId();
        this.businessKey = execution.getBusinessKey();
        this.entityNumber = execution.getEntityNumber();
        this.currentTaskId = execution.getCurrentTaskId();
        this.processDefinitionId = execution.getProcessDefinitionId();
        this.processInstanceId = execution.getProcessInstanceId();
        this.currentFlowElement = new WorkflowElementImpl(execution);
        this.variables = VariablesUtil.initVaribles(execution.getVariables());
        this.startUserId = execution.getStartUserId();
        this.eventName = execution.getEventName();
        this.currentWfPlugin = execution.getCurrentWFPlugin();
        this.currentActInstId = execution.getCurrentActInstId();
        this.activityId = execution.getCurrentActivityId();

        // Built with the no-argument constructor plus initTask, so the task's own execution
        // back-reference stays null and no second execution snapshot is made. If the execution has
        // no current task, initTask returns at once and the task keeps all fields null.
        currentTask = new AgentTaskImpl();
        currentTask.initTask(execution.getCurrentTask());
        setTransientBill(execution);
        this.wfPluginParams = WfUtils.shallowCopyMap(execution.getCurrentWFPluginParams());
    }

    private void setTransientBill(DelegateExecution execution) {
        // The execution's own transient bill wins. Only when it is null and the execution is an
        // AbstractEntity is the entity's DynamicObject used. Otherwise the field stays null.
        transientBill = execution.getTransientBill();
        if (transientBill == null && (execution instanceof AbstractEntity)) {
            transientBill = ((AbstractEntity) execution).getDynamicObject();
        }
    }

    public Long getId() {
        return this.id;
    }

    public String getBusinessKey() {
        return this.businessKey;
    }

    public String getEntityNumber() {
        return this.entityNumber;
    }

    public Long getCurrentTaskId() {
        return this.currentTaskId;
    }

    public AgentTask getCurrentTask() {
        return this.currentTask;
    }

    public Long getProcessDefinitionId() {
        return this.processDefinitionId;
    }

    public Long getProcessInstanceId() {
        return this.processInstanceId;
    }

    public WorkflowElement getCurrentFlowElement() {
        return this.currentFlowElement;
    }

    public Object getVariable(String variableName) {
        return variables.get(variableName);
    }

    public void setVariable(String variableName, Object value) {
        variables.put(variableName, value);
        // The key comes from this same map, so it must be a Long under MICROSERVICE_VARIABLESKEY;
        // any other type there makes this cast throw ClassCastException.
        Long variablesKey = (Long)this.getVariable(VariableConstants.MICROSERVICE_VARIABLESKEY);
        setMicroVariable(variablesKey, variableName, value);
    }

    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        // Task results are looked up by the enum constant's name, so a result is only found if it
        // was stored under exactly that name.
        return variables.get(result.name());
    }

    /**
     * Returns a new list on each call, so callers may change it freely. It is empty when there is
     * no task or no participants are found. Order follows the participant set's iteration order.
     */
    public List<Long> getCurrentApprover() {
        List<Long> approverIds = new ArrayList<Long>();
        if (this.currentTask != null && this.currentTask.getParticipants() != null) {
            approverIds = new ArrayList<Long>(this.currentTask.getParticipants());
        }
        return approverIds;
    }

    public Long getStartUserId() {
        return this.startUserId;
    }

    public String getEventName() {
        return this.eventName;
    }

    public String getCurrentWFPlugin() {
        return this.currentWfPlugin;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return this.wfPluginParams;
    }

    public Long getCurrentActInstId() {
        return this.currentActInstId;
    }

    public String getActivityId() {
        return this.activityId;
    }

    /**
     * Read-modify-write of the cached map: entries already under the key are kept, this name is
     * added or overwritten, and the whole map is stored back as JSON. Without a key nothing is
     * cached.
     */
    private void setMicroVariable(Long variablesKey, String variableName, Object value) {
        if (variablesKey == null) {
            return;
        }
        Map<String, Object> variableMap = WfCacheHelper.getMicroOperateVariable(variablesKey);
        // A missing cache entry starts a fresh map, so the first write under a key creates it.
        if (variableMap == null) {
            variableMap = new HashMap<>(16);
        }
        variableMap.put(variableName, value);
        WfCacheHelper.putMicroOperateVariable(variablesKey,
            SerializationUtils.toJsonString(variableMap));
    }

    @Override
    public DynamicObject getTransientBill() {
        return transientBill;
    }
}
