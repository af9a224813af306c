/*
 * Typed getter and setter pairs over an abnormal-subscription record, one pair for each key in
 * EvtAbnormalSubConstants. Event, subscription, explanation, creator and reliever names use
 * ILocaleString, while ids are Long, and numbers, codes and states are plain strings.
 */
package kd.bos.bec.engine.devops.rule.persistent;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface EvtAbnormalSubEntity extends Entity {

    Long getRegularId();

    void setRegularId(Long id);

    Long getEventId();

    void setEventId(Long eventId);

    String getEventNumber();

    void setEventNumber(String eventNumber);

    ILocaleString getEventName();

    void setEventName(ILocaleString eventName);

    /**
     * The subscription id is the field CompleteRelieveSuspendSubCmd filters on, together with
     * subState.
     */
    Long getSubscriptionId();

    void setSubscriptionId(Long subscriptionId);

    String getSubscriptionNumber();

    void setSubscriptionNumber(String subscriptionNumber);

    ILocaleString getSubscriptionName();

    void setSubscriptionName(ILocaleString subscriptionName);

    String getOperateType();

    void setOperateType(String operateType);

    String getDealOption();

    void setDealOption(String dealOption);

    ILocaleString getExplain();

    void setExplain(ILocaleString explain);

    Date getRelieveDate();

    void setRelieveDate(Date relieveDate);

    String  getRelieveType();

    void setRelieveType(String relieveType);

    /**
     * The relieve command compares this value with, and sets it to, the state strings in
     * EvtAbnormalSubConstants. The setter accepts any string.
     */
    String getSubState();

    void setSubState(String subState);

    String getScene();

    void setScene(String scene);

    /**
     * Creator and reliever each keep an id and a name as separate fields, so setting one does not
     * update the other.
     */
    Long getCreatorId();

    void setCreatorId(Long creatorId);

    ILocaleString getCreatorName();

    void setCreatorName(ILocaleString creatorName);

    Long getRelieverId();

    void setRelieverId(Long relieverId);

    ILocaleString getRelieverName();

    void setRelieverName(ILocaleString relieverName);

    String getErrorLevel();

    void setErrorLevel(String errorLevel);


}
