/*
 * Holds one approval comment record, stored in a DynamicObject of the "wf_hicomment" type; all
 * accessors except the avatar pair and the modify-record methods read or write a property named by
 * one of the string constants. Several setters shorten text through WfUtils before storing it,
 * with limits of 249, 490, 500, 990, 2000 and 2990. setUserId and setType also pass each change to
 * the inherited gatherAttributeModifyRecord, and callers read those records through
 * getAttributesModifyRecords and reset them with clearAttributesModifyRecords. A message can be
 * built from several parts joined by "_|_" and split back into its parts with getMessageParts.
 */
package kd.bos.workflow.engine.impl.persistence.entity.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.AbstractEntity;
import kd.bos.workflow.engine.task.AttributeModifyRecord;

/**
 * 审批意见实例
 *
 */
@KSObject
public class CommentEntityImpl extends AbstractEntity implements CommentEntity, Serializable {

    /**
     * The class is Serializable, and a fixed serialVersionUID keeps the serialized form compatible
     * when the class is recompiled without changes to its fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Property key behind getTerminalWay and setTerminalWay; each constant here is passed as is to
     * dynamicObject as the property name.
     */
    public static final String TERMINALWAY = "terminalway";

    /**
     * 留言类型
     */
    public static final String TYPE_MESSAGE = "message";

    /**
     * 沟通类型
     */
    public static final String TYPE_SUGGESTION = "suggestion";

    /**
     * 加签类型
     */
    public static final String TYPE_COORDINATE = "coordinate";

    /**
     * 转审类型
     */
    public static final String TYPE_CONVERTED = "converted";

    /**
     * 审批类型
     */
    public static final String TYPE_COMMENT = "comment";

    /**
     * 强制审批类型
     */
    public static final String TYPE_FORCECOMMENT = "forceReject";

    /**
     * 事件类型
     */
    public static final String TYPE_EVENT = "event";

    /**
     * 审批环节
     */
    public static final String STEP = "step";
    /**
     * 加签意见
     */
    public static final String COORDINVITEOPINION = "coordinviteopinion";
    /**
     * 用户名称格式
     */
    public static final String USERNAMEFORMATTER = "usernameformatter";
    /**
     * 是否公开
     */
    public static final String ISPUBLIC = "ispublic";

    /**
     * Property keys for the business identify key and the owner id; getOwnerId runs the stored
     * value through normalizeId like the other id getters.
     */
    public static final String BIZIDENTIFYKEY = "bizIdentifyKey";
    public static final String OWNERID = "ownerId";

    /**
     * 业务键
     */
    public static final String BUSINESSKEY = "businessKey";

    /**
     * 单据实体编码
     */
    public static final String ENTITYNUMBER = "entityNumber";

    /**
     * 任务元素名
     */
    public static final String SUBACTIVITYNAME = "subactivityname";

    /**
     * 节点名称
     */
    public static final String ACTIVITYNAME = "activityName";

    /**
     * 驳回当前审批环节
     */
    public static final String BACKTOBACK = "backToBack";
    /**
     * 任务组编号
     */
    public static final String GROUPID = "groupId";
    /**
     * 被分派人
     */
    public static final String ASSIGNEE = "assignee";
    /**
     * 审批结果
     */
    public static final String DECISIONTYPE = "decisionType";

    /**
     * Property key for the result number, stored next to the localized result name under
     * RESULTNAME.
     */
    public static final String RESULTNUMBER = "resultNumber";

    /**
     * 审批结果名称
     */
    public static final String RESULTNAME = "resultName";

    /**
     * One key serves getMessage as a plain string and getCommentMessage as an ILocaleString, and
     * all three setMessage overloads write to it.
     */
    public static final String MESSAGE = "message";

    /**
     * Rich-text form of the comment, kept under its own key apart from MESSAGE and stored without
     * any length limit.
     */
    public static final String RICHTEXTMESSAGE = "richTextMessage";

    /**
     * Property key for the comment time, read by getDate and written as a Date.
     */
    public static final String TIME = "time";

