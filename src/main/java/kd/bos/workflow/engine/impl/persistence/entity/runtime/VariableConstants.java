/*
 * Collects the string keys under which the workflow engine stores and reads process variables,
 * plus some strings that sit beside those keys, all as public static final constants with no
 * behaviour. Every member is a compile-time String constant. String.equals treats literals that
 * differ only in case or in surrounding underscores as different, and several constants here
 * differ from each other in just that way. A few constants also share the same literal. So using
 * the constant instead of retyping its text decides which variable is hit.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * Holds only static final String constants and no instance state. Each is a compile-time constant,
 * so javac copies its literal into every class that reads it. Changing a value here reaches those
 * classes only after they are recompiled.
 */
public class VariableConstants {
	/**
	 * nrOfInstances, nrOfActiveInstances and nrOfCompletedInstances follow one pattern.
	 * NROFINSTANCES further down holds the identical literal "nrOfInstances", so those two
	 * constants name one and the same variable key.
	 */
	public static final String NUMBER_OF_INSTANCES = "nrOfInstances";
	public static final String NUMBER_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
	public static final String NUMBER_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
	/**
	 * Wrapped in underscores, so "_businessKey_" is a separate key from BUSINESSKEYVARIABLE
	 * ("businesskey") and from ADDRESS_BUSINESSKEY ("addressbusinesskey"). A value written under
	 * one is not found under the others.
	 */
	public static final String BUSINESSKEY = "_businessKey_";
	public static final String INITIATOR = "_initiator_";// 流程申请人
	/**
	 * The literal is "_LAST_", uppercase inside underscores. Code matching this key must use the
	 * constant's value, not a spelling taken from its name.
	 */
	public static final String LATEST = "_LAST_";

	/**
	 * FROMOPERATION, OPERATION and OPERATIONS carry the same explanatory comment but three
	 * distinct literals: _fromOperation_, _operation_ and _operations_. They are three separate
	 * variables, and OPERATIONS differs from OPERATION only by one trailing letter.
	 */
	public static final String FROMOPERATION = "_fromOperation_";// 触发事件的操作标识
	public static final String ENTNUM = "_entityNumber_";// 触发事件的业务实体
	public static final String ENTITYNUMBER = "entityNumber";// 触发事件的业务实体(无前后缀符)
	public static final String OPERATION = "_operation_";// 触发事件的操作标识
	public static final String OPERATIONS = "_operations_";// 触发事件的操作标识
	public static final String EVENTNUMBER = "_eventNumber_";// 触发事件的事件标识
	public static final String BILLNO = "_billno_";// 触发事件的单据号
	public static final String AUTOCREATESOURCERELATION = "autoCreateSourceRelation";
	/**
	 * Unlike its neighbours, this is a Java package path. It matches the leading part of this
	 * class's own package, kd.bos.workflow.engine.impl.persistence.entity.runtime.
	 */
	public static final String WORKFLOWPACKAGE = "kd.bos.workflow";// 工作流包路径
	// 方案ID
	public static final String SCHEMEID = "SCHEMEID";
	// 测试计划ID
	public static final String TESTINGPLANID = "testingPlanId";
	// 测试流程
	public static final String TESTING = "testing";
	// 测试方案执行标识
	public static final String AUTOTEST = "autotest";
	// 普通流程或者促成流程标识
	public static final String PROCESSTYPE = "processType";
	// 促成流程启动节点
	public static final String BOOTNODEID = "bootNodeId";
	// 单据启动的节点ID (促成流程)
	public static final String BOOTNODEPREVNODEIDS = "bootNodePrevNodeIds";
	// 业务目标实体使用的原始表达式
	public static final String ORIGINALEXPRESSION = "originalExpression";
	// 业务目标实体编号
	public static final String TARGETENTITYNUMBER = "bizTargetEntity";
	// 流程定义时，配置的最后用户执行任务的节点
	public static final String LASTUSERDEALNODE = "lastUserDealNode";

	// 启动节点相关的流程变量
	public static final String START = "start";
	/**
	 * Each start-node literal begins with the START value "start", as in "start" + "UserId" =
	 * "startUserId". Each is still its own full key, so a variable named "start" does not cover
	 * them.
	 */
	public static final String STARTPROCESSINSTANCE = "startProcessInstance";// 启动的子流程实例id
	public static final String STARTSTRONGCONTROL = "startStrongControl";// 强控
	public static final String STARTUSERID = "startUserId";
	// 促成处理时人员如何处理的变量标识
	public static final String WFASSIGNPERSONS = "wfAssignPersons";
	public static final String ALLOWNEXTPERSONSETTINGMODEL = "allowNextPersonSettingModel";

