/*
 * Declares get/set pairs for a dynamic resource record tied to a process definition, process
 * instance, activity, activity instance, task and owner id. It extends both Entity and
 * IDynamicResourceItem. From the latter it re-declares getContent, which returns an ILocaleString,
 * and getType with @Override, and it adds setters for both.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.IDynamicResourceItem;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface DynamicResourceEntity extends Entity, IDynamicResourceItem {

    String getName();

    void setName(String name);

    Long getProcessDefineId();

    void setProcessDefineId(Long processDefineId);

    Long getProcessInstanceId();

    void setProcessInstanceId(Long processInstanceId);

    String getActivityId();

    void setActivityId(String activityId);

    Long getActivityInstanceId();

    void setActivityInstanceId(Long activityInstId);

    @Override
    ILocaleString getContent();

    void setContent(ILocaleString content);

    @Override
    String getType();

    void setType(String type);

    Long getOwnerId();

    void setOwnerId(Long ownerId);

    Long getTaskId();

    void setTaskId(Long taskId);
}
