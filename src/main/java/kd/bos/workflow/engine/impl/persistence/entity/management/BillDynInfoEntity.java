/*
 * Declares the per-activity form settings kept for a bill under a process definition: the process
 * definition and activity ids, desktop and mobile form keys, a subject, the operation run on save,
 * a field-modified flag, and creator and modifier ids.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface BillDynInfoEntity extends Entity {

    Long getProcessDefinitionId();

    void setProcessDefinitionId(Long procdefid);

    String getActivityId();

    void setActivityId(String taskdefid);

    String getFormkey();

    void setFormkey(String formkey);

    String getMobileFormkey();

    void setMobileFormkey(String mobileFormkey);
    
    String getSubject();
    
    void setSubject(String subject);
    
    String getOperationWhenSave();

    void setOperationWhenSave(String operationWhenSave);

    boolean isFieldModified();

    void setFieldModified(boolean fieldModified);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);
}
