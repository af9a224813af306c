/*
 * Carries the description of one published process definition as a serializable bean of fourteen
 * fields, each exposed through a plain getter and setter with no checks. The name is an
 * ILocaleString, the ids are boxed Long that read as null until set, and the states, kinds and
 * entity references are plain strings. Nothing ties one field to another, so a caller filling it
 * is responsible for keeping them consistent.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A published process definition: identity, version and state, model, bill, operation and who made it when.
 */
public class ProcessDefinitionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * Held as an ILocaleString object and returned as the same object the setter received.
     */
    private ILocaleString name;
    private String version;
    /**
     * versionState and state are two independent strings; the class never links them or keeps them
     * consistent.
     */
    private String versionState;
    private String state;
    /**
     * A plain string, not the ProcessType enum, so any text is accepted.
     */
    private String processType;
    private Long modelId;
    /**
     * Both the entity id and the entity number are held, and nothing here checks that they name
     * the same entity.
     */
    private String entityId;
    private String entityNumber;
    private String operation;
    private Long orgId;
    private Long creatorId;
    /**
     * java.util.Date is mutable and is stored and returned as the same object, so changing the
     * returned date changes this record.
     */
    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersionState() {
        return versionState;
    }

    public void setVersionState(String versionState) {
        this.versionState = versionState;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
