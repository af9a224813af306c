/*
 * Backs a testing-plan record with a DynamicObject: each getter reads and each setter writes one
 * field of the inherited dynamicObject under a fixed lowercase key, and each getter's
 * SimplePropertyAttribute names that same key. No values are cached here, so every read reflects
 * the object's current contents. getPersistentState copies every one of those fields into a map,
 * and getDynObjTypeName names the dynamic object type as wf_testingplan. Display text uses
 * ILocaleString, flags are booleans, ids are Long, and the run window uses Date.
 */
package kd.bos.workflow.engine.impl.persistence.entity.cases;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class TestingPlanEntityImpl extends AbstractEntity implements TestingPlanEntity {

    /**
     * Fixed serialization id; changing it makes instances serialized under the current value fail
     * to deserialize.
     */
    private static final long serialVersionUID = -8605374850543030300L;

    /**
     * Takes no DynamicObject, yet every accessor below dereferences dynamicObject, so that field
     * must hold an object before any getter or setter is called.
     */
    public TestingPlanEntityImpl() {

    }

    /**
     * Hands the given DynamicObject to AbstractEntity, whose dynamicObject field all the accessors
     * below read and write.
     */
    public TestingPlanEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    @SimplePropertyAttribute(name = "number")
    public String getNumber() {
        // Returns the stored number exactly as held, with no trimming or default for an absent
        // value.
        return dynamicObject.getString("number");
    }

    @Override
    public void setNumber(String number) {
        dynamicObject.set("number", number);
    }

    @Override
    @SimplePropertyAttribute(name = "description")
    public ILocaleString getDescription() {
        // Returns the locale-aware text object rather than a plain String, so the caller chooses
        // which language to read.
        return dynamicObject.getLocaleString("description");
    }

    @Override
    public void setDescription(ILocaleString description) {
        dynamicObject.set("description", description);
    }

    @Override
    @SimplePropertyAttribute(name = "name")
    public ILocaleString getName() {
        return dynamicObject.getLocaleString("name");
    }

    @Override
    public void setName(ILocaleString name) {
        dynamicObject.set("name", name);
    }

    @Override
    @SimplePropertyAttribute(name = "caseid")
    public Long getCaseId() {
        // Case id is one of several Long ids on the plan, alongside starterid, schemeid and
        // newschemeid, each in its own field.
        return dynamicObject.getLong("caseid");
    }

    @Override
    public void setCaseId(Long caseId) {
        dynamicObject.set("caseid", caseId);
    }

    @Override
    @SimplePropertyAttribute(name = "starterid")
    public Long getStarterId() {
        return dynamicObject.getLong("starterid");
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set("starterid", starterId);
    }

    @Override
    @SimplePropertyAttribute(name = "startername")
    public ILocaleString getStarterName() {
        return dynamicObject.getLocaleString("startername");
    }

    @Override
    public void setStarterName(ILocaleString starterName) {
        dynamicObject.set("startername", starterName);
    }

    @Override
    @SimplePropertyAttribute(name = "entitynumber")
    public String getEntityNumber() {
        return dynamicObject.getString("entitynumber");
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set("entitynumber", entityNumber);
    }

    @Override
    @SimplePropertyAttribute(name = "entityname")
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString("entityname");
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set("entityname", entityName);
    }

    @Override
    @SimplePropertyAttribute(name = "path")
    public String getPath() {
        return dynamicObject.getString("path");
    }

    @Override
    public void setPath(String path) {
        dynamicObject.set("path", path);
    }

    @Override
    @SimplePropertyAttribute(name = "businesskey")
    public String getBusinesskey() {
        // Kept apart from newbusinesskey; setting one leaves the other unchanged.
        return dynamicObject.getString("businesskey");
    }

    @Override
    public void setBusinesskey(String businesskey) {
        dynamicObject.set("businesskey", businesskey);
    }

    @Override
    @SimplePropertyAttribute(name = "enable")
    public boolean isEnable() {
        // One of three independent boolean flags, with passed and autotest, each read with
        // getBoolean from its own field.
        return dynamicObject.getBoolean("enable");
    }

    @Override
    public void setEnable(boolean enable) {
        dynamicObject.set("enable", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "passed")
    public boolean isPassed() {
        return dynamicObject.getBoolean("passed");
    }

    @Override
    public void setPassed(boolean passed) {
        dynamicObject.set("passed", passed);
    }

    @Override
    @SimplePropertyAttribute(name = "autotest")
    public boolean isAutoTest() {
        return dynamicObject.getBoolean("autotest");
    }

    /**
     * The parameter is named enable, but the value is written to the autotest field and the enable
     * field is left untouched.
     */
    @Override
    public void setAutoTest(boolean enable) {
        dynamicObject.set("autotest", enable);
    }

    @Override
    @SimplePropertyAttribute(name = "schemeid")
    public Long getSchemeId() {
        // Stored separately from newschemeid; neither scheme id setter changes the other field.
        return dynamicObject.getLong("schemeid");
    }

    @Override
    public void setSchemeId(Long schemeId) {
        dynamicObject.set("schemeid", schemeId);
    }
    
    /**
     * Written to the same schemename field that getSchemeName below reads, even though the setter
     * comes first here.
     */
    @Override
    public void setSchemeName(ILocaleString schemeName) {
        dynamicObject.set("schemename", schemeName);
    }

    @Override
    @SimplePropertyAttribute(name = "schemename")
    public ILocaleString getSchemeName() {
        return dynamicObject.getLocaleString("schemename");
    }

    @Override
    @SimplePropertyAttribute(name = "creatorid")
    public String getCreatorId() {
        return dynamicObject.getString("creatorid");
    }

    @Override
    public void setCreatorId(String creatorId) {
        dynamicObject.set("creatorid", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierid")
    public String getModifierId() {
        return dynamicObject.getString("modifierid");
    }

    @Override
    public void setModifierId(String modifierId) {
        dynamicObject.set("modifierid", modifierId);
    }

    @Override
    @SimplePropertyAttribute(name = "billjson")
    public String getBillJson() {
        // Raw JSON held as a String; nothing in this class parses or validates it.
        return dynamicObject.getString("billjson");
    }
    
    @Override
    @SimplePropertyAttribute(name = "newschemeid")
    public Long getNewSchemeId() {
        return dynamicObject.getLong("newschemeid");
    }

    @Override
    public void setNewSchemeId(Long newschemeid) {
        dynamicObject.set("newschemeid", newschemeid);
    }

    /**
     * Counterpart of getBillJson above, writing the same billjson field even though the
     * newschemeid accessors sit between the two.
     */
    @Override
    public void setBillJson(String billJson) {
        dynamicObject.set("billjson", billJson);
    }

    @Override
    @SimplePropertyAttribute(name = "resultinfo")
    public String getResultInfo() {
        return dynamicObject.getString("resultinfo");
    }

    @Override
    public void setResultInfo(String resultInfo) {
        dynamicObject.set("resultinfo", resultInfo);
    }

    @Override
    @SimplePropertyAttribute(name = "newbusinesskey")
    public String getNewBusinesskey() {
        return dynamicObject.getString("newbusinesskey");
    }

    @Override
    public void setNewBusinesskey(String newBusinesskey) {
        dynamicObject.set("newbusinesskey", newBusinesskey);
    }

    @Override
    @SimplePropertyAttribute(name = "billno")
    public String getBillNo() {
        return dynamicObject.getString("billno");
    }
    
    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set("billno", billNo);
    }
    
    @Override
    @SimplePropertyAttribute(name = "state")
    public String getState() {
        // State is a free-form String here; no set of allowed values is checked before it is
        // stored or returned.
        return dynamicObject.getString("state");
    }
    
    @Override
    public void setState(String state) {
        dynamicObject.set("state", state);
    }
    
    @Override
    @SimplePropertyAttribute(name = "expectedgraph")
    public String getExpectedGraph() {
        return dynamicObject.getString("expectedgraph");
    }
    
    @Override
    public void setExpectedGraph(String expectedGraph) {
        dynamicObject.set("expectedgraph", expectedGraph);
    }

    @Override
    @SimplePropertyAttribute(name = "starttime")
    public Date getStartTime() {
        // starttime and endtime are independent fields; nothing here requires both to be set or
        // the end to follow the start.
        return dynamicObject.getDate("starttime");
    }
    
    @Override
    public void setStartTime(Date startTime) {
        dynamicObject.set("starttime", startTime);
    }

    @Override
    @SimplePropertyAttribute(name = "endtime")
    public Date getEndTime() {
        return dynamicObject.getDate("endtime");
    }
    
    @Override
    public void setEndTime(Date endTime) {
        dynamicObject.set("endtime", endTime);
    }

    @Override
    @SimplePropertyAttribute(name = "errorinfo")
    public String getErrorInfo() {
        // Error text is stored apart from resultinfo, so a plan can carry both an outcome message
        // and an error message.
        return dynamicObject.getString("errorinfo");
    }
    
    @Override
    public void setErrorInfo(String errorInfo) {
        dynamicObject.set("errorinfo", errorInfo);
    }

    @Override
    public Object getPersistentState() {
        // Snapshot of all 27 fields, keyed by the same names the accessors use, with each value
        // read through its getter so the entries match what callers see.
        Map<String, Object> persistentState = new HashMap<String, Object>(21);
        persistentState.put("name", getName());
        persistentState.put("number", getNumber());
        persistentState.put("description", getDescription());
        persistentState.put("caseid", getCaseId());
        persistentState.put("starterid", getStarterId());
        persistentState.put("startername", getStarterName());
        persistentState.put("entitynumber", getEntityNumber());
        persistentState.put("entityname", getEntityName());
        persistentState.put("path", getPath());
        persistentState.put("businesskey", getBusinesskey());
        // Boolean flags go in as boxed Boolean values taken from the is-getters.
        persistentState.put("enable", isEnable());
        persistentState.put("autotest", isAutoTest());
        persistentState.put("state", getState());
        persistentState.put("schemeid", getSchemeId());
        persistentState.put("schemename", getSchemeName());
        persistentState.put("creatorid", getCreatorId());
        persistentState.put("modifierid", getModifierId());
        persistentState.put("billjson", getBillJson());
        persistentState.put("newschemeid", getNewSchemeId());
        persistentState.put("resultinfo", getResultInfo());
        persistentState.put("newbusinesskey", getNewBusinesskey());
        persistentState.put("billno", getBillNo());
        persistentState.put("expectedgraph", getExpectedGraph());
        persistentState.put("starttime", getStartTime());
        persistentState.put("endtime", getEndTime());
        persistentState.put("passed", isPassed());
        persistentState.put("errorinfo", getErrorInfo());
        // Returned as Object, so a caller must cast it to Map before reading entries.
        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // Type name of the backing DynamicObject; the field keys used above are looked up on
        // objects of this type.
        return "wf_testingplan";
    }
}
