/*
 * Describes a task that carries a list of extension interface names, an entity id and name, a
 * service executor name, and inbound and outbound message lists exposed through IMessageSupport.
 * clone creates an empty AutoTask and fills it through setValues. That copy clones each message
 * model but shares the extension list and the strings with the source.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

public class AutoTask extends Task implements IMessageSupport {

    private static final long serialVersionUID = -1086927108807606218L;
    protected List<String> extItf;

    protected String entityId;

    protected String entityName;

    private List<MessageSendModel> outMsg;

    private List<MessageSendModel> inMsg;

    private String serviceExecutor;

    @Override
    public FlowElement clone() {
        AutoTask clone = new AutoTask();
        clone.setValues(this);
        return clone;
    }

    public void setValues(AutoTask otherTask) {
        super.setValues(otherTask);
        // The extension list is assigned by reference, so adding or removing entries through
        // either task changes both.
        setExtItf(otherTask.getExtItf());
        setEntityId(otherTask.getEntityId());
        setEntityName(otherTask.getEntityName());

        setServiceExecutor(otherTask.getServiceExecutor());

        // s is reused for the inbound list and then the outbound list. A null or empty source list
        // leaves the target's list untouched. Because the fields have no initializer, a fresh
        // clone's list stays null in that case rather than becoming empty.
        List<MessageSendModel> s = otherTask.getInMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setInMsg(t);
        }

        s = otherTask.getOutMsg();
        if (s != null && !s.isEmpty()) {
            List<MessageSendModel> t = new ArrayList<MessageSendModel>(s.size());
            for (MessageSendModel tmp : s) {
                t.add(tmp.clone());
            }
            setOutMsg(t);
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<String> getExtItf() {
        return extItf;
    }

    public void setExtItf(List<String> extItf) {
        this.extItf = extItf;
    }

    @Override
    public List<MessageSendModel> getOutMsg() {
        return outMsg;
    }

    @Override
    public void setOutMsg(List<MessageSendModel> outMsg) {
        this.outMsg = outMsg;
    }

    @Override
    public List<MessageSendModel> getInMsg() {
        return inMsg;
    }

    @Override
    public void setInMsg(List<MessageSendModel> inMsg) {
        this.inMsg = inMsg;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getServiceExecutor() {
        return serviceExecutor;
    }

    public void setServiceExecutor(String serviceExecutor) {
        this.serviceExecutor = serviceExecutor;
    }

}