	// 流程变量名
	public static final String PARTICIPANTSCENE = "participantscene";
	public static final String PARTICIPANTWAY = "participantway";
	public static final String NODEASSIGNVALUES = "nodeassignvalues";

	/**
	 * All-lowercase keys. VariableInstanceEntityConstants uses camel-case "processInstanceId", and
	 * since String equality is case-sensitive, "processinstanceid" and "processInstanceId" are
	 * different strings.
	 */
	public static final String PROCESSDEFINITIONID = "processdefinitionid";
	public static final String PROCESSINSTANCEID = "processinstanceid";
	public static final String TASKDEFINITIONKEY = "taskdefinitionkey";

	public static final String FORMNUM = "formnum";
	public static final String FORMID = "formid";

	public static final String BYHAND = "byHand";
	public static final String BYAUTO = "byAuto";

	/**
	 * These three keys sit in parallel with PARTICIPANTSCENE, PARTICIPANTWAY and NODEASSIGNVALUES
	 * above but have different literals. NODEASSIGNVALUE lacks the trailing s of NODEASSIGNVALUES,
	 * so the two sets never collide.
	 */
	public static final String PERSONSCENCE = "personscence";
	public static final String PERSONWAY = "personway";
	public static final String NODEASSIGNVALUE = "nodeassignvalue";

	// 业务主键
	public static final String BUSINESSKEYVARIABLE = "businesskey";
	// 流程实例id
	public static final String PROCINSTID = "procinstid";
	// 委托解除人id集合
	public static final String DISMISSED = "dismissed";
	// 处理状态
	public static final String HANDLESTATE = "handlestate";
	// 下一个节点id
	public static final String NEXTNODEID = "nextNodeId";
	// 下一个节点名称
	public static final String NEXTNODENAME = "nextnodename";
	// 动态变量，指定动态选择的下一个节点
	public static final String NEXTNODES = "nextNodes";
	// 节点类型 如任务为usertask
	public static final String NODETYPE = "nodetype";
	// 动态变量
	public static final String DYNPARTICIPANT = "dynParticipant";
	// 动态参数，和动态变量里的是一个值
	public static final String LOWERDYNPARTICIPANT = "dynparticipant";
	// 动态参数，动态动哪个节点，直接传递过来
	public static final String DYNPARTICIPANT_DYNJUMP = "dynparticipantdynjump";
	// 拒绝参数
	public static final String REJECTPARTICIPANT = "rejectParticipant";
	// 已经指定处理人了，后面不要计算了直接使用
	public static final String ASSIGNPARTICIPANT = "assignparticipant";
	// 环节附加处理人（多人处理使用）
	public static final String COMPOSITEDYNPARTICIPANT = "CompositeDynParticipant";
	// TRUE --在单组织的情况下，会使用到
	public static final String TRUEVARIABLE = "TRUE";
	// 执行器类型
	public static final String EXECUTIONTYPE = "executionType";
	// 任务跳过原因
	public static final String SKIPREASON = "skipReason";
	// 流程变量名
	public static final String TERMINATENAME = "terminateName";
	// 知悉人名称（单人时name，多人时name1、name2...）
	public static final String TEAMMEMBERNAMESFORMAT = "teamMemberNamesFormat";

	/* 补偿节点执行方式 */
	public static final String TASKCOMPENSATION = "taskCompensation";

	/**
	 * The constant name says app id, but the literal is "appnumber". Code reading this variable
	 * must use that literal.
	 */
	public static final String STARTAPPID = "appnumber";

	/**
	* 流程异常事件
	 */
	public static final String EXCEPTIONEVENT = "exceptionEvent";
	/**
	* 任务id，
	 */
	public static final String TASKID = "taskid";
	/**
	* 外部用户类型
	 */
	public static final String EXTERNALUSERTYPE = "externalUserType";
	/**
	* 下一节点处理人
	 */
	public static final String NEXTNODEDEALPERSON = "nextnodedealperson";
	/**
	* 子流程处理结果
	 */
	public static final String SUBPROCESSRESULT = "subProcessResult";
	/**
	* 子流程实例id
	 */
	public static final String SUBPROCESSINSTANCEID = "subProcessInstanceId";
	/**
	* 方案id
	 */
	public static final String SCHEMEIDVARIABLE = "schemeid";
	/**
	 * 当前环节完成之后，触发的afternode节点id列表
	 */
	public static final String AFTERNODES = "afternodes";

	public static final String EVENTPARAMS = "eventParams";

	/**
	 * The stored key is "joinNoteEnterState", which does not follow the constant's name. Search by
	 * the literal when tracing where this variable is written or read.
	 */
	public static final String JOINNODETHROUGHTSTATE = "joinNoteEnterState";

	public static final String DYNTYPENAME = "dynName";

