package kd.bos.bec.engine.pojo;

import java.io.Serializable;

/**
 * The outcome of raising an event: "success" or "fail", a description and the error of a failure.
 */
public class TriggerEventResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * EvtService sets "success" or "fail" and fills desc and throwable only for "fail", so both
     * stay null after a success.
     */
    private String type;
    private String desc;
    private Throwable throwable;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
