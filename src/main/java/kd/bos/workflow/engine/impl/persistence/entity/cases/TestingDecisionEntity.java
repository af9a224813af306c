/*
 * Declares a testing decision record: a Long plan id, a node id string and that node's decisions
 * as one string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 测试决策实体
 */
public interface TestingDecisionEntity extends Entity{

	
	public Long getPlanId();

    public void setPlanId(Long planId);
    
    public String getNodeId();

    public void setNodeId(String nodeId);

    public String getDecisions();

    public void setDecisions(String decisions);
    
}
