/*
 * Carries one node template between the workflow API and its callers as a plain serializable bean
 * of fourteen string fields with no logic. A caller builds it either with the six-argument
 * constructor, which fills the core identity fields, or with the no-argument constructor followed
 * by setters. Every getter returns exactly what was last stored, and any field never set stays
 * null.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A node template: a preset node type (stencil) with its property values, of an application and a group.
 */
public class NodeTemplate implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Leaves every field null, for callers that fill the template only through setters.
     */
    public NodeTemplate() {
    }

    /**
     * Sets six of the fourteen fields; propsDefinition, cloudId, processType, version, status,
     * enable, groupId and entityId stay null until their setters run. Arguments are stored as
     * given, with no null or format check.
     */
    public NodeTemplate(String stencilType, String name, String number, String properties, String bizIdentification,
            String appId) {
        this.stencilType = stencilType;
        this.name = name;
        this.number = number;
        this.properties = properties;
        this.bizIdentification = bizIdentification;
        this.appId = appId;
    }

    private String stencilType;
    private String name;
    private String number;
    /**
     * The node's property values are kept as one string, which the class neither parses nor
     * checks.
     */
    private String properties;
    /**
     * Neither constructor fills this field; only its setter does.
     */
    private String propsDefinition;
    private String bizIdentification;
    private String appId;
    private String cloudId;
    private String processType;
    private String version;
    private String status;
    /**
     * A string, not a boolean, so callers must agree on its text; it stays null unless set.
     */
    private String enable;
    private String groupId;
    private String entityId;

    public String getStencilType() {
        return stencilType;
    }

    public void setStencilType(String stencilType) {
        this.stencilType = stencilType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public String getPropsDefinition() {
        return propsDefinition;
    }

    public void setPropsDefinition(String propsDefinition) {
        this.propsDefinition = propsDefinition;
    }

    public String getBizIdentification() {
        return bizIdentification;
    }

    public void setBizIdentification(String bizIdentification) {
        this.bizIdentification = bizIdentification;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
