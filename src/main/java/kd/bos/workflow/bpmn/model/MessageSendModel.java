/*
 * Describes one configured message: when it is sent, its type, subject, content, template,
 * receivers and an optional conditional rule. clone builds an independent copy, cloning the rule
 * and each receiver rather than sharing them. copy instead rewrites the rule, subject and content
 * of this same object from the old model key to the new one, then hands off to the base class.
 * getPartialType and getBaseDataType return fixed tags for the two interfaces it implements.
 */
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bpmn.model.basedata.IBaseData;
import kd.bos.workflow.bpmn.model.dynamicpartial.IDynamicPartial;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.management.BaseConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.ParticipantModelEntityImpl;

public class MessageSendModel extends BaseElement implements IDynamicPartial, IBaseData {
    private static final long serialVersionUID = -3136641070719210520L;
    public static final String SENTEVT_OUT = "end";
    public static final String MESSAGETYPE_TODO = "todo";
    public static final String MESSAGETYPE_NOTIFY = "notify";
    public static final String SENTEVT_IN = "start";
    public static final String SENTEVT_INREJECT = "reject";
    public static final String SENTEVT_INTASKRECEIVED = "taskReceived";

    private String sendevt;// 消息触发动作
    private String messagetype; // 消息类型

    private String notifytype;

    private boolean notify = false;

    private ConditionalRuleEntity rule;

    private String content;

    private String notifysubject;

    /**
     * Participants who receive the message; null until set, and left null by clone when the source
     * list is empty.
     */
    private List<ParticipantModelEntityImpl> receiver;

    private String templateid;

    private boolean msgurl = false;

    /**
     * Copies the fields declared in this class into a new instance. Strings and booleans are
     * shared as they are, while the rule and the receivers are cloned, so edits to the clone do
     * not reach this model.
     */
    public MessageSendModel clone() {

        MessageSendModel clone = new MessageSendModel();
        clone.setSendevt(getSendevt());
        clone.setMessagetype(getMessagetype());
        clone.setNotifytype(getNotifytype());
        clone.setNotify(isNotify());
        if (getRule() != null) {
            // The rule is cloned through BaseConditionalRuleEntity, so a rule that is not one
            // throws ClassCastException here.
            clone.setRule((ConditionalRuleEntity)((BaseConditionalRuleEntity) getRule()).clone());
        }

        clone.setContent(getContent());
        clone.setNotifysubject(getNotifysubject());
        // A null list and an empty list are both left uncopied, so in either case the clone's
        // receiver stays null.
        if (null != receiver && !receiver.isEmpty()) {
            List<ParticipantModelEntityImpl> target = new ArrayList<>(receiver.size());
            for (ParticipantModelEntityImpl impl : receiver) {
                target.add(impl.clone());
            }
            clone.setReceiver(target);
        }
        clone.setTemplateid(getTemplateid());
        clone.setMsgurl(isMsgurl());
        return clone;
    }

    public boolean isMsgurl() {
        return msgurl;
    }

    public void setMsgurl(boolean msgurl) {
        this.msgurl = msgurl;
    }

    public String getTemplateid() {
        return templateid;
    }

    public void setTemplateid(String templateid) {
        this.templateid = templateid;
    }

    public String getSendevt() {
        return sendevt;
    }

    public void setSendevt(String sendEvt) {
        this.sendevt = sendEvt;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public void setMessagetype(String messageType) {
        this.messagetype = messageType;
    }

    public String getNotifytype() {
        return notifytype;
    }

    public void setNotifytype(String notifyType) {
        this.notifytype = notifyType;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public ConditionalRuleEntity getRule() {
        return rule;
    }

    public void setRule(ConditionalRuleEntity rule) {
        this.rule = rule;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotifysubject() {
        return notifysubject;
    }

    public void setNotifysubject(String notifySubject) {
        this.notifysubject = notifySubject;
    }

    public List<ParticipantModelEntityImpl> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<ParticipantModelEntityImpl> receiver) {
        this.receiver = receiver;
    }

    @Override
    public String getPartialType() {
        return "receiver";
    }

    @Override
    public String getBaseDataType() {
        return "messageSend";
    }

    /**
     * Rewrites this model itself, not a copy: the rule, subject and content each go through the
     * base class's key replacement from getModelKeyOld to getModelKey, and then super.copy(model)
     * supplies the result.
     */
    @Override
    public BaseElement copy(DuplicateModel model) {
        String oldKey = model.getModelKeyOld();
        String newKey = model.getModelKey();
        super.copyForConditionalRuleEntity(getRule(), oldKey, newKey);
        String subject = super.getCopyValueForReplace(getNotifysubject(), oldKey, newKey);
        // An empty replacement result leaves the existing subject untouched rather than blanking
        // it; the content below follows the same rule.
        if (WfUtils.isNotEmpty(subject)) {
            setNotifysubject(subject);
        }
        String result = super.getCopyValueForReplace(getContent(), oldKey, newKey);
        if (WfUtils.isNotEmpty(result)) {
            setContent(result);
        }
        return super.copy(model);
    }
}
