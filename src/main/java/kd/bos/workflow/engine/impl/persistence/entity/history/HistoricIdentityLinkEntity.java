/*
 * Extends the HistoricIdentityLink view with setters and the extra fields of a stored history
 * link. These cover the task, composite task and parent task, process instance and definition,
 * owner and delegate, timing, priority, display and read state, and several localized name and
 * text fields.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.history.HistoricIdentityLink;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface HistoricIdentityLinkEntity extends HistoricIdentityLink, Entity {

    void setCompositeTaskId(Long compositeTaskId);

    Long getCompositeTaskId();

    boolean isUser();

    void setType(String type);

    void setUserId(Long userId);

    void setTaskId(Long taskId);

    void setProcessInstanceId(Long processInstanceId);

    void setProcessDefId(Long processDefId);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    ILocaleString getTransferOpinion();

    void setTransferOpinion(ILocaleString transferopinion);

    boolean getSubscribesign();

    void setSubscribesign(boolean subscribesign);

    Long getParenttaskid();

    void setParenttaskid(Long parentTaskId);

    /**
     * End time and duration are set by separate calls, and nothing in this interface derives one
     * from the other.
     */
    Date getEndTime();

    Long getDurationInMillis();

    void setEndTime(Date endTime);

    void setDurationInMillis(Long durationInMillis);

    /**
     * Read through getPriority_2 but written through setPriority.
     */
    Integer getPriority_2();

    void setPriority(Integer priority);

    void setUserName(ILocaleString localeString);

    ILocaleString getUserName();

    void setUserNameFormatter(ILocaleString formatter);

    ILocaleString getUserNameFormatter();

    Long getDelegateId();

    void setDelegateId(Long id);

    /**
     * Returns a boxed Boolean, so callers may get null as well as true or false.
     */
    Boolean isDisplay();

    void setDisplay(Boolean display);

    void setTrustName(ILocaleString localeString);

    ILocaleString getTrustName();

    void setTrustNameFormat(ILocaleString localeString);

    ILocaleString getTrustNameFormat();

    void setCurrenSubject(ILocaleString currenSubjectName);

    ILocaleString getCurrenSubject();

    Date getReadTime();

    void setReadTime(Date readTime);
}
