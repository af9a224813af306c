/*
 * Backs the testing path contract with the DynamicObject inherited from AbstractEntity: each
 * getter reads and each setter writes one property named by a TestingPlanConstants key, and each
 * getter's annotation carries that same key. The typed DynamicObject reads follow the declared
 * types: getLocaleString for the node name, getLong for the plan and assignee ids, getInt for the
 * level and getString for the rest. The class adds no fields besides serialVersionUID.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingPathEntityImpl extends AbstractEntity implements TestingPathEntity  {

	/**
	 * Java serialization checks this value when reading an instance back; changing it makes
	 * earlier serialized forms fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 6607665867593904889L;

	/**
	 * Relies on AbstractEntity's no-arg constructor, so whether dynamicObject is ready for the
	 * accessors is decided there.
	 */
	public TestingPathEntityImpl() {
    }

    /**
     * Passes the record to AbstractEntity; every accessor below then reads and writes the
     * inherited dynamicObject field.
     */
    public TestingPathEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }
	
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.PLANID)
    public Long getPlanId() {
        return dynamicObject.getLong(TestingPlanConstants.PLANID);
    }

    @Override
    public void setPlanId(Long planId) {
        dynamicObject.set(TestingPlanConstants.PLANID, planId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.NODENAME)
    public ILocaleString getNodeName() {
        // Uses getLocaleString because the node name is localized text; it is the only
        // ILocaleString property on the path.
        return dynamicObject.getLocaleString(TestingPlanConstants.NODENAME);
    }

    @Override
    public void setNodeName(ILocaleString nodeName) {
    	// Stores the ILocaleString object itself under NODENAME, the key getNodeName reads.
    	dynamicObject.set(TestingPlanConstants.NODENAME, nodeName);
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
    @SimplePropertyAttribute(name = TestingPlanConstants.ACTIVITYTYPE)
    public String getActivityType() {
        return dynamicObject.getString(TestingPlanConstants.ACTIVITYTYPE);
    }

    @Override
    public void setActivityType(String activityType) {
        dynamicObject.set(TestingPlanConstants.ACTIVITYTYPE, activityType);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.EXECUTIONTYPE)
    public String getExecutionType() {
        return dynamicObject.getString(TestingPlanConstants.EXECUTIONTYPE);
    }

    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set(TestingPlanConstants.EXECUTIONTYPE, executionType);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.DECISION)
    public String getDecision() {
        // Reads the singular DECISION key, which differs from the plural DECISIONS key the
        // decision entity uses.
        return dynamicObject.getString(TestingPlanConstants.DECISION);
    }

    @Override
    public void setDecision(String decision) {
        dynamicObject.set(TestingPlanConstants.DECISION, decision);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.ASSIGNEEID)
    public Long getAssigneeId() {
        // getLong matches the boxed Long the interface declares for the assignee id.
        return dynamicObject.getLong(TestingPlanConstants.ASSIGNEEID);
    }

    @Override
    public void setAssigneeId(Long assigneeId) {
        dynamicObject.set(TestingPlanConstants.ASSIGNEEID, assigneeId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.VARIABLES)
    public String getVariables() {
        // Variables are kept as a single string property; any structure inside it is left to the
        // callers that write and read it.
        return dynamicObject.getString(TestingPlanConstants.VARIABLES);
    }

    @Override
    public void setVariables(String variables) {
        dynamicObject.set(TestingPlanConstants.VARIABLES, variables);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.MODIFYEXP)
    public String getModifyExp() {
        return dynamicObject.getString(TestingPlanConstants.MODIFYEXP);
    }

    @Override
    public void setModifyExp(String modifyExp) {
        dynamicObject.set(TestingPlanConstants.MODIFYEXP, modifyExp);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.ACTINSTID)
    public String getActInstId() {
        // The activity instance id is a string, unlike the Long plan and assignee ids.
        return dynamicObject.getString(TestingPlanConstants.ACTINSTID);
    }

    @Override
    public void setActInstId(String actInstId) {
        dynamicObject.set(TestingPlanConstants.ACTINSTID, actInstId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.SOURCEID)
    public String getSourceId() {
        // Source and target ids are two independent string properties; nothing here checks that
        // either matches the node id.
        return dynamicObject.getString(TestingPlanConstants.SOURCEID);
    }

    @Override
    public void setSourceId(String sourceId) {
        dynamicObject.set(TestingPlanConstants.SOURCEID, sourceId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.TARGETID)
    public String getTargetId() {
        return dynamicObject.getString(TestingPlanConstants.TARGETID);
    }

    @Override
    public void setTargetId(String targetId) {
        dynamicObject.set(TestingPlanConstants.TARGETID, targetId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.STEP)
    public String getStep() {
        // Step is stored and returned as a string, not a number, so any ordering by step is string
        // ordering unless callers convert it.
        return dynamicObject.getString(TestingPlanConstants.STEP);
    }

    @Override
    public void setStep(String step) {
        dynamicObject.set(TestingPlanConstants.STEP, step);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.CYCLE)
    public String getCycle() {
        return dynamicObject.getString(TestingPlanConstants.CYCLE);
    }

    @Override
    public void setCycle(String cycle) {
        dynamicObject.set(TestingPlanConstants.CYCLE, cycle);
    }
    
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.LEVEL)
    public int getLevel() {
        // getInt yields the primitive int the interface declares.
        return dynamicObject.getInt(TestingPlanConstants.LEVEL);
    }

    @Override
    public void setLevel(int level) {
        // The int is boxed to Integer when passed to set.
        dynamicObject.set(TestingPlanConstants.LEVEL, level);
    }
        
}
