/*
 * Declares the process-template accessors added beyond DesignerEntity: name, number,
 * identification, bound entity object, description, level, copy source, parent template and its
 * version, resource, category, organization, creator, modifier, process type, and the enabled and
 * preset flags. Several getters for these properties, such as getName, getNumber and
 * getResourceId, come from a parent interface.
 */
package kd.bos.workflow.engine.impl.persistence.entity.proctpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.design.DesignerEntity;

public interface ProcTemplateEntity extends DesignerEntity {

    void setName(ILocaleString name);

    void setNumber(String number);

    void setIdentification(String identification);

    DynamicObject getEntity();

    /**
     * Takes an entity number, while getEntity returns the loaded entity object.
     */
    void setEntityNumber(String entity);

    void setDescription(ILocaleString description);

    String getLevel();

    void setLevel(String level);

    Long getCopyFromTplId();

    void setCopyFromTplId(Long copyFrom);

    Long getParentId();

    void setParentId(Long parentId);

    int getParentVersion();

    void setParentVersion(int parentVersion);

    void setResourceId(Long resourceId);

    Long getCategoryId();

    void setCategoryId(Long categoryId);

    void setOrgId(Long orgId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Long getModifierId();

    void setModifierId(Long modifierId);

    String getProcessType();

    void setProcessType(String processType);

    boolean isEnable();

    void setEnable(boolean enable);

    boolean isPreset();

    void setPreset(boolean preset);
}
