/*
 * Serializable carrier for a timed start that holds the process definition to start and the id of
 * its start activity. AbstractProcessStarter starts nothing when that id is null.
 */
package kd.bos.workflow.engine.timing;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;

public class TimingStartProcessParam implements Serializable {

    private static final long serialVersionUID = -4928039265562930435L;

    private ProcessDefinitionEntity processDefinition;

    /**
     * Must name a flow element in the definition's process, or startProcess fails with a
     * WFEngineException.
     */
    private String startActivityId;

    public ProcessDefinitionEntity getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(ProcessDefinitionEntity processDefinition) {
        this.processDefinition = processDefinition;
    }

    public String getStartActivityId() {
        return startActivityId;
    }

    public void setStartActivityId(String startActivityId) {
        this.startActivityId = startActivityId;
    }

}
