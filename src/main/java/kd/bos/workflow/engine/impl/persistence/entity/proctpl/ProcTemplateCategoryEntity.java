/*
 * Declares the accessors of a process-template category record: localized name, number, parent id,
 * creator and modifier ids, process type and application id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface ProcTemplateCategoryEntity extends Entity {

    @Override
    ILocaleString getName();

    /**
     * Plain-string view of the same name property that getName returns in localized form.
     */
    String getCategoryName();

    void setName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    Long getParentId();

    void setParentId(Long parentId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getProcessType();

    void setProcessType(String processType);

    String getApplicationId();

    void setApplicationId(String applicationId);
}
