/*
 * Describes one process definition that can start for a bill operation, built with all five values
 * at once; IWorkflowService.getEnabledProcesses returns a list of these. Setters let a caller
 * change any field afterwards.
 */
package kd.bos.workflow.api;

import java.io.Serializable;

/**
 * A process that can start for a bill operation: its definition id, number, name, type and organisation.
 */
public class EnabledProcessInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Arguments go into the fields in order; the boxed ids may be null, as nothing checks them.
     */
    public EnabledProcessInfo(Long id, String number, String name, String processType, Long orgId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.processType = processType;
        this.orgId = orgId;
    }

    /**
     * The process definition id, not a process instance id.
     */
    private Long id;
    private String number;
    private String name;
    private String processType;
    /**
     * Organisation the process belongs to; boxed, so it may be null.
     */
    private Long orgId;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcessType() {
        return processType;
    }

    public void setProcessType(String processType) {
        this.processType = processType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