	/**
	 * 动态变更的type
	 */

	// 动态类型
	public static final String DYNTYPE = "dynType";
	// 知会驳回至拆分节点(仅限UserTask)
	public static final String DYNTYPE_REJECTTOFORKINNER = "rejectToForkInner";
	// 动态驳回
	public static final String DYNTYPE_REJECT = "dynReject";
	// 动态跳转
	public static final String DYNTYPE_JUMP = "dynJump";
	// 驳回至驳回节点
	public static final String DYNTYPE_BACKTOREJECTNODE = "dynBackToRejectNode";
	// 业务人员强制终止单据终止流程 终止
	public static final String DYNTYPE_FORCEABORT = "forceAbort";
	// 业务人员强制终止合并财务云主流程(子流程存在主动调度的起点) 终止
	public static final String DYNTYPE_FORCEABORTALL = "forceAbortAll";
	// 业务人员强制终止单据终止补偿流程 终止
	public static final String DYNTYPE_COMPENSATIONABORT = "compensationAbort";
	// 当以跳转主流程的方式终止子流程时 终止
	public static final String DYNTYPE_ABORTBYPARENTPROCJUMP = "abortByParentProcessJump";
	// 当以终止主流程的方式终止子流程时 终止
	public static final String DYNTYPE_ABORTBYPARENTPROCABORT = "abortByParentProcessAbort";
	// 当以撤回主流程的方式终止子流程时 撤回
	public static final String DYNTYPE_ABORTBYPARENTPROCESSWITHDRAW = "abortByParentProcessWithdraw";
	// 当以事件的方式终止
	public static final String DYNTYPE_TERMINATEPROCWHENEXCEPTIONOCCURS = "terminateProcWhenExceptionOccurs";
	// 业务单据执行校验产生了终止
	public static final String DYNTYPE_BILLEXCEPABORT = "billExcepAbort";
	// 业务单据执行业务操作产生了终止
	public static final String DYNTYPE_BILLABORT = "billAbort";
	// 单据反审核
	public static final String DYNTYPE_BILLWITHDRAWJUMP = "billWithdrawJump";
	// 子流程终止，驳回到父流程 转向—按规则
	public static final String DYNTYPE_ABORTBYREJECTTOPARENTPROCESS = "abortByRejectToParentProcess";
	// 历史的会议关闭事件
	public static final String DYNTYPE_MEETBILLCLOSE = "meetBillClose";
	// 人工撤销
	public static final String DYNTYPE_TERMINATEEVENT = "terminateEvent";
	// 动态执行顺序流传转
	public static final String DYNTYPE_SEQUENCEFLOW = "sequenceFlow";
	// 业务人员在单据审核中抛异常强控终止
	public static final String DYNTYPE_AUDITABORT = "auditAbort";
	// 流转超时自动跳转
	public static final String DYNTYPE_EXPIRESKIP = "expireSkip";
	// 加签-前加签
	public static final String DYNTYPE_ADDSIGNBEFORE = "addsignbefore";
	// 加签-后加签
	public static final String DYNTYPE_ADDSIGNAFTER = "addsignafter";
	// 加签-后加签-后台手动加签
	public static final String DYNTYPE_ADDSIGNAFTERBYADMIN = "addsignafterbyadmin";
	// 动态任务 联系单自由流
	public static final String DYNTYPE_FREEFLOW = "freeflow";
	// 动态任务 联系单自由流
	public static final String DYNTYPE_FREEFLOW_AFTERNODE = "freeflowafternode";
	// 自由流模型字符
	public static final String FREEFLOWMODELSTR = "freeflowmodelstr";
	// 自由流模板ID
	public static final String FREEFLOWTPL = "886006942529487872";
	// 自由流模板编码
	public static final String FREEFLOWTPLNUMBER = "freeflowtpl";
	// 传入的自由流流程定义ID
	public static final String PROCDEFID = "procdefid";
	/**
	 * Key for the free-flow trigger source. The two constants below extend this literal with
	 * "plugin" and "address", for example "freeflowsource" + "plugin" = "freeflowsourceplugin",
	 * and each is a distinct string.
	 */
	public static final String FREEFLOWSOURCE = "freeflowsource";
	// 自由流触发来源-流程编排插件
	public static final String FREEFLOWSOURCE_PLUGIN = "freeflowsourceplugin";
	// 自由流触发来源-动态地址
	public static final String FREEFLOWSOURCE_ADDRESS = "freeflowsourceaddress";
	// 自由流触发节点ID
	public static final String FREEFLOWNODEID = "freeflownodeid";

