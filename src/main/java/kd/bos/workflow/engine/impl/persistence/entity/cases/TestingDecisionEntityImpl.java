/*
 * Backs the testing decision contract with the DynamicObject inherited from AbstractEntity: each
 * getter reads and each setter writes one property keyed by a TestingPlanConstants constant, and
 * each getter's annotation carries that same key. The class adds no other state and overrides
 * neither a persistent-state snapshot nor a type name.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingDecisionEntityImpl extends AbstractEntity implements TestingDecisionEntity {

    private static final long serialVersionUID = -7771346437731451686L;

    public TestingDecisionEntityImpl() {
    }

    public TestingDecisionEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.PLANID)
    public Long getPlanId() {
        // getLong matches the boxed Long plan id the interface declares.
        return dynamicObject.getLong(TestingPlanConstants.PLANID);
    }

    @Override
    public void setPlanId(Long planId) {
        dynamicObject.set(TestingPlanConstants.PLANID, planId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.NODEID)
    public String getNodeId() {
        return dynamicObject.getString(TestingPlanConstants.NODEID);
    }

    @Override
    public void setNodeId(String nodeId) {
        dynamicObject.set(TestingPlanConstants.NODEID, nodeId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.DECISIONS)
    public String getDecisions() {
        // All decisions for the node come back as one string under the plural DECISIONS key; the
        // path entity uses the singular DECISION key instead.
        return dynamicObject.getString(TestingPlanConstants.DECISIONS);
    }

    @Override
    public void setDecisions(String decisions) {
        dynamicObject.set(TestingPlanConstants.DECISIONS, decisions);
    }

}