    /**
     * Activity id is stored as a string, while the two instance ids below are longs that pass
     * through normalizeId when read.
     */
    public static final String ACTIVITYID = "activityId";
    public static final String SUBPROCESSINSTANCEID = "subProcessInstanceId";
    public static final String PROCESSINSTANCEID = "processInstanceId";

    /**
     * Task and user ids are read through normalizeId; only the user id setter also gathers a
     * modify record.
     */
    public static final String TASKID = "taskId";
    public static final String USERID = "userId";
    /**
     * 被委派人
     */
    public static final String ASSIGNORNAME = "assignorname";
    /**
     * 标题
     */
    public static final String CURRENTSUBJECT = "currentsubject";
    /**
     * 单据编号
     */
    public static final String BILLNO = "billno";
    /**
     * 实体名称
     */
    public static final String ENTITYNAME = "entityname";
    /**
     * 提交人
     */
    public static final String SENDERNAMEFORMAT = "sendernameformat";
    /**
     * 流程发起人id
     */
    public static final String STARTERID = "starterid";
    /**
     * 当前单据审批人
     */
    public static final String PRESENTASSIGNEE = "presentassignee";
    /**
     * 单据处理页面
     */
    public static final String PROCESSINGPAGE = "processingpage";
    /**
     * 移动端单据处理页面
     */
    public static final String PROCESSINGMOBILEPAGE = "processingmobilepage";
    /**
     * 单据最新状态
     */
    public static final String HANDLESTATE = "handlestate";
    /**
     * 流程类型
     */
    public static final String CATEGORY = "category";
    /**
     * 发送人名
     */
    public static final String SENDERNAME = "sendername";
    /**
     * 耗时
     */
    public static final String DURATIONINMILLIS = "durationinmillis";
    /**
     * 流程开始时间
     */
    public static final String CREATEDATE = "createdate";
    /**
     * 执行类型
     */
    public static final String EXECUTIONTYPE = "executiontype";
    /**
     * 是否显示
     */
    public static final String DISPLAY = "display";
    /**
     * 结束类型
     */
    public static final String ENDTYPE = "endtype";
    /**
     * 流程标识
     */
    public static final String BILLTYPE = "billtype";
    /**
     * 委托人
     */
    public static final String TRUSTNAMEFORMAT = "trustnameformat";
    /**
     * 被委托人id
     */
    public static final String DELEGATEID = "delegateid";
    /**
     * 发起人名称格式
     */
    public static final String STARTNAMEFORMAT = "startnameformat";
    /**
     * 流程发起人
     */
    public static final String STARTNAME = "startname";

    /**
     * Key for the comment type; setType is one of only two setters here that report the change to
     * gatherAttributeModifyRecord.
     */
    public static final String TYPE = "type";
    /**
     * 敏感字段修改
     */
    public static final String SENSITIVEFIELDCHANGE = "sensitivefieldchange";
    /**
     * 日期
     */
    public static final String BUSINESS_DATE = "biz_date";
    /**
     * 数字
     */
    public static final String BUSINESS_NUMBER = "biz_number";
    /**
     * 业务自定义格式
     */
    public static final String BUSINESS_FORMAT = "bizformat";
    /**
     * 业务文本 1-5
     */
    public static final String BUSINESS_STR1 = "biz_str1";
    /**
     * Further generic business string keys; this class has getters and setters only for
     * BUSINESS_STR1 and BUSINESS_STR2.
     */
    public static final String BUSINESS_STR2 = "biz_str2";
    public static final String BUSINESS_STR3 = "biz_str3";
    public static final String BUSINESS_STR4 = "biz_str4";
    public static final String BUSINESS_STR5 = "biz_str5";

    /**
     * 日期
     */
    public static final String BUSINESS_DATE2 = "biz_date2";
    /**
     * 数字
     */
    public static final String BUSINESS_NUMBER2 = "biz_number2";

    /**
     * 业务多语 1-2
     */
    public static final String BUSINESS_MULSTR1 = "biz_strmul1";
    /**
     * Second multi-language business slot, read and written as an ILocaleString like
     * BUSINESS_MULSTR1.
     */
    public static final String BUSINESS_MULSTR2 = "biz_strmul2";