	// 在不改当前环节的情况下动态添加处理人
	public static final String PARTICIPANT = "participant";
	// 评审处理流程
	/**
	 * 评审编号变量
	 */
	public static final String AUDITNUMBER = "auditNumber";
	/**
	 * 评审名称变量
	 */
	public static final String AUDITNAME = "auditName";
	/**
	 * 评审1：评审2：评批； 评审意见变量
	 */
	public static final String AUDITTYPE = "auditType";
	/**
	 * 单聚合评审意见变量
	 */
	public static final String AUDITMESSAGE = "auditMessage";
	/**
	 * 富文本评审意见变量
	 */
	public static final String RICHTEXTMESSAGE = "richTextMessage";
	/**
	 * 节点当前人员
	 */
	public static final String AUDITUSERID = "auditUserId";
	/**
	 * 批量审批同意、驳回、终止选择int类型变量
	 */
	public static final String BATCHOPTYPE = "batchOpType";
	/**
	 * 复核失败变量名
	 */
	public static final String VERIFY = "verify";
	/**
	 * 下一环节审批消息
	 */
	public static final String AUDITTIME = "auditTime";

	public static final String SAVEDLOGMARK = "savedLogMark";

	/**
	 * The constant name is abbreviated, while the stored literal is spelled out in full as
	 * "updateQuantitySummaryDone".
	 */
	public static final String UPDATEQSDONE = "updateQuantitySummaryDone";
	/**
	 * 业务流程闭环
	 */
	public static final String SYNCTASKCOMPLATE = "syncTaskComplete";
	/**
	 * 沟通单流程识别变量
	 */
	public static final String ISWORKSBATCHTRANSFER = "isWorksBatchTransfer";
	/**
	 * 业务流程是否为转办 委托模式
	 */
	public static final String ISREPEATERMODEL = "isRepeaterModel";
	/**
	 * 获取单据流程节点上传的附件
	 */
	public static final String PROCATTACHINFOS = "procAttachInfos";
	/**
	 * 是否允许驳回返回不返回
	 */
	public static final String ALLOWREJECTANDGOBACK = "allowRejectAndGoBack";

	/**
	 * 允许驳回返回到指定节点
	 */
	public static final String REJECTBACKTONODE = "rejectBackToNode";
	/**
	 * 主流程的流程类型编号
	 */
	public static final String BUSINESSMODEL = "businessModel";
	/**
	 * 会签表单设置的百分比
	 */
	public static final String PASSPERCENTAGE = "passPercentage";
	/**
	 * 会签表单设置的小数比例
	 */
	public static final String PASSFRACTION = "passFraction";
	/**
	 * 启动时配置的选择方式，是多人会签还是多人或签
	 */
	public static final String PASSTYPE = "passType";
	/**
	 * 是否表单规则
	 */
	public static final String SHOWTHROUGHRULES = "showThroughRules";
	/**
	 * 业务模糊规则类型
	 */
	public static final String THROUGHRULESTYPE = "throughRulesType";
	/**
	 * 业务模糊规则超文本类型内容
	 */
	public static final String RULESCONTENT = "rulesContent";

	/**
	 * 是否满足knownEventKey中条件规则
	 */
	public static final String SATISFIESWAITACTIONSCONDITION = "satisfiesWaitActionsCondition";
	/**
	 * <br>
	 * 节点dyn跳转到指定节点，no为多个diff，分割，无直达mulDyn,<br>
	 * nodeId旧节点会被动态跳转类型替换，无多组机制,<br>
	 * userIds:新节点处理人没有被约数果，没有更改机制
	 */
	public static final String DYNTONODE = "dynToNode";
	/**
	 * <br>
	 * direct_DynamicJump:激活的当前节点id <br>
	 * groupingCondition:参与过该节点的规则组
	 */
	public static final String SRCNODE = "srcNode";

	/**
	 * Bare camel-case keys "nodeId" and "userIds", the same words the DYNTONODE description uses.
	 * "nodeId" is a separate key from NEXTNODEID's "nextNodeId" and from NODETYPE's "nodetype".
	 */
	public static final String NODEID = "nodeId";
	public static final String USERIDS = "userIds";
	/**
	 * <br>
	 * 消息推送<br>
	 * msgType 消息类型：因驳回而发送，shouldEndThisNode 触发异常事件后流程任务消息直接消除<br>
	 */
	public static final String AUTOAUDIT = "autoAudit";

	// 加签---被加签人id
	public static final String ASSIGNEE = "assignee";
	// 加签---被加签人名称
	public static final String ASSIGNEEFORMAT = "assigneeFormat";
	// 加签---当前人id
	public static final String CURRENTPARTICIPANT = "currentParticipant";
	// 值在构建互斥网关条件时，是否改构建枚举字段
	public static final String BUILDENUMMARCOMARK = "buildEnumMarcoMark";
	// 构建时，要找到字段的枚举编码
	public static final String ENUMMARCOCOMBOS = "enumMarcoCombos";

