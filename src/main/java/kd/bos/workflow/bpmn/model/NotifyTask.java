/*
 * A task that carries a list of message models plus the id, name and number of an entity. clone
 * goes through setValues, which deep-copies the messages, and copy rewrites every message for a
 * new model key before the task's own copy runs.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class NotifyTask extends Task implements IEntitySupport {
    private static final long serialVersionUID = -3412549907545464958L;

    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    private List<MessageSendModel> inMsg;

    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public NotifyTask clone() {
        NotifyTask clone = new NotifyTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(NotifyTask otherElement) {
        super.setValues(otherElement);

        // The list is replaced with a fresh one even when the source has none, so a cloned task
        // always has a non-null, possibly empty, message list.
        inMsg = new ArrayList<>(3);
        if (null != otherElement.getInMsg() && !otherElement.getInMsg().isEmpty()) {
            for (MessageSendModel sendModel : otherElement.getInMsg()) {
                inMsg.add(sendModel.clone());
            }
        }

        this.setEntityId(otherElement.getEntityId());
        this.setEntityName(otherElement.getEntityName());
        this.setEntityNumber(otherElement.getEntityNumber());
    }

    protected String entityId;
    protected String entityName;
    protected String entityNumber;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public String getEntityNumber() {
        return this.entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * The messages of this task are rewritten in place first; then super.copy(model) supplies the
     * result.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        copyInMsgs(model);
        return super.copy(model);
    }

    private void copyInMsgs(DuplicateModel model) {
        List<MessageSendModel> inMsgs = getInMsg();
        // Nothing to rewrite when there are no messages.
        if (inMsgs == null || inMsgs.isEmpty()) {
            return;
        }
        for (MessageSendModel msg : inMsgs) {
            msg.copy(model);
        }
    }
}
