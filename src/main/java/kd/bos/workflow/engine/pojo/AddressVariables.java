/*
 * Holds the start variables for an addressed workflow and turns them into a map keyed by the
 * Jackson property names, such as _businessKey_, _operation_, procdefid and wfSchemeId. Setters
 * return this for chaining. toMap runs the object through a fresh ObjectMapper, so the annotations
 * decide both the key names and the form of each value.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.Map;
import java.util.Objects;

import kd.bos.workflow.devopos.ProcessNotExistReasonEnum;

public class AddressVariables {
    @JsonProperty("_businessKey_")
    private String businessKey;
    @JsonProperty("_entityNumber_")
    private String entityNumber;
    @JsonProperty("_initiator_")
    private String initiator;
    @JsonProperty("_operation_")
    private String op;
    /**
     * ToStringSerializer writes the id as text, so in the map from toMap the procdefid value is a
     * String while wfSchemeId stays a number.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    @JsonProperty("procdefid")
    private Long processDefinitionId;
    @JsonProperty("wfSchemeId")
    private Long schemeId;
    /**
     * No name is given, so the key is the field name, reason.
     */
    @JsonProperty
    private ProcessNotExistReasonEnum reason;
    @JsonProperty("calledWay")
    private String calledWay;

    public ProcessNotExistReasonEnum getReason() {
        return reason;
    }

    public AddressVariables setReason(ProcessNotExistReasonEnum reason) {
        this.reason = reason;
        return this;
    }

    public String getCalledWay() {
        return calledWay;
    }

    public AddressVariables setCalledWay(String calledWay) {
        this.calledWay = calledWay;
        return this;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public AddressVariables setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public AddressVariables setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getInitiator() {
        return initiator;
    }

    public AddressVariables setInitiator(String initiator) {
        this.initiator = initiator;
        return this;
    }

    /**
     * Stores the id as text through string concatenation; a null Long becomes the text null.
     */
    public AddressVariables setInitiator(Long initiator) {
        this.initiator = initiator + "";
        return this;
    }

    public String getOp() {
        return op;
    }

    public AddressVariables setOp(String op) {
        this.op = op;
        return this;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public AddressVariables setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
        return this;
    }

    public Long getProcessDefinitionId() {
        return processDefinitionId;
    }

    public AddressVariables setProcessDefinitionId(Long processDefinitionId) {
        this.processDefinitionId = processDefinitionId;
        return this;
    }

    /**
     * Builds a new map on each call. Under the default ObjectMapper settings, unset fields still
     * appear with null values. For example, with only businessKey set to "42", _businessKey_ maps
     * to "42" and every other key maps to null.
     */
    public Map<String, Object> toMap() {
        return new ObjectMapper().convertValue(this, new TypeReference<Map<String, Object>>() {
        });
    }

    /**
     * Compares all eight fields; reason is compared by identity, which suffices for enum
     * constants.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressVariables)) return false;
        AddressVariables variables = (AddressVariables) o;
        return Objects.equals(getBusinessKey(), variables.getBusinessKey()) &&
                Objects.equals(getEntityNumber(), variables.getEntityNumber()) &&
                Objects.equals(getInitiator(), variables.getInitiator()) &&
                Objects.equals(getOp(), variables.getOp()) &&
                Objects.equals(getProcessDefinitionId(), variables.getProcessDefinitionId()) &&
                Objects.equals(getSchemeId(), variables.getSchemeId()) &&
                getReason() == variables.getReason() &&
                Objects.equals(getCalledWay(), variables.getCalledWay());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getBusinessKey(), getEntityNumber(), getInitiator(), getOp(), getProcessDefinitionId(), getSchemeId(), getReason(), getCalledWay());
    }
}
