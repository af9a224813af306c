package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;

/**
 * A participant of a task created from outside the engine.
 */
public class ParticipantInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
