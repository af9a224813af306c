/*
 * Holds one feedback record on a dynamic object of type wf_feedback, with each getter and setter
 * reading or writing that object under one of the string constants, so the object is the only
 * store of field values. getPersistentState reads back through the same getters and collects the
 * set values into a map. It leaves out null text and id fields, and creator or modifier ids that
 * are not positive, then adds create and modify dates through the inherited helper.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

/**
 * feedback 实体类
 */
public class FeedbackEntityImpl extends AbstractEntity implements FeedbackEntity, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Property names shared by the getters, setters, SimplePropertyAttribute annotations and
     * persistent-state map keys; changing one changes the stored field every one of those uses
     * refers to.
     */
    public static final String PROCESSINSTANCEID="processInstanceId";
    public static final String BUSINESSKEY="businessKey";
    public static final String FEEDBACKMSG="feedbackMsg";
    public static final String FEEDBACKIMG="feedbackImg";
    public static final String FEEDBACKATTACH="feedbackAttach";
    public static final String CREATORID="creatorId";
    public static final String MODIFIERID="modifierId";
    public FeedbackEntityImpl() {}

    public FeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        // Map of field name to current value; a field is added only when it holds a value, so an
        // unset field is absent from the map rather than mapped to null.
        Map<String, Object> persistentState = new HashMap<>();


        Long processInstanceId=getProcessInstanceId();
        if(null!=processInstanceId){
            persistentState.put(PROCESSINSTANCEID,processInstanceId);
        }

        String businessKey=getBusinessKey();
        if(null!=businessKey){
            persistentState.put(BUSINESSKEY,businessKey);
        }

        ILocaleString feedbackMsg=getFeedbackMsg();
        if(null!=feedbackMsg){
            persistentState.put(FEEDBACKMSG,feedbackMsg);
        }

        String feedbackImg=getFeedbackImg();
        if(null!=feedbackImg){
            persistentState.put(FEEDBACKIMG,feedbackImg);
        }
        String feedbackattach=getFeedbackAttach();
        if(null!=feedbackattach){
            persistentState.put(FEEDBACKATTACH,feedbackattach);
        }
        Long creatorId=getCreatorId();
        // The creator id is kept only when greater than zero: creatorId 0 adds no creatorId key,
        // while creatorId 1001 adds creatorId=1001.
        if(0L<creatorId){
            persistentState.put(CREATORID,creatorId);
        }
        Long modifierId=getModifierId();
		// Same positive-only rule as the creator id.
		if(0L<modifierId){
            persistentState.put(MODIFIERID,modifierId);
        }
        // Date fields are added last by the inherited helper, after every value field is already
        // in the map.
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        // Same type name that FeedbackEntityManagerImpl returns from getEntityName, so entity and
        // manager both address wf_feedback.
        return "wf_feedback";
    }

    @Override
    @SimplePropertyAttribute(name=PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return dynamicObject.getLong(PROCESSINSTANCEID);
    }

    @Override
    public void setProcessInstanceId(Long ProcessInstanceId) {
        dynamicObject.set(PROCESSINSTANCEID,ProcessInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name=BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BUSINESSKEY,businessKey);
    }

    @Override
    @SimplePropertyAttribute(name=FEEDBACKMSG)
    public ILocaleString getFeedbackMsg() {
        return dynamicObject.getLocaleString(FEEDBACKMSG);
    }

    @Override
    public void setFeedbackMsg(ILocaleString feedbackMsg) {
        dynamicObject.set(FEEDBACKMSG,feedbackMsg);
    }

    @Override
    @SimplePropertyAttribute(name=FEEDBACKIMG)
    public String getFeedbackImg() {
        return dynamicObject.getString(FEEDBACKIMG);
    }

    @Override
    public void setFeedbackImg(String feedbackImg) {
        dynamicObject.set(FEEDBACKIMG,feedbackImg);
    }

    @SimplePropertyAttribute(name=FEEDBACKATTACH)
    public String getFeedbackAttach() {
        return dynamicObject.getString(FEEDBACKATTACH);
    }

    public void setFeedbackAttach(String feedbackAttach) {
        dynamicObject.set(FEEDBACKATTACH,feedbackAttach);
    }

    @SimplePropertyAttribute(name=CREATORID)
    public Long getCreatorId() {
        return dynamicObject.getLong(CREATORID);
    }

    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATORID,creatorId);
    }

    @SimplePropertyAttribute(name=MODIFIERID)
    public Long getModifierId() {
        return dynamicObject.getLong(MODIFIERID);
    }

    public void setModifierId(Long modifierId) {
        dynamicObject.set(MODIFIERID,modifierId);
    }

    @Override
    public String toString() {
        return "TimerJobEntity [id=" + getId() + "]";
    }

}