    /**
     * 单据处理方式
     */
    public static final String PROCESSTYPE = "processtype";

    /**
     * Property key for the signature string, stored as given.
     */
    public static final String SIGNATURE = "signature";


    /**
     * Creates the entity without passing a DynamicObject; the accessors below all use the
     * inherited dynamicObject field.
     */
    public CommentEntityImpl() {
    }

    /**
     * Wraps an existing record, so every accessor below reads and writes through the DynamicObject
     * passed to the superclass.
     */
    public CommentEntityImpl(DynamicObject dynamicObject) {
        super(dynamicObject);
    }

    /**
     * Returns the class literal, so the persistent state is the same for every instance whatever
     * its field values are.
     */
    @Override
    public Object getPersistentState() {
        return CommentEntityImpl.class;
    }
    /**
     * Separator placed between message parts by setMessage(String[]) and searched for again by
     * getMessageParts.
     */
    public static final String MESSAGE_PARTS_MARKER = "_|_";

    /**
     * The pipe is escaped because an unescaped "_|_" would be a regex alternation matching a
     * single underscore, which would split the message at every underscore.
     */
    public static final Pattern MESSAGE_PARTS_MARKER_REGEX = Pattern.compile("_\\|_");

    /**
     * Kept only on this Java object; getAvatar and setAvatar never touch dynamicObject.
     */
    public String avatar;

    /**
     * 以分隔符拼接各部分，null 部分记为字符串 "null"
     */
    @Override
    public void setMessage(String[] messageParts) {
        // Each part is followed by the marker. A null part becomes the text "null", and any marker
        // inside a part becomes " | ", so splitting later cannot produce extra parts. For example
        // {"a", "b_|_c", null} builds "a_|_b | c_|_null_|_".
        StringBuilder stringBuilder = new StringBuilder();
        for (String part: messageParts) {
            if(part != null) {
                stringBuilder.append(part.replace(MESSAGE_PARTS_MARKER, " | ")).append(MESSAGE_PARTS_MARKER);
            }else {
                stringBuilder.append("null").append(MESSAGE_PARTS_MARKER);
            }
        }
        // Removes the trailing marker, three characters, leaving "a_|_b | c_|_null" in the
        // example. An empty array leaves the builder empty, so the first deleteCharAt throws
        // StringIndexOutOfBoundsException; callers must pass at least one part.
        for (int i = 0; i < MESSAGE_PARTS_MARKER.length(); i++) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        // The joined text goes through WfUtils.getMultiLangValue, and the result is stored by
        // whichever setMessage overload matches its type.
        setMessage(WfUtils.getMultiLangValue(stringBuilder.toString()));
    }

    /**
     * Reverses setMessage(String[]) by splitting the stored text on the marker regex. When there
     * is no message the list is empty.
     */
    public List<String> getMessageParts() {
        List<String> messageParts = new ArrayList<>();
        if(getMessage() != null) {
            // Pattern.split drops trailing empty strings. Parts {"a", ""} are stored as "a" and
            // split back to just ["a"], so the number of parts can shrink.
            String[] parts = MESSAGE_PARTS_MARKER_REGEX.split(getMessage());
            for(String part : parts) {
                // Every part that equals "null" comes back as null, whether it was a real null or
                // the text "null" when stored.
                if("null".equals(part)){
                    messageParts.add(null);
                } else {
                    messageParts.add(part);
                }
            }
        }
        return messageParts;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = USERID)
    public Long getUserId() {
        // Id getters pass the stored long through the inherited normalizeId before returning it.
        return normalizeId(dynamicObject.getLong(USERID));
    }

    @Override
    public void setUserId(Long userId) {
        // Before writing, this setter passes the new value to the modify-record helper. setTaskId
        // and most other setters skip that step.
        gatherAttributeModifyRecord(USERID, userId);
        dynamicObject.set(USERID, userId);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = TASKID)
    public Long getTaskId() {
        return normalizeId(dynamicObject.getLong(TASKID));
    }

    @Override
    public void setTaskId(Long taskId) {
        dynamicObject.set(TASKID, taskId);
    }

