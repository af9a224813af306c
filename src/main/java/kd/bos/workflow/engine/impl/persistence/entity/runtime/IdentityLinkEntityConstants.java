/*
 * Holds the property names of identity link records as string constants, so code can refer to a
 * field in filters or data maps without repeating the literal. The class has only static members
 * and a private constructor, so it cannot be instantiated from outside.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

public class IdentityLinkEntityConstants {
	public static final String TYPE = "type";// 身份链接的类型，取值有如下两种USER-用户，GROUP-组
	/**
	 * Paired with setUserId, which takes a Long, whereas SENDERID below goes with a String
	 * accessor.
	 */
	public static final String USERID = "userid";// 委派给的用户的ID。如果type为组，该字段为null
	public static final String TASKID = "taskid";// 代办任务，已办任务的ID
	public static final String PROCESSINSTANCEID = "processinstanceid";// 流程实例ID
	public static final String PROCESSDEFID = "processdefid";// 流程版本号
	public static final String OWNERID = "ownerid";// 委托人ID
	public static final String TRANSFEROPINION = "transferopinion";// 申请委托意见
	public static final String PARENTTASKID = "parenttaskid";// 代办任务辅助表 父任务 转办时更新
	public static final String PRIORITY = "priority";
	public static final String USERNAME = "username";
	/**
	 * IdentityLinkEntity exposes this value as a nullable Boolean through getIsPublic.
	 */
	public static final String ISPUBLIC = "ispublic";// 任务是否公开
	public static final String COMPOSITETASKID = "compositetaskid";// 代办任务 父任务主键id
	public static final String USERNAMEFORMATTER = "usernameformatter";// 任务执行人格式化(权限)
	public static final String DELEGATEID = "delegateid";// 委托单id
	public static final String DISPLAY = "display";
	public static final String TRUSTNAME = "trustname";
	public static final String TRUSTNAMEFORMAT = "trustnameformat";
	public static final String CURRENTSUBJECT = "currentsubject";
	public static final String READTIME = "readtime";// 阅读时间
	public static final String NAME = "name";
	/**
	 * The values mix lowercase and camelCase (taskid above, taskDefinitionKey here). Each key has
	 * to be used with exactly this spelling.
	 */
	public static final String TASKDEFINITIONKEY = "taskDefinitionKey";// 步骤ID
	public static final String MOBILEFORMKEY = "mobileFormKey";// 步骤移动端页面地址
	public static final String FORMKEY = "formKey";// PC端页面URL 表单地址
	public static final String SUSPENSIONSTATE = "suspensionState";// 流程挂起
	public static final String CATEGORY = "category";
	public static final String PRIORITYNUMBER = "prioritynumber";// 步骤优先级
	public static final String ENTITYNUMBER = "entityNumber";// 标准1.0返回的：实体标识，重新处理时，需要 格式：步骤ID
																// | 实体标识
	public static final String ENTITYNAME = "entityName";// 标准1.0返回的：实体名称 格式：步骤名称 | 实体名称
	public static final String SUBJECT = "subject";// 标准2.0返回的：标题 标题格式：业务标题-申请人-步骤名称
	public static final String BUSINESSKEY = "businessKey";// 标准2.0返回的：业务主键
	public static final String EXECUTIONTYPE = "executionType";// 步骤执行状态 退回 前进
	public static final String PROCESSINGMOBILEPAGE = "processingMobilePage";// 标准2.0返回的：处理链接，移动端
	public static final String PROCESSINGPAGE = "processingPage";// 标准2.0返回的：处理链接，PC端的URL
	public static final String SENDERNAME = "senderName";// 标准1.0返回的：发起人
	public static final String SENDERID = "senderId"; // 发起人ID，用来处理增量接口
	/**
	 * The constant name and its value differ: STARTERNAME maps to startName, which matches the
	 * getStartName accessor.
	 */
	public static final String STARTERNAME = "startName";// 标准2.0返回的：发起人
	public static final String STARTNAMEFORMAT = "startnameformat";// 统一列表：发起人显示名称(多语言)
	public static final String SENDERNAMEFORMAT = "sendernameformat";// 统一列表：发起人显示名称(多语言)
	public static final String HANDLESTATE = "handleState";// 处理状态
	public static final String ACTIVE = "active";// 流程激活/挂起状态
	public static final String EXECUTIONID = "executionId";// 统一工作流处理步骤特有的 select * from t_wf_idt
															// where type=?
															// and entityNumber=?
															// 使用，需要和businessKey共同使用
	public static final String BILLNO = "billNo"; // 单据号（可为空）
	public static final String STARTERID = "starterId";// 发起人身份ID
	public static final String ASSIGNEEID = "assigneeId";// 委托人身份Id（服务于新查询）
	public static final String ENDTYPE = "endType";// 结束环节号
	public static final String PARTICIPANTNAME = "participantName";// 统一工作流办理人（参与人）
	/**
	 * The constant is named TOHANDLEGROUPNO, but its value is groupnumber, the same name as the
	 * getGroupNumber accessor.
	 */
	public static final String TOHANDLEGROUPNO = "groupnumber";// 工作流当前组号
	public static final String BIZTRACENO = "biztraceno";// 已办记录统一处理信息（环节编号）
	public static final String BILLTYPE = "billType";// 单据类型
	public static final String PROCESSTYPE = "processtype";// 流程类型

	/**
	 * Most business values use underscores (biz_date, biz_str1), but BUSINESS_FORMAT is bizformat
	 * and the multi-language ones are biz_strmul1 and biz_strmul2. The value therefore cannot be
	 * derived from the constant name.
	 */
	public static final String BUSINESS_DATE = "biz_date"; // 业务梳理字段：业务日期
	public static final String BUSINESS_NUMBER = "biz_number";// 业务梳理字段：业务浮点数
	public static final String BUSINESS_FORMAT = "bizformat"; // 业务梳理字段：业务格式化属性
	public static final String BUSINESS_STR1 = "biz_str1";// 业务梳理字段：业务字符
	public static final String BUSINESS_STR2 = "biz_str2";
	public static final String BUSINESS_DATE2 = "biz_date2";// 业务梳理字段：业务日期2
	public static final String BUSINESS_NUMBER2 = "biz_number2";// 业务梳理字段：业务浮点数2
	public static final String BUSINESS_MULSTR1 = "biz_strmul1"; // 业务梳理字段：业务多语字符
	public static final String BUSINESS_MULSTR2 = "biz_strmul2";// 业务梳理字段：业务多语字符
	public static final String BIZTYPE = "biztype";// 统一工作流信息类型（待办、已办、经办、待阅 ）
	/**
	 * Paired with setTaskDisplay, which takes a nullable Boolean.
	 */
	public static final String TASKDISPLAY = "taskdisplay";		//任务显示状态
	
	private IdentityLinkEntityConstants() {
	}
}
