/*
 * Holds the string keys used for workflow history records. These cover execution-type values,
 * property names for history task, process-instance, participant and variable data, numeric
 * end-type codes kept as strings, and business and display field names. Every member is a public
 * static final String, so callers match on these exact literal values. Several constants share one
 * value or differ only in letter case. Each one is still a separate constant, so editing one
 * leaves the others unchanged.
 */
package kd.bos.workflow.engine.impl.persistence.entity.history;

public final class HistoryConstants {
    /**
     * Execution-type values in this group are camelCase words; because they are plain strings, any
     * edit changes what an equality check against them will match.
     */
    public static final String EXECUTION_TYPE_BYHAND = "byHand";
    public static final String EXECUTION_TYPE_BYAUTO = "byAuto";
    public static final String EXECUTION_TYPE_BYEXPIREAUTO = "byExpireAuto";
    public static final String EXECUTION_TYPE_SKIP = "skip";
    public static final String EXECUTION_TYPE_JUMP = "jump";
    public static final String EXECUTION_TYPE_ENTERBOUNDARY = "enterBoundary";
    public static final String EXECUTION_TYPE_FROZEN = "frozen";
    public static final String EXECUTION_TYPE_ABANDON = "abandon";
    public static final String EXECUTION_TYPE_CANCEL = "cancel";
    
    /**
     * The constant is named ADDSIGN, but its value is addSignBefore, so code matching on the value
     * must use the full string.
     */
    public static final String EXECUTION_TYPE_ADDSIGN = "addSignBefore";
    /**
     * The two conversion modes are all lowercase, unlike the camelCase execution types around
     * them.
     */
    public static final String CONVERSION_MODE_PUSH = "manualpush";
    public static final String CONVERSION_MODE_DRAW = "manualdraw";
    public static final String EXECUTION_TYPE_COMPENSATION = "compensation";
    
    public static final String EXECUTIONID = "executionId";
    public static final String ACTIVITYID = "activityId";
    public static final String ACTIVITYTTYPE = "activityType";
    public static final String ACTIVITYNAME = "activityName";
    public static final String ASSIGNEEID = "assigneeId";
    
    public static final String TASKID = "taskId";
    public static final String CALLEDPROCESSINSTANCEID = "calledProcessInstanceId";
    /**
     * USER_NAME here and USERNAME further down both hold username, so either one reads the same
     * key.
     */
    public static final String USER_NAME = "username";
    public static final String OP_NAME = "opname";
    public static final String OP_DESC = "opdesc";
    public static final String ITEM_NAME = "itemname";  
    public static final String OP_DATE = "opdate";  
    public static final String PROCESS_NAME = "processname";  
    public static final String SUPER_PROCESS_NAME = "superprocessname";  
    
    public static final String SOURCEELEMENTID = "sourceElementId";
    public static final String TARGETELEMENTID = "targetElementId";
    
    // task
    public static final String PARRENTTASKID = "parentTaskId";
    public static final String ASSIGNEE = "assignee";
    public static final String EXECUTIONTYPE = "executionType";
    public static final String SKIPREASON = "skipReason";
    public static final String STEP = "step";
    public static final String LEVEL = "level";
    public static final String CYCLE = "cycle";
    public static final String JOINFLAG = "joinFlag";
    public static final String FORKPATH = "forkPath";
    public static final String BIZTRACENO = "biztraceno";
    
    // procinst
    public static final String BUSINESSKEY = "businessKey";
    /**
     * ENTITYNUMBER and PROCESSTYPE are lowercase; the history process collector filters on the
     * literal processtype, which equals PROCESSTYPE's value.
     */
    public static final String ENTITYNUMBER = "entitynumber";
    public static final String PROCESSTYPE = "processtype";
    public static final String CONTROL = "control";
    
    public static final String USERID = "userId";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String TYPE = "type";
    public static final String PROCESSINSTANCEID = "processInstanceId";
    public static final String URLID = "urlId";
    public static final String CONTENTID = "contentId";
    public static final String CONDITIONALRULEID = "conditionalruleid";
    public static final String INVALIDTIME = "invalidtime";
    /**
     * ACTIVITYINSTID (activityInstId), ACTIVITYINSTANCEID (activityInstanceId) and ACTINSTID
     * further down (actInstId) have similar names but are three different values.
     */
    public static final String ACTIVITYINSTID = "activityInstId";
    public static final String VERSION = "version";
    public static final String KEYWORD = "key";
    public static final String LOGMSG = "logMsg";
    public static final String EXPRESSION = "expression";
    public static final String CONTENT = "content";
    public static final String ACTIVITYINSTANCEID = "activityInstanceId";
    public static final String FEEDBACKMSG = "feedbackMsg";
    public static final String FEEDBACKIMG = "feedbackImg";
    public static final String FEEDBACKATTACH = "feedbackAttach";
    public static final String CREATORID = "creatorId";
    public static final String MODIFIERID = "modifierId";
    public static final String PROCESSDEFID = "processDefId";
    
