/*
 * Gives agent code an AgentExecution view of a business model scope rather than of a running
 * process. The constructor captures the business key, entity number, model object and plugin
 * parameters. Every process-related query (task, ids, variables, task result, approvers, start
 * user, event, plugin name) answers null. setVariable discards its input, so nothing can be stored
 * and read back.
 */
package kd.bos.workflow.engine.impl;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.AgentTask;
import kd.bos.workflow.api.WorkflowElement;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;

public class AgentBusinessModelImpl implements AgentExecution, Serializable {

    private static final long serialVersionUID = 3684116039131540869L;

    private String businessKey;

    private String entityNumber;

    private DynamicObject model;

    private Map<String, Object> wfPluginParams;
    
    public AgentBusinessModelImpl(BusinessModelVariableScope execution) {
        // A null scope leaves every field null, so every getter then returns null.
        if (execution == null) {
            return;
        }
        this.businessKey = execution.getBusinessKey();
        this.entityNumber = execution.getEntityNumber();

        // The reference is kept as is, so getModel returns whatever object the scope held or
        // setModel later put here.
        this.model = execution.getModel();

        this.wfPluginParams = WfUtils.shallowCopyMap(execution.getCurrentWFPluginParams());
    }

    @Override
    public String getBusinessKey() {
        return this.businessKey;
    }

    @Override
    public String getEntityNumber() {
        return this.entityNumber;
    }
    
    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
    }

    @Override
    public Long getCurrentTaskId() {
        return null;
    }

    @Override
    public AgentTask getCurrentTask() {
        return null;
    }

    @Override
    public Long getProcessDefinitionId() {
        return null;
    }

    @Override
    public Long getProcessInstanceId() {
        return null;
    }

    @Override
    public WorkflowElement getCurrentFlowElement() {
        return null;
    }

    @Override
    public Object getVariable(String variableName) {
        return null;
    }

    /**
     * Discards both arguments; getVariable still returns null for the same name afterwards.
     */
    public void setVariable(String variableName, Object value) {
    }

    public Object getCurrentTaskResult(WFTaskResultEnum result) {
        return null;
    }

    public List<Long> getCurrentApprover() {
        return null;
    }

    @Override
    public Long getStartUserId() {
        return null;
    }

    @Override
    public String getEventName() {
        return null;
    }

    public String getCurrentWFPlugin() {
        return null;
    }

    public Map<String, Object> getCurrentWFPluginParams() {
        return wfPluginParams;
    }

}