    @Override
    @KSMethod
    public String getMessage() {
        // Returns the message as a plain string, while getCommentMessage returns the same property
        // as an ILocaleString.
        return dynamicObject.getString(MESSAGE);
    }

    @Override
    @SimplePropertyAttribute(name = MESSAGE)
    public ILocaleString getCommentMessage() {
        return dynamicObject.getLocaleString(MESSAGE);
    }

    /**
     * Stores the string as is, with none of the 2000-length shortening that the ILocaleString
     * overload applies.
     */
    @Deprecated
    public void setMessage(String message) {
        dynamicObject.set(MESSAGE, message);
    }

    @Override
    public void setMessage(ILocaleString message) {
        // WfUtils.subILocaleString limits the localized message to 2000 before it is stored.
        dynamicObject.set(MESSAGE, WfUtils.subILocaleString(message, 2000));
    }

    @Override
    public void setCoordInviteOpinion(ILocaleString coordInviteOpinion) {
        dynamicObject.set(COORDINVITEOPINION, coordInviteOpinion);
    }

    @Override
    @SimplePropertyAttribute(name = COORDINVITEOPINION)
    public ILocaleString getCoordInviteOpinion() {
        return dynamicObject.getLocaleString(COORDINVITEOPINION);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = TIME)
    public Date getTime() {
        return dynamicObject.getDate(TIME);
    }

    @Override
    public void setTime(Date time) {
        dynamicObject.set(TIME, time);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = PROCESSINSTANCEID)
    public Long getProcessInstanceId() {
        return normalizeId(dynamicObject.getLong(PROCESSINSTANCEID));
    }

    @Override
    public void setProcessInstanceId(Long processInstanceId) {
        dynamicObject.set(PROCESSINSTANCEID, processInstanceId);
    }

    @Override
    public void setSubProcessInstanceId(Long subProcessInstanceId) {
        dynamicObject.set(SUBPROCESSINSTANCEID, subProcessInstanceId);
    }

    @Override
    @SimplePropertyAttribute(name = SUBPROCESSINSTANCEID)
    public Long getSubProcessInstanceId() {
        return normalizeId(dynamicObject.getLong(SUBPROCESSINSTANCEID));
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = TYPE)
    public String getType() {
        return dynamicObject.getString(TYPE);
    }

    @Override
    public void setType(String type) {
        // Reports the type change to the modify-record helper before storing it, in the same way
        // as setUserId.
        gatherAttributeModifyRecord(TYPE, type);
        dynamicObject.set(TYPE, type);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = ACTIVITYID)
    public String getActivityId() {
        return dynamicObject.getString(ACTIVITYID);
    }

    @Override
    public void setActivityId(String activityId) {
        dynamicObject.set(ACTIVITYID, activityId);
    }

    @Override
    @KSMethod
    public String getResultName() {
        return dynamicObject.getString(RESULTNAME);
    }

    @Override
    @SimplePropertyAttribute(name = RESULTNAME)
    public ILocaleString getCommentResult() {
        return dynamicObject.getLocaleString(RESULTNAME);
    }

    @Override
    public void setResultName(ILocaleString resultName) {
        dynamicObject.set(RESULTNAME, resultName);
    }

    /**
     * Stores a plain string into the localized result name property; the ILocaleString overload is
     * the non-deprecated path.
     */
    @Deprecated
    public void setResultName(String resultName) {
        dynamicObject.set(RESULTNAME, resultName);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = RESULTNUMBER)
    public String getResultNumber() {
        return dynamicObject.getString(RESULTNUMBER);
    }

    @Override
    public void setResultNumber(String resultNumber) {
        dynamicObject.set(RESULTNUMBER, resultNumber);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = DECISIONTYPE)
    public String getDecisionType() {
        return dynamicObject.getString(DECISIONTYPE);
    }

    @Override
    public void setDecisionType(String decisionType) {
        dynamicObject.set(DECISIONTYPE, decisionType);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = ASSIGNEE)
    public ILocaleString getTaskAssignee() {
        // Reads the assignee as an ILocaleString; getUserNameFormatter falls back to this value.
        return dynamicObject.getLocaleString(ASSIGNEE);
    }

