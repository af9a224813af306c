/*
 * Holds one relation row that pairs a process number with an "original" and a "new" set of
 * version, model id, process definition id and resource id, all kept in the inherited
 * dynamicObject under lower-case property names. Each getter reads one property and each setter
 * writes one property directly, with no other fields, so a value set is what the next get reads.
 * getPersistentState copies the same properties into a map whose keys match the column list in
 * ResourceRelationEntityManagerImpl.getSelectFields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class ResourceRelationEntityImpl extends AbstractEntity implements ResourceRelationEntity, Serializable {
   
    /**
     * Fixed serial version for the Serializable contract; changing it makes instances serialized
     * under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -4987901826765593866L;
    /**
     * Leaves setup of the backing dynamicObject to the no-argument constructor of AbstractEntity.
     */
    public ResourceRelationEntityImpl() {
    }

    /**
     * Passes the given DynamicObject to AbstractEntity; every accessor below then goes through the
     * inherited dynamicObject field.
     */
    public ResourceRelationEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Builds the state snapshot: id is put unconditionally, while each of the other nine
     * properties is added only when its getter returns non-null. For example, if
     * getOriginalVersion and getNewVersion return null and every other getter returns a value, the
     * map holds eight keys: id plus the seven remaining properties.
     */
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String,Object>();
        // id comes from getId on AbstractEntity and is stored with no null check, so the "id" key
        // is present in every snapshot.
        Long id = this.getId();
        persistentState.put("id", id);
        String procNumber = this.getProcNumber();
        if(null !=procNumber){
           persistentState.put("procnumber", procNumber); 
        }
        String originalVersion = this.getOriginalVersion();
        if(null!= originalVersion){
           persistentState.put("originalversion", originalVersion); 
        }
        // The Long values checked here come through normalizeId, so whether an unset id is left
        // out of the map depends on what normalizeId returns for it.
        Long originalModelId = this.getOriginalModelId();
        if(null!= originalModelId){
           persistentState.put("originalmodelid", originalModelId); 
        }
        Long originalProcdefId = this.getOriginalProcdefId();
        if(null != originalProcdefId){
           persistentState.put("originalprocdefid", originalProcdefId); 
        }
        Long originalResourceId = this.getOriginalResourceId();
        if(null!= originalResourceId){
           persistentState.put("originalresourceid", originalResourceId); 
        }
        String newVersion = this.getNewVersion();
        if(null!= newVersion){
           persistentState.put("newversion", newVersion); 
        }
        Long newModelId = this.getNewModelId();
        if(null!= newModelId){
           persistentState.put("newmodelid", newModelId); 
        }
        Long newProcdefId = this.getNewProcdefId();
        if(null!= newProcdefId){
           persistentState.put("newprocdefid", newProcdefId); 
        }
        Long newResourceId = this.getNewResourceId();
        if(null!= newResourceId){
           persistentState.put("newresourceid", newResourceId); 
        }
        return persistentState;
    }

    /**
     * The annotation names the same property the body reads; the two strings are repeated by hand
     * in every accessor of this class, so renaming a property means changing both.
     */
    @SimplePropertyAttribute(name = "procnumber")
    public String getProcNumber() {
        return dynamicObject.getString("procnumber");
    }

    public void setProcNumber(String procNumber) {
        dynamicObject.set("procnumber", procNumber);
    }

    @SimplePropertyAttribute(name = "originalversion")
    public String getOriginalVersion() {
        return dynamicObject.getString("originalversion");
    }

    public void setOriginalVersion(String originalVersion) {
        dynamicObject.set("originalversion", originalVersion);
    }

    /**
     * Unlike the String getters, each Long getter passes the value from dynamicObject.getLong
     * through the inherited normalizeId before returning it.
     */
    @SimplePropertyAttribute(name = "originalmodelid")
    public Long getOriginalModelId() {
       return normalizeId(dynamicObject.getLong("originalmodelid"));
    }

    /**
     * Setters store the Long exactly as given; normalizeId is applied only on the read side.
     */
    public void setOriginalModelId(Long originalModelId) {
         dynamicObject.set("originalmodelid", originalModelId);
    }

    @SimplePropertyAttribute(name = "originalprocdefid")
    public Long getOriginalProcdefId() {
        return normalizeId(dynamicObject.getLong("originalprocdefid"));
    }

    public void setOriginalProcdefId(Long originalProcdefId) {
        dynamicObject.set("originalprocdefid", originalProcdefId);
    }

    @SimplePropertyAttribute(name = "originalresourceid")
    public Long getOriginalResourceId() {
      return normalizeId(dynamicObject.getLong("originalresourceid"));
    }

    public void setOriginalResourceId(Long originalResourceId) {
        dynamicObject.set("originalresourceid", originalResourceId);
    }

    /**
     * The four "new" properties mirror the four "original" ones above in type and handling:
     * newversion is a String, the three ids are Longs read through normalizeId.
     */
    @SimplePropertyAttribute(name = "newversion")
    public String getNewVersion() {
        return dynamicObject.getString("newversion");
    }

    public void setNewVersion(String newVersion) {
        dynamicObject.set("newversion", newVersion);
    }

    @SimplePropertyAttribute(name = "newmodelid")
    public Long getNewModelId() {
        return normalizeId(dynamicObject.getLong("newmodelid"));
    }

    public void setNewModelId(Long newModelId) {
         dynamicObject.set("newmodelid", newModelId);
    }

    @SimplePropertyAttribute(name = "newprocdefid")
    public Long getNewProcdefId() {
      return normalizeId(dynamicObject.getLong("newprocdefid"));
    }

    public void setNewProcdefId(Long newProcdefId) {
       dynamicObject.set("newprocdefid", newProcdefId);
    }

    /**
     * newresourceid is the property
     * ResourceRelationEntityManagerImpl.getResRelationsByNewResourceId filters on.
     */
    @SimplePropertyAttribute(name = "newresourceid")
    public Long getNewResourceId() {
        return normalizeId(dynamicObject.getLong("newresourceid"));
    }

    public void setNewResourceId(Long newResourceId) {
        dynamicObject.set("newresourceid", newResourceId);
    }
}