    public static final String OWNERID = "ownerId";   
    public static final String TRANSFEROPTION = "transferOpinion";
    public static final String SUBSCRIBESIGN = "subscribesign";
    /**
     * PARENTTASKID holds lowercase parenttaskid, while PARRENTTASKID above holds camelCase
     * parentTaskId; a case-sensitive lookup treats them as two distinct keys.
     */
    public static final String PARENTTASKID="parenttaskid";
    /**
     * ENDTIME is camelCase endTime, whereas the history process collector filters on lowercase
     * endtime; these are different strings.
     */
    public static final String ENDTIME = "endTime";
    public static final String READTIME = "readtime";
    public static final String DURATIONINMILLIS = "durationInMillis";
    public static final String PRIORITY = "priority";
    public static final String USERNAME = "username";
    public static final String COMPOSITETASKID = "compositetaskid";
    public static final String USERNAMEFORMATTER = "usernameformatter";
    public static final String DELEGATEID = "delegateid";
    /**
     * HIPARTDISPLAY and DISPLAY further down both resolve to display.
     */
    public static final String HIPARTDISPLAY = "display";
    public static final String TRUSTNAME = "trustname";
    /**
     * End-type codes are decimal numbers written as strings, mostly stepping by ten from 10 to
     * 120. The history process queries in this program leave out instances whose endtype is the
     * literal 20, which is the value of ENDTYPE_SUBMITWITHDRAW.
     */
    public static final String ENDTYPE_NORMAL="10";
    public static final String ENDTYPE_SUBMITWITHDRAW="20";
    public static final String ENDTYPE_AUDITABORT="30";
    public static final String ENDTYPE_FORCEABORT="40";
    public static final String ENDTYPE_BILLEXCEPABORT="50";
    public static final String ENDTYPE_BILLABORT="60";
    public static final String ENDTYPE_ABORTBYPARENTPROCJUMP="70";
    public static final String ENDTYPE_ABORTBYPARENTPROCABORT="80";
    public static final String ENDTYPE_ABORTBYPARENTPROCWITHDRAW="90";
    public static final String ENDTYPE_MEETBILLCLOSE="100";
    public static final String ENDTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS="110";
    public static final String ENDTYPE_ABORTBYREJECTTOPARENTPROCESS="120"; 
    /**
     * ENDTYPE_ABORT uses 25, which falls between 20 and 30 instead of continuing the step-of-ten
     * sequence. Compared as text, it sorts after 120, since "120" < "25", and 100 sorts before 20.
     */
    public static final String ENDTYPE_ABORT = "25";
    public static final String STARTACTIVITYID = "startActivityId";
    public static final String ENDACTIVITYID = "endActivityId";
    public static final String STARTUSERID = "startUserId";
    public static final String STARTNAME = "startName";
    public static final String SUPERPROCESSINSTANCEID = "superProcessInstanceId";
    public static final String ROOTPROCESSINSTANCEID = "rootProcessInstanceId";
    /**
     * BILLNO and SUBJECT are lowercase and equal the result aliases billno and subject that the
     * history process collector assigns to its fbillno and fsubject columns.
     */
    public static final String BILLNO = "billno";
    public static final String SUBJECT = "subject";
    public static final String ENTRABILLNAME = "entraBillName";  
    public static final String MAINORGID = "mainOrgId";
    public static final String ORGVIEWID = "orgviewid";
    public static final String SCHEMEID = "schemeId";
    public static final String TESTINGPLANID = "testingPlanId";
    /**
     * CREATOR_ID and MODIFIER_ID are lowercase forms of CREATORID and MODIFIERID; the collector's
     * starter filter uses the literal creatorid, which matches CREATOR_ID's value.
     */
    public static final String CREATOR_ID = "creatorid";
    public static final String MODIFIER_ID = "modifierid";
    /**
     * ENDTYPE holds endtype and END_TYPE further down holds endType; only the lowercase form
     * equals the literal used in the collector's filters.
     */
    public static final String ENDTYPE = "endtype";   
    public static final String BILLTYPE = "billType";   
    public static final String BUSINESSID = "businessId";
    public static final String PROCESSDEFINITIONID = "processDefinitionId";
    public static final String REALDURATIONINMILLIS = "realdurationinmillis";    
    public static final String DELETEREASON = "deleteReason";    
    public static final String DELEGATIONSTATE = "delegationState";
    public static final String TASKDEFINITIONKEY = "taskDefinitionKey";
    public static final String FORMKEY = "formKey";
    public static final String MOBILEFORMKEY = "mobileFormKey";
    public static final String CATEGORY = "category";
    public static final String DUEDATE = "dueDate";
    public static final String CLAIMTIME = "claimTime";
    public static final String DISPLAY = "display";
    /**
     * ENTITY_NUMBER is camelCase entityNumber, distinct from ENTITYNUMBER's lowercase
     * entitynumber.
     */
    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String ENTITYNAME = "entityName";
    public static final String YZJGROUPID = "yzjGroupId";
    public static final String PROCESSINGPAGE = "processingPage";
    public static final String PROCESSINGMOBILEPAGE = "processingMobilePage";
    public static final String HANDLESTATE = "handleState";
    public static final String STARTERID = "starterId";
    /**
     * STARTERNAME holds startName, the same value as STARTNAME, not starterName.
     */
    public static final String STARTERNAME = "startName";
    public static final String SENDERID = "senderId";
    public static final String SENDERNAME = "senderName";
    public static final String OWNER="owner";
    /**
     * BILL_NO (billNo) and BILLNO (billno) differ only in case.
     */
    public static final String BILL_NO = "billNo";
    public static final String SUBACTIVITYNAME = "subactivityname";
    public static final String END_TYPE = "endType";
	public static final String SOURCE="source";
	public static final String PARTICIPANTNAME="participantName";//参与人
	public static final String VALIDATEOPERATION="validateoperation";
	public static final String GROUPNUMBER="groupnumber";

