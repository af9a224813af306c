/*
 * Groups what a process start needs: the business key, scheme id, process definition id and an
 * AddressVariables object, each set through chained setters. The top-level ids and the ones inside
 * variables are separate fields, and this class never keeps them in step.
 */
package kd.bos.workflow.engine.pojo;

public class ProcessStartParam {
    private String businessKey;
    private  Long schemeId;
    private Long processDefinitionId;
    private AddressVariables variables;

    public String getBusinessKey() {
        return businessKey;
    }

    public ProcessStartParam setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        return this;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public ProcessStartParam setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
        return this;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public ProcessStartParam setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
        return this;
    }

    public AddressVariables getVariables() {
        return variables;
    }

    public ProcessStartParam setVariables(AddressVariables variables) {
        this.variables = variables;
        return this;
    }
}