	/**
	 * 表单上配置的超时自动审批
	 */
	public static final String EXPIREAUTOAUDIT = "expireAutoAudit";
	/**
	 * 会签时是否订阅签批情况
	 */
	public static final String SUBSCRIBESIGN = "subscribeSign";
	/**
	 * 动态加签节点允许驳回
	 */
	public static final String DYNAMICREJECT = "dynamicReject";
    /**
     * 业务申请人流程变量
     */
    public static final String BIZAPPLIER = "bizApplier";
    /**
     * 业务申请人名称流程变量
     */
    public static final String BIZAPPLIERNAME = "bizApplierName";
    /**
     * 待办分组字段流程变量
     */
    public static final String GROUPBY = "taskGroupBy";

    /**
     * 节点中定义的终止条件，属于法规识别
     * 枚举值：0:notIn，1:terminaltion
     */
    public static final String NODETERMINATIONORNOTIN = "nodeTerminationOrNotIn";


	// 分支条件变量
	// 并行网关结束条件--应该生存几条分支--结束条件(存储流程实例级)--动态参数
	public static final String JOIN_NOOFSHOULDSURVIVE = "noOfShouldSurvive_forkOut";
	// 并行网关结束条件--已经到达分支总个数--结束条件(存储流程实例级)
	public static final String JOIN_NOOFARRIVED = "noOfArrived";
	// 第一个进入到并行网关分支的executionId(存储流程实例级)
	public static final String JOIN_FIRSTEXECUTIONID = "firstEnterJoinNodeExecution";
	// 多实例任务---用户任务变网关变量
	public static final String FORK_NODEENTERCYCLE = "forkNodeEnterCycle";
	// 记录并行网关退回的key值
	public static final String FORK_REJECTKEY = "forkRejectKey";

	// 并行网关结果变量
	public static final String FORK_RESULT = "forkResult";
	// 并行网关结果值
	public static final String FORK_RESULT_EMPTYVAL = "emptyVal";
	/**
	 * Each of these four literals is the FORK_RESULT key plus a suffix: "forkResult" + "_notIn"
	 * gives FORK_RESULT_NOTIN, and likewise "_approval", "_reject" and "_terminate".
	 * FORK_RESULT_EMPTYVAL ("emptyVal") does not follow that pattern.
	 */
	public static final String FORK_RESULT_NOTIN = "forkResult_notIn";
	public static final String FORK_RESULT_APPROVAL = "forkResult_approval";
	public static final String FORK_RESULT_REJECT = "forkResult_reject";
	public static final String FORK_RESULT_TERMINATE = "forkResult_terminate";

	// 进入某个节点报错 中断事件后续按此节点走
	public static final String ENTER_BOUNDARYERROR_NODEID = "enterBoundaryErrorNodeId";
	// 是否来自中断流程
	public static final String COMEFROM_BOUNDARY = "comeFromBoundary";
	// 不可以撤回的任务列表(支持对于某类型任务捕获异常)
	public static final String CANNOTWITHDRAWTASKS = "canNotWithdrawTasks";
	// 进入环节方式
	public static final String COMINGINWAY = "comingInWay";
	// 动态变更的normal(注意:值等于dynType.normal)
	public static final String DYNTYPE_NORMAL = "normal";
	// 知悉人id
	public static final String TEAMMEMBERIDS = "teamMembers";
	// 知悉人名称
	public static final String TEAMMEMBERNAMES = "teamMemberNames";
	// 拒绝受阻的节点
	public static final String BACKREJECTEDNODE = "backRejectedNode";
	// 终止类型
	public static final String ENDTYPE = "endType";
	// 用户格式
	public static final String USERFORMAT = "userFormat";
	// 待办重定向变量
	public static final String GETNEXTNODE_VARIABLE = "getnextnode_variable";
	// 满足规则key参数
	// 规则条件入参key
	public static final String CONDITIONRULE_KEYENTRY = "conditionRule_keyEntry";
	// 规则条件出参union
	public static final String CONDITIONRULE_UNIONRULE = "conditionRule_unionrule";
	// 请假类型
	public static final String LEAVETYPE = "leaveType";

	// 飞机考勤-流程计算-上下文对象名称
	public static final String PERCOMPUTATION_VARIABLE = "percomputation_ctx";
	// 飞机考勤-流程计算-当前节点名称
	public static final String PERCOMPUTATION_CNODE = "percomputation_currentnode";

	// 跳过节点使用组合参与人
	public static final String SKIPNODEWITHOUTPART = "skipNodeWithoutPart";
	// 动态参数绑定的节点信息
	public static final String DYNNODEINFO = "dynNodeInfo";
	// 获取业务流程动态节点跳转到界面的页面表单标识
	public static final String PAGEPARAMETER = "pageParameter";

