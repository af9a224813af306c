/*
 * Declares the fields of a process category record. Categories form a tree through the parent id
 * and leaf flag, and each one can be tied to an application id. The name comes both as a
 * deprecated plain string and as a locale string.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 * 流程分类
 */
public interface ProcessCategoryEntity extends Entity {

    String getNumber();

    void setNumber(String number);

    /**
     * 是否是最底层
     * @return
     */
    Boolean isLeaf();

    /**
     * Set to false for a category meant to hold child categories, such as a cloud category above
     * its app categories.
     */
    void setLeaf(Boolean isLeaf);

    /**
     * 流程分类父id
     * @return
     */
    Long getParentId();

    void setParentId(Long parentId);

    /**
     * 创建人
     * @return
     */
    Long getCreatorId();

    void setCreatorId(Long creatorId);

    /**
     * 修改人
     * @return
     */
    Long getModifierId();

    void setModifierId(Long modifierId);

    /**
     * 流程分类名称
     * @return
     */
    @Deprecated
    String getName();

    @Deprecated
    void setName(String name);

    /**
     * Locale-aware form of the name; the plain String accessors above are deprecated in its
     * favour.
     */
    ILocaleString getILocaleStringName();

    void setILocaleStringName(ILocaleString name);

    /**
     * 流程分类描述
     * @return
     */
    String getDescription();

    void setDescription(String description);

    /**
     * 应用id
     * @return
     */
    String getApplicationId();

    void setApplicationId(String applicationId);

    /**
     * 流程类型
     * @return
     */
    String getProcessType();

    void setProcessType(String processType);
}