    @Override
    public String getAssignee() {
        return dynamicObject.getString(ASSIGNEE);
    }

    @Override
    public void setAssignee(ILocaleString assignee) {
        // Both setAssignee overloads limit the value to 490 through WfUtils, passing "" as the
        // third argument, before storing it.
        assignee = WfUtils.substringLocaleStr(assignee, 490, "");
        dynamicObject.set(ASSIGNEE, assignee);
    }

    public void setAssignee(String assignee) {
        assignee = WfUtils.substring(assignee, 490, "");
        dynamicObject.set(ASSIGNEE, assignee);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = GROUPID)
    public String getGroupId() {
        return dynamicObject.getString(GROUPID);
    }

    @Override
    public void setGroupId(String groupId) {
        dynamicObject.set(GROUPID, groupId);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = BACKTOBACK)
    public Boolean getBackToBack() {
        // The Boolean getters return the DynamicObject's getBoolean result for the key.
        return dynamicObject.getBoolean(BACKTOBACK);
    }

    @Override
    public void setBackToBack(Boolean backToBack) {
        dynamicObject.set(BACKTOBACK, backToBack);
    }

    @Override
    public void setActivityName(String activityName) {
        dynamicObject.set(ACTIVITYNAME, activityName);
    }

    @Override
    public void setActivityName(ILocaleString activityName) {
        dynamicObject.set(ACTIVITYNAME, activityName);
    }

    @Override
    @KSMethod
    public String getActivityName() {
        // Plain-string view of the activity name; getNodeName returns the same property as an
        // ILocaleString.
        return dynamicObject.getString(ACTIVITYNAME);
    }

    @Override
    @SimplePropertyAttribute(name = ACTIVITYNAME)
    public ILocaleString getNodeName() {
        return dynamicObject.getLocaleString(ACTIVITYNAME);
    }

    @Override
    public void setSubactivityname(String subactivityname) {
        dynamicObject.set(SUBACTIVITYNAME, subactivityname);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = SUBACTIVITYNAME)
    public String getSubactivityname() {
        return dynamicObject.getString(SUBACTIVITYNAME);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = ENTITYNUMBER)
    public String getEntityNumber() {
        return dynamicObject.getString(ENTITYNUMBER);
    }

    @Override
    public void setEntityNumber(String entityNumber) {
        dynamicObject.set(ENTITYNUMBER, entityNumber);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = BUSINESSKEY)
    public String getBusinessKey() {
        return dynamicObject.getString(BUSINESSKEY);
    }

    @Override
    public void setBusinessKey(String businessKey) {
        dynamicObject.set(BUSINESSKEY, businessKey);
    }

    /**
     * Names the dynamic entity type this record is stored as.
     */
    @Override
    public String getDynObjTypeName() {
        return "wf_hicomment";
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = OWNERID)
    public Long getOwnerId() {
        return normalizeId(dynamicObject.getLong(OWNERID));
    }

    @Override
    public void setOwnerId(Long ownerId) {
        dynamicObject.set(OWNERID, ownerId);
    }

    @Override
    @SimplePropertyAttribute(name = BIZIDENTIFYKEY)
    public String getBizIdentifyKey() {
        return dynamicObject.getString(BIZIDENTIFYKEY);
    }

    @Override
    public void setBizIdentifyKey(String bizIdentifyKey) {
        dynamicObject.set(BIZIDENTIFYKEY, bizIdentifyKey);
    }

    @Override
    @SimplePropertyAttribute(name = ISPUBLIC)
    @KSMethod
    public Boolean getIsPublic() {
        return dynamicObject.getBoolean(ISPUBLIC);
    }

    @Override
    public void setIsPublic(Boolean ispublic) {
        dynamicObject.set(ISPUBLIC, ispublic);
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = STEP)
    public int getStep() {
        // The step is held as an int, read with getInt and written as given.
        return dynamicObject.getInt(STEP);
    }

    @Override
    public void setStep(int step) {
        dynamicObject.set(STEP, step);
    }

