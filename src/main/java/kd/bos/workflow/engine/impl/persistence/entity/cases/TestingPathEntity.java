/*
 * Declares a testing path record as an Entity, tied to a plan by a Long plan id and to a node by
 * id and localized name. It carries strings for activity and execution types, decision, variables,
 * expression, activity instance, source, target, step and cycle, plus a Long assignee id and an
 * int level.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 测试路径实体
 */
public interface TestingPathEntity extends Entity{

	
	public Long getPlanId();

    public void setPlanId(Long planId);
    
    public ILocaleString getNodeName();

    public void setNodeName(ILocaleString nodeName);
    
    public String getNodeId();

    public void setNodeId(String nodeId);

    public String getActivityType();

    public void setActivityType(String activityType);
    
    public String getExecutionType();

    public void setExecutionType(String executionType);
    
    public String getDecision();

    public void setDecision(String decision);
    
    public Long getAssigneeId();

    public void setAssigneeId(Long assigneeId);
    
    public String getVariables();

    public void setVariables(String variables);
    
    public String getModifyExp();

    public void setModifyExp(String modifyExp);
    
    public String getActInstId();

    public void setActInstId(String actInstId);
    
    public String getSourceId();

    public void setSourceId(String sourceId);
    
    public String getTargetId();

    public void setTargetId(String targetId);
    
    public String getStep();

    public void setStep(String step);
     
    public String getCycle();

    public void setCycle(String cycle);
    
    /**
     * Level is a primitive int, so unlike the boxed plan and assignee ids it cannot be null
     * through this interface; step and cycle, by contrast, are strings.
     */
    public int getLevel();

    public void setLevel(int level);
    
}