	/**
	 * 高级操作人 id
	 */
	public static final String BATCHOP = "batchOp";
	
	public static final String ORGUNITID = "orgunitid";
	public static final String HANDLED = "handled";//代理工作
	
	/**
	 * 变量值类型
	 */
	public static final String VARIABLETYPE = "typeName";

	/**
	 * 活动实例id
	 */
	public static final String ACTINSTID = "actInstId";
	
	/**
	 * 变量执行完毕的时间
	 */
	public static final String TIME = "time";
	
	/**
	 * long值
	 */
	public static final String LONGVALUE = "longValue";

	/**
	 * double值
	 */
	public static final String DOUBLEVALUE = "doubleValue";
	
	/**
	 * String值或二进制数据
	 */
	public static final String TEXTVALUE = "textValue";
	
	/**
	 * String值或二进制数据2
	 */
	public static final String TEXTVALUE2 = "textValue2";
	
	/**
	 * 启动人名称格式化代码
	 */
	public static final String STARTNAMEFORMAT = "startnameformat";
	/**
	 * 发送人名称格式化代码
	 */
	public static final String SENDERNAMEFORMAT = "sendernameformat";
	/**
	 * 流程发起人格式化
	 */
	public static final String FSTARTNAMEFORMAT = "fstartnameformat";
	/**
	 * 流程执行人格式化
	 */
	public static final String FSENDERNAMEFORMAT = "fsendernameformat";
	/**
	 * 流程初始人
	 */
	public static final String STARUSERNAMEFORMAT = "starUserNameFormat";
	/**
	 * 委托格式化
	 */
	public static final String PRESENTASSIGNEE = "presentassignee";
	
	/**
	 * 业务日期
	 */
	public static final String BUSINESS_DATE = "biz_date";
	/**
	 * 业务数值
	 */
	public static final String BUSINESS_NUMBER = "biz_number";
	/**
	 * 业务字符串格式化
	 */
	public static final String BUSINESS_FORMAT = "bizformat";
	/**
	 * 业务字符串1
	 */
	public static final String BUSINESS_STR1 = "biz_str1";
	/**
	 * 业务字符串2
	 */
	public static final String BUSINESS_STR2 = "biz_str2";
	/**
	 * 业务字符串3
	 */
	public static final String BUSINESS_STR3 = "biz_str3";
	/**
	 * 业务字符串4
	 */
	public static final String BUSINESS_STR4 = "biz_str4";
	/**
	 * 业务字符串5
	 */
	public static final String BUSINESS_STR5 = "biz_str5";
	/**
	 * 业务日期2
	 */
	public static final String BUSINESS_DATE2 = "biz_date2";
	/**
	 * 业务数值2
	 */
	public static final String BUSINESS_NUMBER2 = "biz_number2";
	/**
	 * 业务多字符串1
	 */
	public static final String BUSINESS_MULSTR1 = "biz_strmul1";
	/**
	 * 业务多字符串2
	 */
	public static final String BUSINESS_MULSTR2 = "biz_strmul2";
	/**
	 * 紧急程度
	 */
	public static final String PRIORITYSHOW = "priorityshow";
	
	/**
	 * These keys come in desktop and mobile pairs: captionpc with captionmob, and url with
	 * mobileurl.
	 */
	public static final String CAPTIONPC = "captionpc";
	public static final String CAPTIONMOB = "captionmob";
	public static final String RESOURCEID ="resourceid";
	public static final String SOURCENAME = "sourcename";
	public static final String URL = "url";
	public static final String MOBILEURL = "mobileurl";
	public static final String SOURCETYPE = "sourceType";//工作类型
	public static final String SOURCEDETAILSJSON = "sourceDetailsJson";

}