	/**
	 * The literal is the short, generic word "attachments". Any other variable named attachments
	 * in the same variable scope would use the same key.
	 */
	public static final String COMPLETETASKPARAMFORATTACHMENTS = "attachments";

	// 任务优先级
	public static final String TASKPRIORITY = "priority";

	// 转化场景
	public static final String EXECUTION_CONVERSION_SCENE = "conversionScene";
	// 操作来源
	public static final String TERMINAL = "terminal";

	/**
	 * Lowercase strings "pc" and "mobile", grouped with TERMIAL_API ("api") under TERMINAL.
	 * Comparing them with String.equals matches "pc" but not "PC".
	 */
	public static final String TERMIAL_PC = "pc";// pc端
	public static final String TERMIAL_MOBILE = "mobile";// 移动端
	// 私有api
	public static final String TERMIAL_API = "api";

	// 任务待办转义
	public static final String BILLTASK_CONVERSION_TASK = "conversionTask";

	// 自动运营平台子流程启动key
	public static final String BIZFLOWCALLACTIVITYKEY = "bizFlowCallActivityKey";

	/**
	 * BIZFLOWSTARTUPEVENTWAY and BIZFLOWSTARTUPOPWAY below hold "event" and "operation". That
	 * "operation" has no underscores, so it differs from the OPERATION key "_operation_".
	 */
	public static final String BIZFLOWSTARTUPWAY = "bizFlowStartUpWay";

	public static final String MEETCLOSINGCONDITIONS = "meetClosingConditions";

	public static final String BIZFLOWSTARTUPEVENTWAY = "event";
	public static final String BIZFLOWSTARTUPOPWAY = "operation";

	/**
	 * Only the constant names carry the EXECUTERESULT_ prefix. The literals "fetchType" and
	 * "value" have no prefix.
	 */
	public static final String EXECUTERESULT_FETCHTYPE = "fetchType";

	public static final String EXECUTERESULT_VALUE = "value";
	// 为了将节点汇总的不通的类型的数据放入同一个对象中
	public static final String AGGREGATIONPKS = "aggregationPks";

	/**
	 * The literal starts with an uppercase letter, unlike most keys here, so a lowercase
	 * "mountOperationNotMatch" is a different string.
	 */
	public static final String MOUNTOPERATIONNOTMATCH = "MountOperationNotMatch";
	public static final String BILLCONVERTYPE = "convertType";
	// 源单异常触发调整时的变量
	public static final String MOUNTBYSRCEXC_FILTEREDFLAG = "mountBySrcExc_filteredFlag";
	public static final String YUNZHIJIA_PARENTAPPROVL = "yzjParentApprovl";

	// 流程中部分信息使用
	public static final String VAR_ENTER_BOUDNRAY_ERRORMESSAGE = "enterBdyErrorMessage";
	/**
	 * Pairs with VAR_ENTER_BOUDNRAY_ERRORMESSAGE, and both literals start with "enterBdy".
	 * VAR_ENTER_BOUDNRAYCOMPENSATE_ERRORCODE extends this to "enterBdyCompensateErrorCode", which
	 * is a separate key.
	 */
	public static final String VAR_ENTER_BOUDNRAY_ERRORCODE = "enterBdyErrorCode";
	// 流程中断事件
	public static final String VAR_ENTER_BOUDNRAYCOMPENSATE_ERRORCODE = "enterBdyCompensateErrorCode";
	/**
	 * The compensation code and message keys are camel case. VAR_COMPENSATION_BACKNODE, however,
	 * uses the all-uppercase literal "BACKSETNODE", which shares no prefix with them.
	 */
	public static final String VAR_COMPENSATION_ERRORCODE = "compensationErrorCode";
	public static final String VAR_COMPENSATION_ERRORMESSAGE = "compensationErrorMessage";
	public static final String VAR_COMPENSATION_BACKNODE = "BACKSETNODE";
	// 是否到达其它流程补偿分支内
	public static final String VAR_ENDOTHERBRANCH = "endOtherBranch";
	// 变量里面的批量补偿单据businesskey
	public static final String VAR_BATCHCOMPENSATEBUSINESSKEY = "batchCompensateBusinesskey";
	// 单据异常延迟处理所用的用户任务/异常触发端点事件id
	public static final String VAR_BATCHCOMPENSATEEVENTSUBSID = "batchCompensateEventSubsId";
	// 触发补偿的点
	public static final String VAR_TRIGGERCOMPENSATIONNODE = "triggerCompensationNode";
	// 触发补偿的执行id
	public static final String VAR_TRIGGERCOMPENSATIONEXECUTEEXE = "triggerCompensationExecuteExe";

