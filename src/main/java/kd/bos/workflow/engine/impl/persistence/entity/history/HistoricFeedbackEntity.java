/*
 * Declares accessors for a history feedback record: process instance, business key, localized
 * message, image and attachment strings, and creator and modifier ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricFeedbackEntity extends Entity {

    public Long getProcessInstanceId();

    public void setProcessInstanceId(Long processInstanceId);

    public String getBusinessKey();

    public void setBusinessKey(String businessKey);

    public ILocaleString getFeedbackMsg();

    public void setFeedbackMsg(ILocaleString feedbackMsg);

    public String getFeedbackImg();

    public void setFeedbackImg(String feedbackImg);
    
    public String getFeedbackAttach();

    public void setFeedbackAttach(String feedbackAttach);

    public Long getCreatorId();

    public void setCreatorId(Long creatorId);

    public Long getModifierId();

    public void setModifierId(Long modifierId);

}
