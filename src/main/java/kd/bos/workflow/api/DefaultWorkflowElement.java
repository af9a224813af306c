/*
 * Plain serializable node description that implements WorkflowElement<Object>, so it can serve as
 * AgentExecution.getCurrentFlowElement and travel to a task page: ids, type, desktop and mobile
 * form keys, and a finished flag. Every field starts null and finished starts false.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A node of a process as handed to a task page: identity, type, its forms and whether it is done.
 */
public class DefaultWorkflowElement implements Serializable, WorkflowElement<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Both id and number are kept as strings; nothing here ties one to the other.
     */
    private String id;
    private String number;
    private String name;
    private String type;
    private String bizIdentifyKey;
    /**
     * Form for the desktop client; the mobile one is kept apart in mobileFormKey so each client
     * can open its own.
     */
    private String formKey;
    private String mobileFormKey;
    /**
     * False until set, so a freshly built element reads as not done.
     */
    private boolean finished;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