	// 删除多实例内的向上path的变量
	public static final String VAR_UPEXCEUTIONS = "upExecutions";
	// 删除多实例内的自己execution的变量(针对前路径已经异常结束)
	public static final String VAR_SELFEXCEUTIONS = "selfExecutions";

	public static final String VAR_BILLEXCEPTIONDELAYHANDLE = "billExceptionDelayHandle";
	// 异常场景
	public static final String VAR_EXCEPTIONSENCE = "exceptionScense";
	// 仅废弃当前的执行实例(拆分结束的时候用上)
	public static final String JUSTABANDONCURRENTEXECUTION = "justAbandonCurrentExecution";

	/**
	 * Plain lowercase words "default", "desc", "asc" and "wftask". String.equals matches "desc"
	 * but not "DESC", so the case of compared input decides the result.
	 */
	public static final String DEFAULT = "default";
	public static final String DESC = "desc";
	public static final String ASC = "asc";
	public static final String WFTASK = "wftask";
	public static final String AGGREGATIONPOINTER = "aggregationPointer";
	// 对应有哪些单据生单了
	public static final String SRCPKS = "srcPks";

	// 记录表达式--期望接收的单据内码
	public static final String EXPECTENTITYNUMBER = "expectEntityNumber";

	// 单据异常后直接废弃的自定义字段
	public static final String PROCESSABANDON = "processAbandon";

	// 云之家节点处理人最初的候选人，在运转过程中，如果存在驳回时。发生最初候选人的变化的时候，其之前接受过待办用户的需要发送消息的人员
	public static final String YZJRECEIVEDTASKUSERS = "yzjReceivedTaskUsers";

	// 云之家发送待办时需要发送到的人员
	public static final String TASKRECEIVERS = "taskReceivers";

	/**
	 * Same literal as NUMBER_OF_INSTANCES at the top of the class. Both constants name one
	 * variable key, so either resolves to the same entry.
	 */
	public static final String NROFINSTANCES = "nrOfInstances";

	// 云之家节点子实例参数
	public static final String YZJSUBINSTNUM = "yzjSubInstNum";
	// 云之家会签投票中同意票数
	public static final String YZJCONSENTVOTENUM = "yzjConsentVoteNum";

	/**
	 * SENSITIVEFIELDINFOCHANGE is the SENSITIVEFIELDINFO literal with "change" appended. They are
	 * separate keys, though a prefix match on "sensitivefieldinfo" would match both.
	 */
	public static final String SENSITIVEFIELDINFOCHANGE = "sensitivefieldinfochange";
	public static final String SENSITIVEFIELDINFO = "sensitivefieldinfo";
	// 允许发送待办redis消息
	public static final String ALLOWSENDTASKRECEIVEDMSG = "allowSendTaskReceivedMsg";
	// 不允许发送待办消息，作用于有些节点驳回带着跳过，只有跳过的那个节点--避免前一节点待办
	public static final String ISNOTALLOWSENDTODO = "isNotAllowSendTodo";

	/**
	 * The literal is the DYNTYPE_REJECTTOFORKINNER value "rejectToForkInner" plus "AndSkip", so it
	 * is a distinct string from that dynType.
	 */
	public static final String NODE_REJECTTOFORKINNERANDSKIP = "rejectToForkInnerAndSkip";
	/**
	 * The literal is just "skipNode", which is a prefix of SKIPNODEWITHOUTPART's
	 * "skipNodeWithoutPart". The two are still separate keys.
	 */
	public static final String REJECTTOFORKINNERSKIPNODE = "skipNode";

	// 处理方式
	public static final String HANDLEWAY = "handleWay";
	public static final String BATCHAGREE = "batchagree";
	public static final String BATCHREJECT = "batchreject";
	// 批量同意/拒绝弹框，选择同意/拒绝的框，点击确定
	public static final String AGREEAPI = "agreeapi";
	/**
	 * Follows AGREEAPI's pattern of an action word plus "api": "reject" + "api", and on the next
	 * line "terminate" + "api".
	 */
	public static final String REJECTAPI = "rejectapi";
	public static final String TERMINATEAPI = "terminateapi";
	/**
	 * 微服务变量
	 */
	public static final String MICROSERVICE_VARIABLESKEY = "microservice_variablesid";

	/**
	 * Despite the DYNTYPE_ prefix, it sits apart from the other dynType literals above and is all
	 * lowercase: "processrestart".
	 */
	public static final String DYNTYPE_RESTART = "processrestart";

	// 云之家正常驳回，会驳回到指定节点，然后下次执行不跳过
	public static final String YUNZHIJIA_REJECTBACKNOTSKIP = "yunZhiJiaNodeRejectBackNotSkip";

