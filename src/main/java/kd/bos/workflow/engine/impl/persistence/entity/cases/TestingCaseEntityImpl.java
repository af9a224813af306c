/*
 * Implements the testing case contract as a thin view over the DynamicObject inherited from
 * AbstractEntity. Each getter reads one property by its TestingPlanConstants key, each setter
 * writes the same key, and each annotated getter carries that key in its annotation. The class
 * adds no fields besides serialVersionUID. getPersistentState builds a snapshot map from the
 * getters, and getDynObjTypeName reports wf_cases, the same name the case entity manager returns.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingCaseEntityImpl extends AbstractEntity implements TestingCaseEntity {

    /**
     * Java serialization compares this value when reading an instance back, so changing it makes
     * earlier serialized forms fail with InvalidClassException.
     */
    private static final long serialVersionUID = 7119187606180709256L;

    /**
     * Relies on AbstractEntity's no-arg constructor, so whether dynamicObject is ready for the
     * accessors below is decided there.
     */
    public TestingCaseEntityImpl() {
    }

    /**
     * Passes the record to AbstractEntity; every accessor below then goes through the inherited
     * dynamicObject field.
     */
    public TestingCaseEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.NAME)
    public ILocaleString getName() {
        // Reads through getLocaleString rather than getString because the name is localized text
        // typed as ILocaleString, unlike the other string properties.
        return dynamicObject.getLocaleString(TestingPlanConstants.NAME);
    }

    @Override
    public void setName(ILocaleString name) {
    	// Stores the ILocaleString object under the same key that getName reads, so a set followed
    	// by a get round-trips through one property.
    	dynamicObject.set(TestingPlanConstants.NAME, name);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.NUMBER)
    public String getNumber() {
        return dynamicObject.getString(TestingPlanConstants.NUMBER);
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set(TestingPlanConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.SCENE)
    public String getScene() {
        return dynamicObject.getString(TestingPlanConstants.SCENE);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set(TestingPlanConstants.SCENE, scene);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.KEYWORDS)
    public String getKeywords() {
        return dynamicObject.getString(TestingPlanConstants.KEYWORDS);
    }

    @Override
    public void setKeywords(String keywords) {
        dynamicObject.set(TestingPlanConstants.KEYWORDS, keywords);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.MAINPOINT)
    public String getMainpoint() {
        return dynamicObject.getString(TestingPlanConstants.MAINPOINT);
    }

    @Override
    public void setMainpoint(String mainpoint) {
        dynamicObject.set(TestingPlanConstants.MAINPOINT, mainpoint);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.TESTPOINT)
    public String getTestpoint() {
        return dynamicObject.getString(TestingPlanConstants.TESTPOINT);
    }

    @Override
    public void setTestpoint(String testpoint) {
        dynamicObject.set(TestingPlanConstants.TESTPOINT, testpoint);
    }

    @Override
    public boolean isEnable() {
        // getBoolean yields a primitive, so this accessor cannot report an unset flag; callers see
        // only true or false.
        return dynamicObject.getBoolean(TestingPlanConstants.ENABLE);
    }

    @Override
    public void setEnable(boolean enable) {
        dynamicObject.set(TestingPlanConstants.ENABLE, enable);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.SCHEMEMAPJSON)
    public String getSchemeMapJson() {
        return dynamicObject.getString(TestingPlanConstants.SCHEMEMAPJSON);
    }
    
    @Override
    public void setSchemeMapJson(String schemeMapJson) {
    	dynamicObject.set(TestingPlanConstants.SCHEMEMAPJSON, schemeMapJson);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.PROCDEFID)
    public Long getProcDefId() {
        // Read with getLong to match the boxed Long declared on the interface; NEWPROCDEFID below
        // is a separate key, so the two ids are stored independently.
        return dynamicObject.getLong(TestingPlanConstants.PROCDEFID);
    }

    @Override
    public void setProcDefId(Long procDefId) {
        dynamicObject.set(TestingPlanConstants.PROCDEFID, procDefId);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.CREATER)
    public String getCreater() {
        return dynamicObject.getString(TestingPlanConstants.CREATER);
    }

    @Override
    public void setCreater(String creater) {
        dynamicObject.set(TestingPlanConstants.CREATER, creater);
    }

    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.MODIFIER)
    public String getModifier() {
        return dynamicObject.getString(TestingPlanConstants.MODIFIER);
    }

    @Override
    public void setModifier(String modifier) {
        dynamicObject.set(TestingPlanConstants.MODIFIER, modifier);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.PROCESSRESOURCE)
    public String getProcessResource() {
        return dynamicObject.getString(TestingPlanConstants.PROCESSRESOURCE);
    }
    
    public void setProcessResource(String processResource) {
    	dynamicObject.set(TestingPlanConstants.PROCESSRESOURCE, processResource);
    }
    
    @Override
    @SimplePropertyAttribute(name = TestingPlanConstants.NEWPROCDEFID)
    public Long getNewProcdefId() {
    	return dynamicObject.getLong(TestingPlanConstants.NEWPROCDEFID);
    }

    public void setNewProcdefId(Long newProcdefId) {
    	dynamicObject.set(TestingPlanConstants.NEWPROCDEFID, newProcdefId);
    }
    
    @Override
    public Object getPersistentState() {
        // Builds a fresh HashMap on each call with ten entries keyed by the same constants the
        // accessors use; scheme map JSON, creater and modifier are not put into it, so they never
        // appear in the snapshot. Adding or removing entries in the returned map leaves the
        // entity's properties unchanged.
        Map<String, Object> persistentState = new HashMap<String, Object>();
        persistentState.put(TestingPlanConstants.NAME, getName());
        persistentState.put(TestingPlanConstants.NUMBER, getNumber());
        persistentState.put(TestingPlanConstants.SCENE, getScene());
        // The primitive from isEnable is boxed to Boolean as it goes into the map.
        persistentState.put(TestingPlanConstants.ENABLE, isEnable());
        persistentState.put(TestingPlanConstants.KEYWORDS, getKeywords());
        persistentState.put(TestingPlanConstants.MAINPOINT, getMainpoint());
        persistentState.put(TestingPlanConstants.TESTPOINT, getTestpoint());
        persistentState.put(TestingPlanConstants.PROCDEFID, getProcDefId());
        persistentState.put(TestingPlanConstants.NEWPROCDEFID, getNewProcdefId());
        persistentState.put(TestingPlanConstants.PROCESSRESOURCE, getProcessResource());
        return persistentState;
    }

	@Override
	public String getDynObjTypeName() {
		// Returns the same type name that TestingCaseEntityManagerImpl.getEntityName returns; each
		// is written as its own literal.
		return "wf_cases";
	}
    
}