    @Override
    public void setUserNameFormatter(ILocaleString userNameFormatter) {
        // The user name format is limited to 500 through WfUtils.subILocaleString before it is
        // stored.
        dynamicObject.set(USERNAMEFORMATTER, WfUtils.subILocaleString(userNameFormatter, 500));
    }

    @Override
    public ILocaleString getUserNameFormatter() {
        // When the stored format is empty by WfUtils.isEmpty, the localized assignee is returned
        // in its place, so callers get a display name whenever an assignee is set.
        ILocaleString userNameFormat = dynamicObject.getLocaleString(USERNAMEFORMATTER);
        if (WfUtils.isEmpty(userNameFormat)) {
            userNameFormat = getTaskAssignee();
        }
        return userNameFormat;
    }

    @Override
    @KSMethod
    @SimplePropertyAttribute(name = TERMINALWAY)
    public String getTerminalWay() {
        return dynamicObject.getString(TERMINALWAY);
    }

    @Override
    public void setTerminalWay(String terminalWay) {
        dynamicObject.set(TERMINALWAY, terminalWay);
    }
    @Override
    @SimplePropertyAttribute(name = ASSIGNORNAME)
    public ILocaleString getAssignorName() {
        return dynamicObject.getLocaleString(ASSIGNORNAME);
    }

    @Override
    public void setAssignorName(ILocaleString assignorName) {
        dynamicObject.set(ASSIGNORNAME,assignorName);
    }

    @Override
    public void setRichTextMessage(String richTextMessage) {
        dynamicObject.set(RICHTEXTMESSAGE, richTextMessage);
    }

    @Override
    public String getRichTextMessage() {
        return dynamicObject.getString(RICHTEXTMESSAGE);
    }
    @Override
    @SimplePropertyAttribute(name = CURRENTSUBJECT)
    public ILocaleString getCurrentSubject(){
        return dynamicObject.getLocaleString(CURRENTSUBJECT);
    }
    @Override
    public void setCurrentSubject(ILocaleString currentsubject){
        // The current subject is limited to 2990 before it is stored.
        dynamicObject.set(CURRENTSUBJECT,WfUtils.subILocaleString(currentsubject, 2990));
    }
    @Override
    public void setSensitivefieldchange(ILocaleString assignorName){
        dynamicObject.set(SENSITIVEFIELDCHANGE,assignorName);
    }
    @Override
    @KSMethod
    @SimplePropertyAttribute(name = SENSITIVEFIELDCHANGE)
    public ILocaleString getSensitivefieldchange(){
        return dynamicObject.getLocaleString(SENSITIVEFIELDCHANGE);
    }
    @Override
    public ILocaleString getPresentAssignee() {
        return dynamicObject.getLocaleString(PRESENTASSIGNEE);
    }

    @Override
    public void setPresentAssignee(ILocaleString presentAssignee) {
        // The present assignee is limited to 990 before it is stored.
        dynamicObject.set(PRESENTASSIGNEE, WfUtils.subILocaleString(presentAssignee, 990));
    }

    @Override
    public String getBillNo() {
        return dynamicObject.getString(BILLNO);
    }

    @Override
    public void setBillNo(String billNo) {
        dynamicObject.set(BILLNO, billNo);
    }

    @Override
    public ILocaleString getEntityName() {
        return dynamicObject.getLocaleString(ENTITYNAME);
    }

    @Override
    public void setEntityName(ILocaleString entityName) {
        dynamicObject.set(ENTITYNAME, entityName);
    }

    @Override
    public ILocaleString getSenderNameFormat() {
        return dynamicObject.getLocaleString(SENDERNAMEFORMAT);
    }

    @Override
    public void setSenderNameFormat(ILocaleString senderNameFormat) {
        // The sender name format is limited to 249, the same limit setStartNameFormat uses.
        dynamicObject.set(SENDERNAMEFORMAT, WfUtils.subILocaleString(senderNameFormat, 249));

    }

    @Override
    public Long getStarterId() {
        // Returns the raw stored long, without the normalizeId step used by the other id getters;
        // getDelegateId does the same.
        return dynamicObject.getLong(STARTERID);
    }

