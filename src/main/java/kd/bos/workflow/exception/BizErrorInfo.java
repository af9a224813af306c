/*
 * A serializable pair of an error code and an error message, with a bracketed text form for logs
 * and display.
 */
package kd.bos.workflow.exception;

import java.io.Serializable;

/**
 * The error code and message a business operation failed with.
 */
public class BizErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errCode;
    private String errMsg;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    /**
     * Formats the code in brackets followed by the message, e.g. code E01 and message Failed give
     * "[E01]Failed"; an unset field prints as "null".
     */
    @Override
    public String toString() {
        return String.format("[%s]%s", errCode, errMsg);
    }
}
