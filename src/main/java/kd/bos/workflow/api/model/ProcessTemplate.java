/*
 * Holds one process template as a serializable bean of six fields with plain getters and setters.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A process template of an application.
 */
public class ProcessTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * The name is an ILocaleString, as in ProcessDefinitionInfo, while ProcessModel uses
     * LocaleString.
     */
    private ILocaleString name;
    private String appId;
    private String entityNumber;
    /**
     * A primitive boolean, so a template whose flag was never set reads as false, unlike
     * NodeTemplate's enable, which is a nullable string.
     */
    private boolean enable;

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
