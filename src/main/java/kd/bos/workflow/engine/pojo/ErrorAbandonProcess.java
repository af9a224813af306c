/*
 * Holds an error record for a process instance: its instance id, business key, bill number, two
 * localized names and the error message. The class is Serializable, and its two ILocaleString
 * fields are read from JSON through LocalStringDeserializer. Equality, hashing and toString cover
 * all six fields.
 */
package kd.bos.workflow.engine.pojo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.Objects;

import java.io.Serializable;

import kd.bos.dataentity.entity.ILocaleString;

public class ErrorAbandonProcess implements Serializable {
    private Long processInstanceId;

    private String businessKey;

    private String billNo;

    /**
     * Read as a JSON object and turned into a LocaleString by LocalStringDeserializer, since
     * Jackson cannot build the ILocaleString interface on its own.
     */
    @JsonDeserialize(using = LocalStringDeserializer.class)
    private ILocaleString entraBillName;
    @JsonDeserialize(using = LocalStringDeserializer.class)
    private ILocaleString name;
    private String errMsg;
    /**
     * A single shared instance with every field null; a setter called on it changes what every
     * holder of EMPTY sees.
     */
    public   static final ErrorAbandonProcess  EMPTY = new ErrorAbandonProcess();
    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public ILocaleString getEntraBillName() {
        return entraBillName;
    }

    public void setEntraBillName(ILocaleString entraBillName) {
        this.entraBillName = entraBillName;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ErrorAbandonProcess)) return false;
        ErrorAbandonProcess that = (ErrorAbandonProcess) o;
        // Guava Objects.equal treats two nulls as equal, so EMPTY equals any newly constructed
        // instance whose fields are still unset.
        return Objects.equal(getProcessInstanceId(), that.getProcessInstanceId()) && Objects.equal(getBusinessKey(), that.getBusinessKey()) && Objects.equal(getBillNo(), that.getBillNo()) && Objects.equal(getEntraBillName(), that.getEntraBillName()) && Objects.equal(getName(), that.getName()) && Objects.equal(getErrMsg(), that.getErrMsg());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getProcessInstanceId(), getBusinessKey(), getBillNo(), getEntraBillName(), getName(), getErrMsg());
    }

    @Override
    public String toString() {
        return "ErrorAbandonProcess{" +
                "processInstanceId=" + processInstanceId +
                ", businessKey='" + businessKey + '\'' +
                ", billNo='" + billNo + '\'' +
                ", entraBillName=" + entraBillName +
                ", name=" + name +
                ", errMsg='" + errMsg + '\'' +
                '}';
    }
}
