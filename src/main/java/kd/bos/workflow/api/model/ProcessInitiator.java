/*
 * Records who started a process instance as a serializable bean of three fields with plain getters
 * and setters; all stay null until set.
 */
package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Who started a process instance and when.
 */
public class ProcessInitiator implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private ILocaleString name;
    /**
     * Stored as the same mutable Date object the setter receives.
     */
    private Date startTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
}
