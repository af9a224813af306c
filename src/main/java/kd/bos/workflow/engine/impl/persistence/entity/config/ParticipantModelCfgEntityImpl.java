/*
 * Implements the participant model configuration entity on a DynamicObject of type
 * wf_participantmodelconfig. Every field key comes from ConfigConstants, so reads, writes, the
 * persistent-state snapshot and the manager's select list all use one spelling. Each getter reads
 * and each setter writes one field of the inherited dynamicObject directly, with no caching.
 */
package kd.bos.workflow.engine.impl.persistence.entity.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * Besides extending AbstractEntity, the class also declares Serializable explicitly, with a fixed
 * serialVersionUID.
 */
@KSObject
public class ParticipantModelCfgEntityImpl extends AbstractEntity implements ParticipantModelCfgEntity, Serializable {

    /**
     * Changing this id breaks deserialization of instances that were serialized under the current
     * value.
     */
    private static final long serialVersionUID = 1L;


    /**
     * Takes no DynamicObject; every accessor below dereferences dynamicObject, so that field must
     * hold an object before any accessor runs.
     */
    public ParticipantModelCfgEntityImpl() {

    }

    public ParticipantModelCfgEntityImpl(final DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // The snapshot holds seven keys, one for each property except avatar, each read through
        // its getter.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put(ConfigConstants.NUMBER, getNumber());
        persistentState.put(ConfigConstants.TYPE, getType());
        persistentState.put(ConfigConstants.FORMID, getFormId());
        persistentState.put(ConfigConstants.NAME, getName());
        persistentState.put(ConfigConstants.PARSER, getParser());
        persistentState.put(ConfigConstants.APPLICATIONID, getApplicationId());
        persistentState.put(ConfigConstants.APPLICATIONNAME, getApplicationName());
        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // Same type name that ParticipantModelCfgEntityManagerImpl.getEntityName returns for its
        // queries.
        return "wf_participantmodelconfig";
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.NUMBER)
    public String getNumber() {
        return dynamicObject.getString(ConfigConstants.NUMBER);
    }

    @Override
    public void setNumber(final String number) {
        dynamicObject.set(ConfigConstants.NUMBER, number);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.TYPE)
    public String getType() {
        return dynamicObject.getString(ConfigConstants.TYPE);
    }

    @Override
    public void setType(String type) {
        dynamicObject.set(ConfigConstants.TYPE, type);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.FORMID)
    public String getFormId() {
        return dynamicObject.getString(ConfigConstants.FORMID);
    }

    /**
     * The lowercase i in the name comes from the interface signature; the method writes the same
     * formid field that getFormId reads.
     */
    @Override
    public void setFormid(String formId) {
        dynamicObject.set(ConfigConstants.FORMID, formId);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.NAME)
    public String getName() {
        return dynamicObject.getString(ConfigConstants.NAME);
    }

    @Override
    public void setName(String name) {
        dynamicObject.set(ConfigConstants.NAME, name);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.PARSER)
    public String getParser() {
        return dynamicObject.getString(ConfigConstants.PARSER);
    }

    @Override
    public void setParser(String parser) {
        dynamicObject.set(ConfigConstants.PARSER, parser);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.APPLICATIONID)
    public String getApplicationId() {
        return dynamicObject.getString(ConfigConstants.APPLICATIONID);
    }

    /**
     * Named with a lowercase i to match the interface; it writes the applicationid field that
     * getApplicationId reads.
     */
    @Override
    public void setApplicationid(String applicationId) {
        dynamicObject.set(ConfigConstants.APPLICATIONID, applicationId);
    }

    @Override
    @SimplePropertyAttribute(name = ConfigConstants.APPLICATIONNAME)
    public String getApplicationName() {
        return dynamicObject.getString(ConfigConstants.APPLICATIONNAME);
    }

    @Override
    public void setApplicationName(String applicationName) {
        dynamicObject.set(ConfigConstants.APPLICATIONNAME,applicationName);
    }

    @Override
    public String getAvatar() {
        return dynamicObject.getString(ConfigConstants.AVATAR);
    }

    @Override
    public void setAvatar(String avatar) {
        dynamicObject.set(ConfigConstants.AVATAR, avatar);
    }
}
