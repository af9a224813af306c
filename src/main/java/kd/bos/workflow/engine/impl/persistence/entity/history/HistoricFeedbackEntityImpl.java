/*
 * Stores feedback history in a DynamicObject of type "wf_hifeedback", and each accessor reads or
 * writes one named property on it. getPersistentState builds a map of only the values that are
 * present: null references are skipped, ids are kept only when positive, and the create and modify
 * dates are added last through addToCreateAndModifyDate.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;

public class HistoricFeedbackEntityImpl extends AbstractEntity implements HistoricFeedbackEntity, Serializable {

    private static final long serialVersionUID = 1L;

    public HistoricFeedbackEntityImpl() {
    }

    /**
     * Wraps an existing DynamicObject, such as a row loaded by the manager.
     */
    public HistoricFeedbackEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<String, Object>();
        Long processInstanceId = this.getProcessInstanceId();
        // Reference fields are added only when non-null, so a missing business key or image leaves
        // no key at all instead of a null entry.
        if (null != processInstanceId)
            persistentState.put("processInstanceId", processInstanceId);
        String businessKey = this.getBusinessKey();
        if (null != businessKey)
            persistentState.put("businessKey", businessKey);
        ILocaleString feedbackMsg = this.getFeedbackMsg();
        if (null != feedbackMsg)
            persistentState.put("feedbackMsg", feedbackMsg);
        String feedbackImg = this.getFeedbackImg();
        if (null != feedbackImg)
            persistentState.put("feedbackImg", feedbackImg);
        String feedbackAttach = this.getFeedbackAttach();
        if (null != feedbackAttach)
            persistentState.put("feedbackAttach", feedbackAttach);
        Long creatorId = this.getCreatorId();
        // Ids are compared by unboxing the Long: a creatorId of 0 leaves the key out, while 42
        // puts it in; the same rule holds for modifierId.
        if (0 < creatorId)
            persistentState.put("creatorId", creatorId);
        Long modifierId = this.getModifierId();
        if (0 < modifierId)
            persistentState.put("modifierId", modifierId);
        // Dates are added after the field checks through the AbstractEntity helper, so they are
        // included regardless of which fields were skipped.
        addToCreateAndModifyDate(persistentState);
        return persistentState;
    }

    @Override
    public String getDynObjTypeName() {
        return "wf_hifeedback";
    }

    @Override
    @SimplePropertyAttribute(name = "processInstanceId")
    public Long getProcessInstanceId() {
        return dynamicObject.getLong("processInstanceId");
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set("processInstanceId", processInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = "businessKey")
    public String getBusinessKey() {
        return dynamicObject.getString("businessKey");
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set("businessKey", businessKey);

    }

    @Override
    @SimplePropertyAttribute(name = "feedbackMsg")
    public ILocaleString getFeedbackMsg() {
        return dynamicObject.getLocaleString("feedbackMsg");
    }

    @Override
    public void setFeedbackMsg(ILocaleString feedbackMsg) {
        dynamicObject.set("feedbackMsg", feedbackMsg);
    }

    @Override
    @SimplePropertyAttribute(name = "feedbackImg")
    public String getFeedbackImg() {
        return dynamicObject.getString("feedbackImg");
    }

    @Override
    public void setFeedbackImg(String feedbackImg) {
        dynamicObject.set("feedbackImg", feedbackImg);
    }

    @Override
	@SimplePropertyAttribute(name = "feedbackAttach")
    public String getFeedbackAttach() {
        return dynamicObject.getString("feedbackAttach");
    }

    @Override
    public void setFeedbackAttach(String feedbackAttach) {
        dynamicObject.set("feedbackAttach", feedbackAttach);
    }

    @Override
    @SimplePropertyAttribute(name = "creatorId")
    public Long getCreatorId() {
        return dynamicObject.getLong("creatorId");
    }

    @Override
    public void setCreatorId(Long creatorId) {
        dynamicObject.set("creatorId", creatorId);
    }

    @Override
    @SimplePropertyAttribute(name = "modifierId")
    public Long getModifierId() {
        return dynamicObject.getLong("modifierId");
    }

    @Override
    public void setModifierId(Long modifierId) {
        dynamicObject.set("modifierId", modifierId);
    }

    @Override
    public String toString() {
        return "TimerJobEntity" + " [id=" + getId() + "]";
    }

}
