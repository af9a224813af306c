/*
 * Describes a third-party relation record linking a process instance, and optionally an activity
 * instance, activity and comment, to a typed relation value and to a business record given by
 * entity number and business key.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface TrdProcRelationEntity extends Entity {

    Long getProcInstId();

    void setProcInstId(Long procInstId);

    String getRelationValue();

    void setRelationValue(String relationValue);

    String getType();

    void setType(String type);

    String getEntityNumber();

    void setEntityNumber(String entityNumber);

    String getBusinessKey();

    void setBusinessKey(String businessKey);

    Long getCommentId();

    void setCommentId(Long commentId);

    Long getActInstId();

    void setActInstId(Long actInstId);

    String getActivityId();

    void setActivityId(String activityId);
}
