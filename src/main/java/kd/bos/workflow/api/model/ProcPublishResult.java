package kd.bos.workflow.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of publishing a process: whether it succeeded, the new definition id, or the validation findings that stopped it.
 */
public class ProcPublishResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until setSuccess(true) is called.
     */
    private boolean success;
    private Long procDefId;
    /**
     * Starts empty, so a successful result carries an empty list rather than null. The getter
     * returns this same list, so findings can be added to it directly.
     */
    private List<ValidateResultItem> validateResult = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getProcDefId() {
        return procDefId;
    }

    public void setProcDefId(Long procDefId) {
        this.procDefId = procDefId;
    }

    public List<ValidateResultItem> getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(List<ValidateResultItem> validateResult) {
        this.validateResult = validateResult;
    }
}
