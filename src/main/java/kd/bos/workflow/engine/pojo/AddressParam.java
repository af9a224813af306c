/*
 * Carries the data for locating a workflow: business key, bill number, entity number, operation
 * and a variables map, filled by chained setters or by the static from method. The from method
 * copies fields from a ProcessNotExistPoJo and parses its JSON variables string into the map. It
 * then adds the bill number to that map under the _billno_ key. Equality and hashing use business
 * key, entity number, operation and variables, but not billno.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.devopos.ProcessNotExistPoJo;

public class AddressParam {

    public static final Log log = LogFactory.getLog(AddressParam.class);
    private String businessKey;

    private String billno;

    private String entityNumber;

    private String operate;

    /**
     * Starts as an empty map, so getVariables returns a usable map until setVariables or a
     * successful parse replaces it.
     */
    private Map<String, Object> variables = new HashMap<>(0);

    public String getBusinessKey() {
        return businessKey;
    }

    public AddressParam setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
        return this;
    }

    public String getBillno() {
        return billno;
    }

    public AddressParam setBillno(String billno) {
        this.billno = billno;
        return this;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public AddressParam setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        return this;
    }

    public String getOperate() {
        return operate;
    }

    public AddressParam setOperate(String operate) {
        this.operate = operate;
        return this;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    /**
     * Stores the given map itself, so later changes the caller makes to it show here; null is
     * accepted.
     */
    public AddressParam setVariables(Map<String, Object> variables) {
        this.variables = variables;
        return this;
    }

    /**
     * Parses a JSON object into a new HashMap. If parsing throws an Exception, a warning is logged
     * and the previous map stays in place, so parse errors do not reach the caller.
     */
    public AddressParam parseAndSetVariables(String variables) {
        try {
            this.variables = new ObjectMapper().readValue(variables, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception e) {
            log.warn("AddressParam解析失败", e);
        }
        return this;
    }

    @Override
    public String toString() {
        return "AddressParam{" +
                "businessKey='" + businessKey + '\'' +
                ", billno='" + billno + '\'' +
                ", entityNumber='" + entityNumber + '\'' +
                ", operate='" + operate + '\'' +
                ", variables=" + variables +
                '}';
    }

    /**
     * billno is left out of the comparison, so two params that differ only in bill number are
     * equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AddressParam)) return false;
        AddressParam that = (AddressParam) o;
        return Objects.equals(getBusinessKey(), that.getBusinessKey()) &&
                Objects.equals(getEntityNumber(), that.getEntityNumber()) &&
                Objects.equals(getOperate(), that.getOperate()) &&
                Objects.equals(getVariables(), that.getVariables());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getBusinessKey(), getEntityNumber(), getOperate(), getVariables());
    }

    public static AddressParam from(ProcessNotExistPoJo poJo) {
        AddressParam param = new AddressParam();
        param.setBusinessKey(poJo.getBusinessKey());
        param.setEntityNumber(poJo.getEntityNumber());
        param.setOperate(poJo.getOperate());
        param.parseAndSetVariables(poJo.getVariables());
        param.setBillno(poJo.getBillno());
        // If variables parsed to null (JSON "null"), an empty map is used before the put.
        if (param.getVariables() == null) {
            param.setVariables(new HashMap<>(0));
        }
        // Runs after parsing, so the record's bill number replaces any _billno_ entry that came
        // from the JSON; a null bill number is stored as a null value.
        param.getVariables().put("_billno_", poJo.getBillno());
        return param;
    }
}