	public static final String DECISIONSCENE = "decisionscene";
	// ---------------------动态地址变量----------------------------------------------------------
	/**
	 * 当前流程实例id
	 */
	public static final String ADDRESS_CURPROCINSID = "curprocessinstanceid";

	/**
	 * 新的流程定义id
	 * 
	 */
	public static final String ADDRESS_NEWPROCDEFID = "newprocessdefinitionid";
	/**
	 * 业务主键
	 */
	public static final String ADDRESS_BUSINESSKEY = "addressbusinesskey";

	/**
	 * 当前流程定义id
	 * 
	 */
	public static final String ADDRESS_CURPROCDEFID = "curprocessdefinitionid";

	/**
	 * 方案id
	 * 
	 */
	public static final String ADDRESS_NEWSCHEMEID = "newschmeid";

	/**
	 * 是否预审
	 */
	public static final String ISPRECOMPUTATOR = "isPreComputator";

	/**
	 * 云之家环节处理表单结果编号
	 */
	public static final String YUNZHIJIARESULTNUMBER = "yunzhijiaResultNumber";
	/**
	 * 云之家作业id
	 */
	public static final String JOBID = "jobId";

	/**
	 * 待处理工作是否公开对应flow页面中的变量
	 */
	public static final String AUTOCOORDINATEISPUBLIC = "autoCoordinateIsPublic";

	/**
	 * 待处理工作拥有人对应flow页面中的变量
	 */
	public static final String AUTOCOORDINATEOWNERID = "autoCoordinateOwnerId";

	/**
	 *代理人变量
	 */
	public static final String YUNZHIJIA_TRUSTEEIDS = "trusteeIds";

	/**
	 * 委托人和代理人同时存在
	 */
	public static final String YUNZHIJIA_ASSIGNORIDANDDELEGATE = "assignorIdAndDelegate";
	// 不会重启的节点
	public static final String NOTRESTARTADDRESS = "notrestartaddress";

	// 是否开启二开
	public static final String ENABLEGENERATETARGET = "enableGenerateTarget";
	// 是否开启底稿企业签名
	public static final String SIGNATURE = "signature";
	// 二开的多种节点属性
	public static final String DYNNODEPROPERTY = "dynNodeProperty";

	/**
	 * Each literal is "rejectToParentProcess_" followed by a base key. With NEXTNODEID
	 * ("nextNodeId") and REJECTPARTICIPANT ("rejectParticipant") the suffix matches exactly.
	 * NEXTNODEDEALPERSON, however, is "nextnodedealperson" while the suffix here is
	 * "nextNodeDealPerson", so joining the prefix to that base constant would not give this key.
	 */
	public static final String REJECTTOPARENTPROCESS_VARIABLESMAP = "rejectToParentProcess_variablesMap";// 驳回跳转到父流程变量-变量集合
	public static final String REJECTTOPARENTPROCESS_NEXTNODEID = "rejectToParentProcess_nextNodeId";// 驳回跳转到父流程变量-下级环节nodeid
	public static final String REJECTTOPARENTPROCESS_NEXTNODEDEALPERSON = "rejectToParentProcess_nextNodeDealPerson";// 驳回跳转到父流程变量-下级环节处理人员
	public static final String REJECTTOPARENTPROCESS_REJECTPARTICIPANT = "rejectToParentProcess_rejectParticipant";// 驳回跳转到父流程变量-拒绝参数
	// 废弃调用活动的总个数
	public static final String ABANDONCALLACTIVITY_TOTALNUM = "abandonCallActivity_totalNum";
	/**
	 * 完全成功的个数
	 */
	public static final String ABANDONCALLACTIVITY_COMPLETEDNUM = "abandonCallActivity_completedNum";
	
	/**
	 * 已发出但未完全
	 */
	public static final String ABANDONCALLACTIVITY_NOTCOMPLETEDKEYLIST = "abandonCallActivity_notCompletedKeyList";
	
	/**
	 * 触发的执行链id
	 */
	public static final String ABANDONCALLACTIVITY_TRIGGEREXECUTIONID = "abandonCallActivity_triggerExecutionId";

	/**
	 * 单据储存到流程变量中的原流程单据审批发起流程实例id变量
	 */
	public static final String AUDITABORT_SOURCEPROCESSINSTANCEID = "auditAbort_sourceProcessInstanceId";

	/**
	 * 单据储存到流程变量中，触发流程abandon后传入的eventSubscriptionEntity.triggerExecutionId
	 */
	public static final String	AUDITABORT_PROCINSTID_TRIGGEREXECUTIONID = "triggerExecutionId";
	
	/**
	 * 强控终止场景
	 */
	public static final String ABORTBYPARENTPROCESSABORT = "abortByParentProcessAbort";
}
