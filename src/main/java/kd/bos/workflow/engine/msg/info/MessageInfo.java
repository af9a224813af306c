/*
 * Carries one message to the message channels as a mutable bean. Plain title and content strings
 * sit beside their multilingual forms, receivers are a list of user ids, and extra channel
 * settings go into a free-form params map. The ITaskMsg methods read and write the to-do title and
 * content on messageTitle and messageContent and take the link from contentUrl, so code handling
 * both messages and to-dos sees one set of accessors. copy() returns an instance whose receiver
 * list and params can be changed without touching the original.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.WfMultiLangUtils;

/**
 * A message sent through the message channels: receivers, multilingual title and content, links and channel parameters.
 */
public class MessageInfo implements Serializable, ITaskMsg {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long taskId;
    private String type;
    private String messageType;
    private String bizType;
    private String title;
    private String content;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private ILocaleString messageSenderName;
    private Long senderId;
    private String senderName;
    private Date sendTime;
    /**
     * Starts as an empty list, so receivers can be added through getUserIds() without a null
     * check. setUserIds(null) can still put null here, and copy() then keeps null.
     */
    private List<Long> userIds = new ArrayList<>();
    private boolean toAll;
    private String notifyType;
    /**
     * Starts true, unlike the other boolean fields, so isNotify() returns true unless
     * setNotify(false) is called.
     */
    private boolean notify = true;
    private String entityNumber;
    private Long bizDataId;
    private String contentUrl;
    private String mobContentUrl;
    private String tag;
    private String source;
    private String tplScene;
    private String templateNumber;
    private String pubaccNumber;
    private String nestAppid;
    private Long nestBillId;
    private String nestEntityNumber;
    private String sendEvt;
    private String operation;
    private boolean signleEmail;
    private MessageAttachment attachment;
    /**
     * Starts empty. putParam and addParam write into whatever map is current, so after
     * setParams(null) both throw NullPointerException.
     */
    private Map<String, Object> params = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list show up
     * through getUserIds().
     */
    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSendEvt() {
        return sendEvt;
    }

    public void setSendEvt(String sendEvt) {
        this.sendEvt = sendEvt;
    }

    public boolean isSignleEmail() {
        return signleEmail;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replaces the whole map with the caller's own. Entries put earlier through putParam or
     * addParam stay in the old map and are no longer seen here.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Same effect as addParam, but accepts String values only. A second call with the same key
     * overwrites the earlier value.
     */
    public void putParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Writes to the same map as putParam, so both share one key space and the last write for a key
     * wins.
     */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /** The link of the message. */
    @Override
    public String getUrl() {
        // Only contentUrl is returned, not mobContentUrl.
        return contentUrl;
    }

    @Override
    public LocaleString getToDoContent() {
        // Converts the stored ILocaleString into a LocaleString through WfMultiLangUtils, so the
        // ITaskMsg view gets the concrete type even though the field is declared as the interface.
        return WfMultiLangUtils.changeILocaleStringToLocaleString(messageContent);
    }

    @Override
    public void setToDoContent(LocaleString content) {
        // Writes the same field that getMessageContent() reads, so a to-do content set here
        // replaces the message's multilingual content. The plain content string is left unchanged.
        this.messageContent = content;
    }

    @Override
    public void setToDoTitle(LocaleString title) {
        // Replaces messageTitle but leaves the plain title string as it is, so title and
        // messageTitle can differ afterwards.
        this.messageTitle = title;
    }

    /** A copy with its own receiver list and parameters (texts are shared). */
    public MessageInfo copy() {
        // Starts from a new instance, whose defaults (empty list and map, notify true) are then
        // overwritten field by field. A field that is not listed below keeps its default in the
        // copy instead of the original's value.
        MessageInfo copy = new MessageInfo();
        copy.id = id;
        copy.taskId = taskId;
        copy.type = type;
        copy.messageType = messageType;
        copy.bizType = bizType;
        copy.title = title;
        copy.content = content;
        copy.messageTitle = messageTitle;
        copy.messageContent = messageContent;
        copy.messageTag = messageTag;
        copy.messageSenderName = messageSenderName;
        copy.senderId = senderId;
        copy.senderName = senderName;
        // The Date object is shared with the original, so changing it in place through either
        // object changes both.
        copy.sendTime = sendTime;
        // Builds a new list with the same ids. For example, original [1, 2] gives a copy of [1,
        // 2], and adding 3 to the copy leaves the original at [1, 2]. A null list stays null.
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        copy.toAll = toAll;
        copy.notifyType = notifyType;
        copy.notify = notify;
        copy.entityNumber = entityNumber;
        copy.bizDataId = bizDataId;
        copy.contentUrl = contentUrl;
        copy.mobContentUrl = mobContentUrl;
        copy.tag = tag;
        copy.source = source;
        copy.tplScene = tplScene;
        copy.templateNumber = templateNumber;
        copy.pubaccNumber = pubaccNumber;
        copy.nestAppid = nestAppid;
        copy.nestBillId = nestBillId;
        copy.nestEntityNumber = nestEntityNumber;
        copy.sendEvt = sendEvt;
        copy.operation = operation;
        copy.signleEmail = signleEmail;
        // The attachment object is shared, so changing its name or content lists through the copy
        // also changes them for the original.
        copy.attachment = attachment;
        // Only the map is new. Its values are the same objects, so a mutable value such as a list
        // is still shared between original and copy.
        copy.params = params == null ? null : new HashMap<>(params);
        return copy;
    }
}