    @Override
    public void setStarterId(Long starterId) {
        dynamicObject.set(STARTERID, starterId);
    }

    @Override
    public String getProcessingPage() {
        return dynamicObject.getString(PROCESSINGPAGE);
    }

    @Override
    public void setProcessingPage(String processingPage) {
        dynamicObject.set(PROCESSINGPAGE, processingPage);
    }

    @Override
    public String getProcessingMobilePage() {
        return dynamicObject.getString(PROCESSINGMOBILEPAGE);
    }

    @Override
    public void setProcessingMobilePage(String processingMobilePage) {
        dynamicObject.set(PROCESSINGMOBILEPAGE, processingMobilePage);
    }

    @Override
    public String getHandleState() {
        return dynamicObject.getString(HANDLESTATE);
    }

    @Override
    public void setHandleState(String handleState) {
        dynamicObject.set(HANDLESTATE, handleState);
    }

    @Override
    public String getCategory() {
        return dynamicObject.getString(CATEGORY);
    }

    @Override
    public void setCategory(String category) {
        dynamicObject.set(CATEGORY, category);

    }

    @Override
    public ILocaleString getSenderName() {
        return dynamicObject.getLocaleString(SENDERNAME);
    }

    @Override
    public void setSenderName(ILocaleString senderName) {
        dynamicObject.set(SENDERNAME, senderName);
    }
    @Override
    public String getExecutionType() {
        return dynamicObject.getString(EXECUTIONTYPE);
    }
    @Override
    public void setExecutionType(String executionType) {
        dynamicObject.set(EXECUTIONTYPE, executionType);
    }
    @Override
    public boolean isDisplay() {
        // Stored as a flag that the primitive getter and setter read and write directly.
        return dynamicObject.getBoolean(DISPLAY);
    }
    @Override
    public void setDisplay(boolean isDisplay) {
        dynamicObject.set(DISPLAY, isDisplay);
    }
    @Override
    public String getEndType() {
        return dynamicObject.getString(ENDTYPE);
    }
    @Override
    public void setEndType(String endType) {
        dynamicObject.set(ENDTYPE, endType);
    }
    @Override
    public String getBillType() {
        return dynamicObject.getString(BILLTYPE);
    }
    @Override
    public void setBillType(String billType) {
        dynamicObject.set(BILLTYPE, billType);
    }
    @Override
    public ILocaleString getStartNameFormat() {
        return dynamicObject.getLocaleString(STARTNAMEFORMAT);
    }

    @Override
    public void setStartNameFormat(ILocaleString startNameFormat) {
        // The start name format is limited to 249 before it is stored.
        dynamicObject.set(STARTNAMEFORMAT, WfUtils.subILocaleString(startNameFormat, 249));
    }

    @Override
    public Long getDelegateId() {
        return dynamicObject.getLong(DELEGATEID);
    }

    @Override
    public void setDelegateId(Long delegateId) {
        dynamicObject.set(DELEGATEID, delegateId);
    }

    @Override
    public ILocaleString getStartName() {
        return dynamicObject.getLocaleString(STARTNAME);
    }

    @Override
    public void setStartName(ILocaleString startName) {
        dynamicObject.set(STARTNAME, startName);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_DATE)
    public Date getBusinessDate() {
        return dynamicObject.getDate(BUSINESS_DATE);
    }

