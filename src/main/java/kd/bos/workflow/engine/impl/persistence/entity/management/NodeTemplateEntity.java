/*
 * Declares the contract for a workflow node template record: paired accessors for each stored
 * property, covering its identity, its name, its grouping, its owning app and entity, its
 * development type, its version and its audit fields. NodeTemplateEntityImpl implements it over a
 * DynamicObject. Most properties are exchanged as strings, ids as Long, and the four node flags as
 * booleans.
 */
package kd.bos.workflow.engine.impl.persistence.entity.management;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

public interface NodeTemplateEntity extends Entity {

    String getStencilType();

    void setStencilType(String stencilType);

    /**
     * Reads the same "name" property that getILocaleStringName reads, but as a plain string.
     * setName and setILocaleStringName both write that one property, so whichever runs last
     * decides the stored value.
     */
    String getName_2();

    void setName(String name);

    ILocaleString getILocaleStringName();

    void setILocaleStringName(ILocaleString name);

    String getNumber();

    void setNumber(String number);

    String getProperties();

    void setProperties(String properties);

    String getBizIdentification();

    void setBizIdentification(String bizIdentification);

    String getAppId();

    void setAppId(String appId);

    String getCloudId();

    void setCloudId(String cloudId);

    String getProcessType();

    void setProcessType(String processType);

    String getVersion();

    void setVersion(String version);

    String getStatus();

    void setStatus(String status);

    /**
     * Enable travels as a string code here, not as a boolean.
     */
    String getEnable();

    void setEnable(String enable);

    Long getMasterId();

    void setMasterId(Long masterId);

    Long getCreatorId();

    void setCreatorId(Long creatorId);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    Long getModifierId();

    void setModifierId(Long modifierId);

    Date getModifyTime();

    void setModifyTime(Date modifyTime);

    String getPropsDefinition();

    void setPropsDefinition(String propsDefinition);

    /**
     * getGroupId returns a Long, while setGroupId takes a String that the implementation parses.
     */
    Long getGroupId();

    DynamicObject getGroup();

    void setGroupId(String groupId);

    String getEntityId();

    void setEntityId(String entityId);

    String getDevelopmentType();

    void setDevelopmentType(String developmentType);

    /**
     * These four flags are the only boolean properties of the template.
     */
    boolean isExtend();

    void setExtend(boolean extend);

    boolean isInitialization();

    void setInitialization(boolean initialization);

    boolean isSystemNode();

    void setSystemNode(boolean isSystemNode);

    boolean isHidden();

    void setHidden(boolean isHidden);
}
