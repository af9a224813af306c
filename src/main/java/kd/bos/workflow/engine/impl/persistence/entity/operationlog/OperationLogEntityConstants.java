/*
 * Collects the property names under which an operation-log record is stored, each used by
 * OperationLogEntityImpl as the key into its DynamicObject. These are followed by the string
 * values written into the type property to tell which workflow action produced the record.
 */
package kd.bos.workflow.engine.impl.persistence.entity.operationlog;

public class OperationLogEntityConstants {
	/**
	 * Getters and setters in OperationLogEntityImpl read and write by these exact strings, so
	 * renaming one changes both the read and the write side.
	 */
	public static final String COMMENTID = "commentid";// 意见表ID
	public static final String BIZIDENTIFYKEY = "bizidentifykey";// 外部传入操作标识
	public static final String TASKID = "taskid";// 任务ID
	public static final String ACTIVITYID = "activityid"; // 节点ID
	public static final String STEP = "step";// 流水号
	public static final String OWNERID = "ownerid";// 原始办理人
	public static final String ASSIGNEEID = "assigneeid";// 办理人
	public static final String TYPE = "type";// 操作类型
	public static final String PROCDEFID = "procdefid";// 流程定义ID
	public static final String PROCINSTID = "procinstid";// 流程实例ID
	public static final String BUSINESSKEY = "businesskey";// 业务键
	public static final String BILLNO = "billno";// 单据No
	public static final String TERMINALWAY = "terminalway";// 办理终端
	public static final String RESULTNUMBER = "resultnumber";// 处理结果编码
	public static final String DECISIONTYPE = "decisiontype";// 决策类型
	public static final String ISPUBLIC = "ispublic";// 公共评论
	
	/**
	 * OWNER through RESULTNAME hold ILocaleString values read with getLocaleString rather than
	 * getString or getLong; NOTESUMMARY among them is only ever written.
	 */
	public static final String OWNER = "owner";// 原始办理人
	public static final String ASSIGNEE = "assignee";// 办理人
	public static final String ACTIVITYNAME = "activityname";// 节点名称
	public static final String OPINION = "opinion";// 评论
	public static final String NOPINION = "nopinion";// 评论
	public static final String NOTE = "note";// 评论
	/**
	 * Has no accessor on the entity; only setNote writes it, from the same note passed through
	 * WfUtils.subILocaleString with 300, so it matches note only when note is set through that
	 * setter.
	 */
	public static final String NOTESUMMARY = "notesummary";// 评论
	public static final String BIZNOTE = "biznote";// 业务自定义Note
	public static final String RESULTNAME = "resultname";// 审批结果名称
	public static final String MODIFYDATE = "modifydate";
	public static final String CREATEDATE = "createdate";
	
	// 委派
	public static final String TYPE_DELEGATE = "delegate";
	// 转交
	public static final String TYPE_TRANSFER = "transfer";
	// 会审开始
	public static final String TYPE_COORDINATEREQUEST = "coordinateRequest";
	// 会审任务反馈
	public static final String TYPE_COORDINATEREPLY = "coordinateReply";
	// 会审取消
	public static final String TYPE_COORDINATECANCEL = "coordinateCancel";
	// 自动完成
	public static final String TYPE_AUTO = "auto";
	// 评论
	public static final String TYPE_COMMENT = "comment";
	// 加签意见
	public static final String TYPE_ADDCOMMENT = "addComment";
	// 退回
	public static final String TYPE_WITHDRAW = "withdraw";
	// 知会
	public static final String TYPE_CIRCULATION = "circulation";
	// 催办
	public static final String TYPE_REMINDERS = "reminders";
	// 跳转
	public static final String TYPE_JUMP = "jump";
	// 单据退回跳转
	public static final String TYPE_BILLWITHDRAWJUMP = "billWithdrawJump";
	// 单据退回
	public static final String TYPE_BILLWITHDRAW = "billWithdraw";
	// 加签前置
	public static final String TYPE_ADDSIGN = "addsign";
	// 会签转化呈批
	public static final String TYPE_CONVERTED = "converted";
	// 加签后置
	public static final String TYPE_ADDSIGNCLEAR = "addSignClear";
	// 挂起
	public static final String TYPE_SUSPEND = "suspend";
	// 取消挂起
	public static final String TYPE_SUSPENDCANCEL = "suspendCancel";
	//终止流程
	public static final String TYPE_TERMINAL_F = "terminal_f";
	//消息通知
	public static final String TYPE_TEXT_MESSAGE = "textMessage";
	//添加协办
	public static final String TYPE_ADDPROCESSRELATIONPERSON = "addProcessRelationPerson";
}