    @Override
    public void setBusinessDate(Date businessDate) {
        dynamicObject.set(BUSINESS_DATE, businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_NUMBER)
    public double getBusinessNumber() {
        // Reads the stored BigDecimal and turns it into a double, so digits beyond double
        // precision are lost; the setter stores a double.
        return dynamicObject.getBigDecimal(BUSINESS_NUMBER).doubleValue();
    }

    @Override
    public void setBusinessNumber(double businessNumber) {
         dynamicObject.set(BUSINESS_NUMBER, businessNumber);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_FORMAT)
    public String getBusinessFormat() {
        return dynamicObject.getString(BUSINESS_FORMAT);
    }

    @Override
    public void setBusinessFormat(String businessFormat) {
        dynamicObject.set(BUSINESS_FORMAT, businessFormat );
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_STR1)
    public String getBusinessStr1() {
        return dynamicObject.getString(BUSINESS_STR1);
    }

    @Override
    public void setBusinessStr1(String businessStr1) {
        dynamicObject.set(BUSINESS_STR1, businessStr1 );
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_STR2)
    public String getBusinessStr2(){
        return dynamicObject.getString(BUSINESS_STR2);
    }

    @Override
    public void setBusinessStr2(String businessStr2) {
        dynamicObject.set(BUSINESS_STR2, businessStr2);
    }

    /**
     * Package-visible map of attribute modify records; the getter returns this same instance, not
     * a copy.
     */
    Map<String, AttributeModifyRecord> attributeModifyRecords = new HashMap<>();

    @Override
    public Map<String, AttributeModifyRecord> getAttributesModifyRecords() {
        return this.attributeModifyRecords;
    }

    @Override
    public void clearAttributesModifyRecords() {
        // Swaps in a new map instead of clearing the old one, so a map already returned by
        // getAttributesModifyRecords keeps its entries.
        this.attributeModifyRecords = new HashMap<>();
    }

    /**
     * Passes this entity's own dynamicObject, together with the attribute and new value, to the
     * inherited three-argument overload.
     */
    private void gatherAttributeModifyRecord(String attribute, Object newValue) {
        gatherAttributeModifyRecord(this.dynamicObject, attribute, newValue);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_DATE2)
    public Date getBusinessDate2(){
        return dynamicObject.getDate(BUSINESS_DATE2);
    }

    @Override
    public void setBusinessDate2(Date businessDate){
        dynamicObject.set(BUSINESS_DATE2, businessDate);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_NUMBER2)
    public double getBusinessNumber2() {
        // Same BigDecimal to double conversion as getBusinessNumber, applied to the second number
        // property.
        return dynamicObject.getBigDecimal(BUSINESS_NUMBER2).doubleValue();
    }

    @Override
    public void setBusinessNumber2(double businessNumber) {
        dynamicObject.set(BUSINESS_NUMBER2, businessNumber);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_MULSTR1)
    public ILocaleString getBusinessMulStr1() {
        return dynamicObject.getLocaleString(BUSINESS_MULSTR1);
    }

    @Override
    public void setBusinessMulStr1(ILocaleString businessStr) {
        dynamicObject.set(BUSINESS_MULSTR1, businessStr);
    }

    @Override
    @SimplePropertyAttribute(name = BUSINESS_MULSTR2)
    public ILocaleString getBusinessMulStr2() {
        return dynamicObject.getLocaleString(BUSINESS_MULSTR2);
    }

    @Override
    public void setBusinessMulStr2(ILocaleString businessStr) {
        dynamicObject.set(BUSINESS_MULSTR2, businessStr);
    }

    @Override
    @SimplePropertyAttribute(name = PROCESSTYPE)
    public String getProcessType() {
        return dynamicObject.getString(PROCESSTYPE);
    }

    @Override
    public void setProcessType(String processType) {
        dynamicObject.set(PROCESSTYPE, processType);
    }

    @Override
    public void setSource(String source) {
        // The source and source name keys are written as literals here, not as class constants.
        dynamicObject.set("source", source);
    }

    @Override
    @SimplePropertyAttribute(name = "source")
    public String getSource() {
        return dynamicObject.getString("source");
    }

    @Override
    public void setSourceName(ILocaleString sourceName) {
        dynamicObject.set("sourcename", sourceName);
    }

    @Override
    @SimplePropertyAttribute(name = "sourcename")
    public ILocaleString getSourceName() {
        return dynamicObject.getLocaleString("sourcename");
    }
    
    @Override
    @SimplePropertyAttribute(name = SIGNATURE)
    public String getSignature() {
        return dynamicObject.getString(SIGNATURE);
    }
    
    @Override
    public void setSignature(String signature) {
        // The signature is stored as given, with no length limit.
        dynamicObject.set(SIGNATURE, signature);
    }
}
