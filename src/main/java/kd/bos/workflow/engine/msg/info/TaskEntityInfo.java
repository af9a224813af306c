/*
 * Describes a task made outside the engine as a mutable bean. Multilingual texts (name, subject,
 * description, source name) are ILocaleString, and bill-related keys (bill number, business key,
 * entity number) are plain strings. PC and mobile form keys, pages and URLs are kept side by side.
 * Participants are a list of ParticipantInfo and further settings a free-form params map, and both
 * start empty. The nested BizType pairs a number with a multilingual name. Every getter returns
 * exactly what its setter stored, with no checks or derived values.
 */
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * What a task created from outside the engine (a custom task) is made of: names, bill, pages, participants.
 */
public class TaskEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private ILocaleString name;
    private ILocaleString subject;
    private ILocaleString description;
    /**
     * Stored as the given Date object, so changing that object in place afterwards also changes
     * the due date seen here.
     */
    private Date dueDate;
    private String formKey;
    private String mobileFormKey;
    private String billNo;
    private String businessKey;
    private String entityNumber;
    private String source;
    private ILocaleString sourceName;
    private BizType bizType;
    private String processingPage;
    private String processingMobilePage;
    private String handleState;
    private Long starterId;
    /**
     * Starts true, so isDisplay() returns true unless setDisplay(false) is called.
     */
    private boolean display = true;
    private String endType;
    private String category;
    private String validateOperation;
    private String resourceId;
    private String url;
    private String mobileUrl;
    /**
     * Also starts true. Both boolean fields of this class default to true rather than Java's
     * false.
     */
    private boolean allowSendTodo = true;
    /**
     * Starts empty. setParams keeps the caller's map itself and may set it to null.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * Starts empty, and getParticipantInfos() returns this stored list rather than a copy, so
     * participants can be added through it directly.
     */
    private List<ParticipantInfo> participantInfos = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public ILocaleString getSubject() {
        return subject;
    }

    public void setSubject(ILocaleString subject) {
        this.subject = subject;
    }

    public ILocaleString getDescription() {
        return description;
    }

    public void setDescription(ILocaleString description) {
        this.description = description;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getMobileFormKey() {
        return mobileFormKey;
    }

    public void setMobileFormKey(String mobileFormKey) {
        this.mobileFormKey = mobileFormKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ILocaleString getSourceName() {
        return sourceName;
    }

    public void setSourceName(ILocaleString sourceName) {
        this.sourceName = sourceName;
    }

    public BizType getBizType() {
        return bizType;
    }

    public void setBizType(BizType bizType) {
        this.bizType = bizType;
    }

    public String getProcessingPage() {
        return processingPage;
    }

    public void setProcessingPage(String processingPage) {
        this.processingPage = processingPage;
    }

    public String getProcessingMobilePage() {
        return processingMobilePage;
    }

    public void setProcessingMobilePage(String processingMobilePage) {
        this.processingMobilePage = processingMobilePage;
    }

    public String getHandleState() {
        return handleState;
    }

    public void setHandleState(String handleState) {
        this.handleState = handleState;
    }

    public Long getStarterId() {
        return starterId;
    }

    public void setStarterId(Long starterId) {
        this.starterId = starterId;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public String getEndType() {
        return endType;
    }

    public void setEndType(String endType) {
        this.endType = endType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getValidateOperation() {
        return validateOperation;
    }

    public void setValidateOperation(String validateOperation) {
        this.validateOperation = validateOperation;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMobileUrl() {
        return mobileUrl;
    }

    public void setMobileUrl(String mobileUrl) {
        this.mobileUrl = mobileUrl;
    }

    public boolean isAllowSendTodo() {
        return allowSendTodo;
    }

    public void setAllowSendTodo(boolean allowSendTodo) {
        this.allowSendTodo = allowSendTodo;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<ParticipantInfo> getParticipantInfos() {
        return participantInfos;
    }

    /**
     * Replaces the whole list with the caller's own. Passing null makes getParticipantInfos()
     * return null.
     */
    public void setParticipantInfos(List<ParticipantInfo> participantInfos) {
        this.participantInfos = participantInfos;
    }

    /** The business type of the task: its number and name. */
    public static class BizType implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Both fields stay null until set. As a static nested class, BizType is created and
         * serialized without any TaskEntityInfo instance.
         */
        private String number;
        private ILocaleString name;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public ILocaleString getName() {
            return name;
        }

        public void setName(ILocaleString name) {
            this.name = name;
        }
    }
}
