/*
 * Implements the abnormal-subscription record on top of the DynamicObject held by AbstractEntity.
 * Every getter reads, and every setter writes, the property under the key from the statically
 * imported EvtAbnormalSubConstants, and each getter's SimplePropertyAttribute uses the same key.
 * getDynObjTypeName ties the record to the EventConstants.EVT_ABNORMALSUBS type.
 * getPersistentState exposes a small map of four fields.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import static kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubConstants.*;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.EventConstants;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class EvtAbnormalSubEntityImpl extends AbstractEntity implements EvtAbnormalSubEntity {

    /**
     * Fixed serialization version; changing it makes instances serialized with the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Setters and getters dereference dynamicObject directly, so it must be set up by the
     * supertype before any accessor runs, or a NullPointerException follows.
     */
    public EvtAbnormalSubEntityImpl() {

    }

    /**
     * Wraps a DynamicObject loaded elsewhere, so the getters return its current values and the
     * setters write into the object held by AbstractEntity.
     */
    public EvtAbnormalSubEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public String getDynObjTypeName() {
        return EventConstants.EVT_ABNORMALSUBS;
    }

    @Override
    public Object getPersistentState() {
        // Only regular id, subscription id, create date and relieve date go into the state map, so
        // a change to subState, dealOption or any other field does not show in it. "createDate" is
        // a literal key, not a constant from EvtAbnormalSubConstants, and getCreateDate is not
        // declared in this class but inherited from a supertype.
        Map<String, Object> persistentState = new HashMap<>(16);
        persistentState.put(REGULAR_ID, getRegularId());
        persistentState.put(SUBSCRIPTION_ID, getSubscriptionId());
        persistentState.put("createDate", getCreateDate());
        persistentState.put(RELIEVE_DATE, getRelieveDate());
        return persistentState;
    }

    @Override
    @SimplePropertyAttribute (
            name = REGULAR_ID
    )
    public Long getRegularId() {
        // The annotation name and the key read here are the same constant, which keeps the
        // declared property and the stored field aligned; new accessors should follow the same
        // pattern.
        return dynamicObject.getLong(REGULAR_ID);
    }

    @Override
    public void setRegularId(Long regularId) {
        // The value is written unchecked, and a null is passed straight to the dynamic object.
        dynamicObject.set(REGULAR_ID, regularId);
    }

    @Override
    @SimplePropertyAttribute (
            name = EVENT_ID
    )
    public Long getEventId() {
        return dynamicObject.getLong(EVENT_ID);
    }

    @Override
    public void setEventId(Long eventId) {
        dynamicObject.set(EVENT_ID,eventId);
    }

    @Override
    @SimplePropertyAttribute (
            name = EVENT_NUMBER
    )
    public String getEventNumber() {
        return dynamicObject.getString(EVENT_NUMBER);
    }

    @Override
    public void setEventNumber(String eventNumber) {
        dynamicObject.set(EVENT_NUMBER,eventNumber);
    }

    @Override
    @SimplePropertyAttribute (
            name = EVENT_NAME
    )
    public ILocaleString getEventName() {
        // Locale strings are read with getLocaleString and written back as the ILocaleString
        // object, not as a plain String.
        return dynamicObject.getLocaleString(EVENT_NAME);
    }

    @Override
    public void setEventName(ILocaleString eventName) {
        dynamicObject.set(EVENT_NAME,eventName);
    }

    @Override
    @SimplePropertyAttribute (
            name = SUBSCRIPTION_ID
    )
    public Long getSubscriptionId() {
        return dynamicObject.getLong(SUBSCRIPTION_ID);
    }

    @Override
    public void setSubscriptionId(Long subscriptionId) {
        dynamicObject.set(SUBSCRIPTION_ID,subscriptionId);
    }

    @Override
    @SimplePropertyAttribute (
            name = SUBSCRIPTION_NUMBER
    )
    public String getSubscriptionNumber() {
        return dynamicObject.getString(SUBSCRIPTION_NUMBER);
    }

    @Override
    public void setSubscriptionNumber(String subscriptionNumber) {
        dynamicObject.set(SUBSCRIPTION_NUMBER,subscriptionNumber);
    }

    @Override
    @SimplePropertyAttribute (
            name = SUBSCRIPTION_NAME
    )
    public ILocaleString getSubscriptionName() {
        return dynamicObject.getLocaleString(SUBSCRIPTION_NAME);
    }

    @Override
    public void setSubscriptionName(ILocaleString subscriptionName) {
        dynamicObject.set(SUBSCRIPTION_NAME,subscriptionName);
    }

    @Override
    @SimplePropertyAttribute(name = OPERATE_TYPE)
    public String getOperateType() {
        return dynamicObject.getString(OPERATE_TYPE);
    }

    @Override
    public void setOperateType(String operateType) {
        dynamicObject.set(OPERATE_TYPE,operateType);
    }


    @Override
    @SimplePropertyAttribute (
            name = DEAL_OPTION
    )
    public String getDealOption() {
        return dynamicObject.getString(DEAL_OPTION);
    }

    @Override
    public void setDealOption(String dealOption) {
        dynamicObject.set(DEAL_OPTION,dealOption);
    }

    @Override
    @SimplePropertyAttribute (
            name = EXPLAIN
    )
    public ILocaleString getExplain() {
        return dynamicObject.getLocaleString(EXPLAIN);
    }

    @Override
    public void setExplain(ILocaleString explain) {
        dynamicObject.set(EXPLAIN,explain);
    }

    @Override
    @SimplePropertyAttribute (
            name = RELIEVE_DATE
    )
    public Date getRelieveDate() {
        // Read with getDate. The relieve date is one of the four fields also copied into
        // getPersistentState.
        return dynamicObject.getDate(RELIEVE_DATE);
    }

    @Override
    public void setRelieveDate(Date relieveDate) {
        dynamicObject.set(RELIEVE_DATE,relieveDate);
    }

    @Override
    @SimplePropertyAttribute (
            name = RELIEVE_TYPE
    )
    public String getRelieveType() {
        return dynamicObject.getString(RELIEVE_TYPE);
    }

    @Override
    public void setRelieveType(String relieveType) {
        dynamicObject.set(RELIEVE_TYPE,relieveType);
    }

    @Override
    @SimplePropertyAttribute (
            name = SUB_STATE
    )
    public String getSubState() {
        return dynamicObject.getString(SUB_STATE);
    }

    @Override
    public void setSubState(String subState) {
        // Stores the raw state string without checking it against the state constants;
        // CompleteRelieveSuspendSubCmd passes VALUE_EXECUTING here before moving the record to
        // history.
        dynamicObject.set(SUB_STATE,subState);
    }

    @Override
    @SimplePropertyAttribute (
            name = SCENE
    )
    public String getScene() {
        return dynamicObject.getString(SCENE);
    }

    @Override
    public void setScene(String scene) {
        dynamicObject.set(SCENE,scene);
    }

    @Override
    @SimplePropertyAttribute (
            name = CREATOR_ID
    )
    public Long getCreatorId() {
        // The creator id and name are separate properties: setting the id leaves the name
        // unchanged, so callers set both.
        return dynamicObject.getLong(CREATOR_ID);
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set(CREATOR_ID,creatorId);
    }

    @Override
    @SimplePropertyAttribute (
            name = CREATOR_NAME
    )
    public ILocaleString getCreatorName() {
        return dynamicObject.getLocaleString(CREATOR_NAME);
    }

    @Override
    public void setCreatorName(ILocaleString creatorName) {
        dynamicObject.set(CREATOR_NAME,creatorName);
    }

    @Override
    @SimplePropertyAttribute (
            name = RELIEVER_ID
    )
    public Long getRelieverId() {
        // The reliever id is stored apart from RELIEVER_NAME, in the same way as the creator
        // fields.
        return dynamicObject.getLong(RELIEVER_ID);
    }

    @Override
    public void setRelieverId(Long relieverId) {
        dynamicObject.set(RELIEVER_ID,relieverId);
    }

    @Override
    @SimplePropertyAttribute (
            name = RELIEVER_NAME
    )
    public ILocaleString getRelieverName() {
        return dynamicObject.getLocaleString(RELIEVER_NAME);
    }

    @Override
    public void setRelieverName(ILocaleString relieverName) {
        dynamicObject.set(RELIEVER_NAME,relieverName);
    }

    @Override
    @SimplePropertyAttribute (
            name = ERROR_LEVEL
    )
    public String getErrorLevel() {
        // The error level is kept as a plain string with no check against the level constants in
        // EventRuleConstants.
        return dynamicObject.getString(ERROR_LEVEL);
    }

    @Override
    public void setErrorLevel(String errorLevel) {
        dynamicObject.set(ERROR_LEVEL,errorLevel);
    }
}
