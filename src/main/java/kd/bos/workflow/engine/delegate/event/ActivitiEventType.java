/*
 * Enumerates the engine's event types, covering entity lifecycle, timers, message jobs,
 * activities, tasks, process instances and business execution. Each constant stores a code string
 * and a MultiLangEnumBridge that holds default Chinese text, a resource ID and a system type; in
 * every constant declared here, the code equals the constant name. The instance getName resolves
 * that text through ResManager and WFErrorCode, and the static getName first finds the constant
 * whose code matches. getTypesFromString turns a comma-separated list of constant names into an
 * array and rejects unknown names. Many texts contain format placeholders, and getName leaves them
 * unfilled.
 */
package kd.bos.workflow.engine.delegate.event;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.engine.MultiLangEnumBridge;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFIllegalArgumentException;

import org.apache.commons.lang.StringUtils;

/**
 * 表示所有可用事件类型的枚举
 * 
 * 
 */
public enum ActivitiEventType {
	
	/**
	 *  创建新实体时抛出。实体包含在事件中
	 */
	ENTITY_CREATED(
			"ENTITY_CREATED",
			new MultiLangEnumBridge("创建新实体",
					"ActivitiEventType_1", "bos-wf-engine")),
	
	/**
	 *  实体被创建并且所有属性被设置时被调用
	 */
	ENTITY_INITIALIZED(
			"ENTITY_INITIALIZED",
			new MultiLangEnumBridge("实体初始化",
					"ActivitiEventType_2", "bos-wf-engine")),
	
	/**
	 *  实体更新时调用
	 */
	ENTITY_UPDATED(
			"ENTITY_UPDATED",
			new MultiLangEnumBridge("实体更新",
					"ActivitiEventType_3", "bos-wf-engine")),
	
	/**
	 * 实体删除的时被调用
	 */
	ENTITY_DELETED(
			"ENTITY_DELETED",
			new MultiLangEnumBridge("实体删除",
					"ActivitiEventType_4", "bos-wf-engine")),
	
	/**
	 *  实体暂停时调用。比如，流程定义或流程实例被暂停，<code>PROCESS_CANCELLED</code>事件可能被调用
	 */
	ENTITY_SUSPENDED(
			"ENTITY_SUSPENDED",
			new MultiLangEnumBridge("实体挂起",
					"ActivitiEventType_5", "bos-wf-engine")),
	
	/**
	 * 实体激活时调用。比如，流程定义或流程实例被激活，<code>PROCESS_CANCELLED</code>事件可能被调用
	 */
	ENTITY_ACTIVATED(
			"ENTITY_ACTIVATED",
			new MultiLangEnumBridge("实体激活",
					"ActivitiEventType_6", "bos-wf-engine")),

	/**
	 * 定时线程根据数据库中的定时任务的时间，对线程池进行调度，在调度之前，抛出该事件
	 */
	TIMER_SCHEDULED(
			"TIMER_SCHEDULED",
			new MultiLangEnumBridge("定时调度准备",
					"ActivitiEventType_7", "bos-wf-engine")),
	
	/**
	 * 线程池执行定时任务，在定时任务结束后，抛出该事件
	 */
	TIMER_FIRED(
			"TIMER_FIRED",
			new MultiLangEnumBridge("定时触发",
					"ActivitiEventType_8", "bos-wf-engine")),
	
	
	/**
	 * 基础消息/消息初次落库的时候校验失败
	 */
	JOB_ILLEGAL(
			"JOB_ILLEGAL",
			new MultiLangEnumBridge("消息[%1$s][%2$s]校验失败",
					"ActivitiEventType_9", "bos-wf-engine")),
	/**
	 * 基础消息/消息初次落库的时候校验成功
	 */
	JOB_CREATE(
			"JOB_CREATE",
			new MultiLangEnumBridge("消息[%1$s][%2$s]创建成功",
					"ActivitiEventType_10", "bos-wf-engine")),
	/**
	 * 消息从from表移除到中间表，准备调用发送接口
	 */
	JOB_SCHEDULE(
			"JOB_SCHEDULE",
			new MultiLangEnumBridge("消息[%1$s][%2$s]准备发送MQ",
					"ActivitiEventType_11", "bos-wf-engine")),
	
	
	/**
	 * 消息发送成功   
	 */
	JOB_SENDED(
			"JOB_SENDED",
			new MultiLangEnumBridge("消息[%1$s][%2$s]已经发送",
					"ActivitiEventType_12", "bos-wf-engine")),
	
	/**
	 * 消息从MQ接收/开始执行的地方
	 */
	JOB_PREPAREHANDLE(
			"JOB_PREPAREHANDLE",
			new MultiLangEnumBridge("消息[%1$s][%2$s]从MQ接收,准备执行",
					"ActivitiEventType_13", "bos-wf-engine")),
	/**
	 * 消息通过循环执行的方式执行
	 */
	JOB_EXECUTIONING(
			"JOB_EXECUTIONING",
			new MultiLangEnumBridge("消息[%1$s][%2$s]执行中",
					"ActivitiEventType_14", "bos-wf-engine")),
	/**
	 * 消息执行成功
	 */
	JOB_EXECUTION_SUCCESS(
			"JOB_EXECUTION_SUCCESS",
			new MultiLangEnumBridge("消息[%1$s][%2$s]执行成功",
					"ActivitiEventType_15", "bos-wf-engine")),
	/**
	 * 消息执行失败
	 */
	JOB_EXECUTION_FAILURE(
			"JOB_EXECUTION_FAILURE",
			new MultiLangEnumBridge("消息[%1$s][%2$s]执行失败",
					"ActivitiEventType_16", "bos-wf-engine")),
	/**
	 * 消息执行时异常，移动到重试表
	 */
	JOB_MOVEFROMJOBTOTIMERJOB(
			"JOB_MOVEFROMJOBTOTIMERJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]移动到重试表",
					"ActivitiEventType_17", "bos-wf-engine")),
	/**
	 * 重试消息
	 */
	JOB_MOVEFROMTIMERJOBTOJOB(
			"JOB_MOVEFROMTIMERJOBTOJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]激活重试",
					"ActivitiEventType_18", "bos-wf-engine")),
	/**
	 * 消息进入异常处理中心
	 */
	JOB_MOVETODEADLETTERJOB(
			"JOB_MOVETODEADLETTERJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]移动到异常中心",
					"ActivitiEventType_19", "bos-wf-engine")),
	/**
	 * 消息从异常处理中心激活
	 */
	JOB_MOVEFROMDEADLETTERTOJOB(
			"JOB_MOVEFROMDEADLETTERTOJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]从异常中心激活",
					"ActivitiEventType_20", "bos-wf-engine")),
	/**
	 * 消息进入挂起列表
	 */
	JOB_MOVETOSUSPENDJOB(
			"JOB_MOVETOSUSPENDJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]挂起",
					"ActivitiEventType_21", "bos-wf-engine")),
	/**
	 * 消息从挂起状态激活
	 */
	JOB_MOVESUSPENDJOBTOJOB(
			"JOB_MOVESUSPENDJOBTOJOB",
			new MultiLangEnumBridge("消息[%1$s][%2$s]从挂起状态激活",
					"ActivitiEventType_22", "bos-wf-engine")),
	/**
	 * 消息被撤销
	 */
	JOB_CANCELED(
			"JOB_CANCELED",
			new MultiLangEnumBridge("消息[%1$s][%2$s]删除",
					"ActivitiEventType_23", "bos-wf-engine")),
	/**
	 * 消息尚未发送时，消息锁定者被更改
	 */
	JOB_UPDATEOWNER(
			"JOB_UPDATEOWNER",
			new MultiLangEnumBridge("消息[%1$s][%2$s]未发送，更新锁定者",
					"ActivitiEventType_24", "bos-wf-engine")),
	/**
	 * 消息完成
	 */
	JOB_EXECUTION_FINISH(
			"JOB_EXECUTION_FINISH",
			new MultiLangEnumBridge("消息完成",
					"ActivitiEventType_25", "bos-wf-engine")),

	/**
	 * job完成执行测试计划。
	 */
	JOB_FINISH_DOTESTINGPLAN(
			"JOB_FINISH_DOTESTINGPLAN",
			new MultiLangEnumBridge("job完成执行测试计划。",
					"ActivitiEventType_26", "bos-wf-engine")),

	/**
	 * 类型的事件是一个自定义事件
	 */
	CUSTOM(
			"CUSTOM",
			new MultiLangEnumBridge("自定义",
					"ActivitiEventType_27", "bos-wf-engine")),
	
	/**
	 * 创建流引擎时抛出事件
	 */
	ENGINE_CREATED(
			"ENGINE_CREATED",
			new MultiLangEnumBridge("引擎启动",
					"ActivitiEventType_28", "bos-wf-engine")),
	
	/**
	 * 关闭流引擎前抛出事件
	 */
	ENGINE_CLOSED(
			"ENGINE_CLOSED",
			new MultiLangEnumBridge("引擎关闭",
					"ActivitiEventType_29", "bos-wf-engine")),
	
	/**
	 * 节点开始执行
	 */
	ACTIVITY_STARTED(
			"ACTIVITY_STARTED",
			new MultiLangEnumBridge("节点“%s”开始执行。",
					"ActivitiEventType_30", "bos-wf-engine")),

	/**
	 * 节点执行完成
	 */
	ACTIVITY_COMPLETED(
			"ACTIVITY_COMPLETED",
			new MultiLangEnumBridge("节点“%s”执行完成。",
					"ActivitiEventType_31", "bos-wf-engine")),

	/**
	 * 表示当一项活动被取消时引发事件。例如，当用户任务(如非中断子流程)边界上的非中断事件触发时，就会发生这种情况。
	 * 中断事件可能取消一个或多个活动(在并行的情况下)。ACTIVITY_CANCELLED事件在每个被取消的活动上触发。
	 */
	ACTIVITY_CANCELLED(
			"ACTIVITY_CANCELLED",
			new MultiLangEnumBridge("节点“%s”取消执行。",
					"ActivitiEventType_32", "bos-wf-engine")),

	/**
	 * 表示在捕获事件上使用信号发出事件，并且当信号到达运行流程实例中的事件时触发。
	 */
	ACTIVITY_SIGNALED(
			"ACTIVITY_SIGNALED",
			new MultiLangEnumBridge("%1$s激活信号“%2$s”。",
					"ActivitiEventType_33", "bos-wf-engine")),
	
	/**
	 * 开始补偿
	 */
	ACTIVITY_COMPENSATE(
			"ACTIVITY_COMPENSATE",
			new MultiLangEnumBridge("节点[%s]补偿",
					"ActivitiEventType_34", "bos-wf-engine")),

	/**
	 * 表示捕获事件上的消息，并在消息事件到达运行流程实例时触发。它不表示部分流程实例收到的消息。例如，它不会在接收任务之前或事件子流程开始时就已经存在的消息事件时触发
	 */
	ACTIVITY_MESSAGE_RECEIVED(
			"ACTIVITY_MESSAGE_RECEIVED",
			new MultiLangEnumBridge("%1$s激活消息“%2$s”。",
					"ActivitiEventType_35", "bos-wf-engine")),

	/**
	 * 在错误事件被捕获的时候被触发，被捕获的错误事件应该可以找到的ActivitiErrorEvent事件
	 */
	ACTIVITY_ERROR_RECEIVED(
			"ACTIVITY_ERROR_RECEIVED",
			new MultiLangEnumBridge("节点[%s]错误接受",
					"ActivitiEventType_36", "bos-wf-engine")),
	
	/**
	 * 事件将在一个序列流被调用一个流程实例，使用模版实例ID(流程定义实例可能有多个进程实例)
	 */
	SEQUENCEFLOW_TAKEN(
			"SEQUENCEFLOW_TAKEN",
			new MultiLangEnumBridge("线[%s]流转",
					"ActivitiEventType_37", "bos-wf-engine")),

	/**
	 * 在发现没有处理程序时抛出错误事件(被捕获)
	 */
	UNCAUGHT_BPMN_ERROR(
			"UNCAUGHT_BPMN_ERROR",
			new MultiLangEnumBridge("模型异常",
					"ActivitiEventType_38", "bos-wf-engine")),
	
	/**
	 * 创建一个新的任务事件，任务包含在实体中，该事件在完成所有任务构造和TaskInvocation期间前被调用。
	 */
	TASK_CREATED(
			"TASK_CREATED",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已创建",
					"ActivitiEventType_39", "bos-wf-engine")),
	
	/**
	 * Task deletion event. Its resource ID ActivitiEventType_39_2 differs from TASK_CREATED's
	 * ActivitiEventType_39, so each resolves its own text. As with TASK_CREATED, the text takes
	 * two positional placeholders, %1$s and %2$s.
	 */
	TASK_DELETED(
			"TASK_DELETED",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已删除",
					"ActivitiEventType_39_2", "bos-wf-engine")),
	/**
	 * 创建已创建的任务事件，任务将被分配，并包含在实体中
	 */
	TASK_ASSIGN(
			"TASK_ASSIGN",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已分配",
					"ActivitiEventType_39_1", "bos-wf-engine")),
	
	
	/**
	 * 一个任务完成，即被执行完成操作。
	 */
	TASK_COMPLETED(
			"TASK_COMPLETED",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已完成",
					"ActivitiEventType_40", "bos-wf-engine")),
	
	
	/**
	 * 任务转交
	 */
	TASK_TRANSFER(
			"TASK_TRANSFER",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已转交",
					"ActivitiEventType_41", "bos-wf-engine")),


	/**
	 * 任务转交撤销
	 */
	TASK_WITHDRAWTRANSFER(
			"TASK_WITHDRAWTRANSFER",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已撤销转交",
					"ActivitiEventType_42", "bos-wf-engine")),
	
	/**
	 * 任务跳过
	 */
	TASK_SKIP(
			"TASK_SKIP",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已跳过",
					"ActivitiEventType_43", "bos-wf-engine")),	
	
	/**
	 * 任务协办
	 */
	TASK_COORDINATE(
			"TASK_COORDINATE",
			new MultiLangEnumBridge("任务[%1$s][%2$s]已协办",
					"ActivitiEventType_44", "bos-wf-engine")),

	/**
	 * 委托关系创建事件
	 */
	TASK_DELEGATE(
			"TASK_DELEGATE",
			new MultiLangEnumBridge("任务委托关系分配",
					"ActivitiEventType_54", "bos-wf-engine")),
	
	/**
	 * 任务委托关系回收事件
	 */
	TASK_DELEGATERESUME(
			"TASK_DELEGATERESUME",
			new MultiLangEnumBridge("任务委托关系收回",
					"ActivitiEventType_54_1", "bos-wf-engine")),
	
	
	/**
	 * 任务撤回时 执行删除当前任务
	 */
	TASKWITHDRAW_DELETE(
			"TASKWITHDRAW_DELETE",
			new MultiLangEnumBridge("任务撤回时执行删除当前任务",
					"ActivitiEventType_55", "bos-wf-engine")),
	
	
	/**
	 * 任务撤回时 执行恢复历史任务
	 */
	TASKWITHDRAW_RESTORE(
			"TASKWITHDRAW_RESTORE",
			new MultiLangEnumBridge("任务撤回时执行恢复历史任务",
					"ActivitiEventType_56", "bos-wf-engine")),	

	/**
	 * 任务自动审批
	 */
	TASK_AUTOAUDIT(
			"TASK_AUTOAUDIT",
			new MultiLangEnumBridge("任务自动审批",
					"ActivitiEventType_57", "bos-wf-engine")),
	
	/**
	 * 进入异常边界节点
	 */
	NODE_ENTERBOUNDARYERROR(
			"NODE_ENTERBOUNDARYERROR",
			new MultiLangEnumBridge("进入异常边界节点[%1$s][%2$s]",
					"ActivitiEventType_46", "bos-wf-engine")),	
	
	/**
	 *流程实例启动事件
	 */
	PROCESS_STARTED(
			"PROCESS_STARTED",
			new MultiLangEnumBridge("流程实例“%s”启动。",
					"ActivitiEventType_47", "bos-wf-engine")),
	
	/**
	 *流程实例删除事件
	 */
	PROCESS_DELETE(
			"PROCESS_DELETE",
			new MultiLangEnumBridge("流程实例[%s]删除",
					"ActivitiEventType_57_1", "bos-wf-engine")),

	/**
	 *流程实例从 PROCESS_STARTED  状态 流转到 PROCESS_COMPLETED 状态,表明（正常完成，草稿，异常停止，异常结束）
	 */
	PROCESS_COMPLETED(
			"PROCESS_COMPLETED",
			new MultiLangEnumBridge("流程实例[%s]完成",
					"ActivitiEventType_48", "bos-wf-engine")),

	/**
	 * 流程实例异常结束事件
	 */
	PROCESS_COMPLETED_WITH_ERROR_END_EVENT(
			"PROCESS_COMPLETED_WITH_ERROR_END_EVENT",
			new MultiLangEnumBridge("流程实例“%s”异常结束。",
					"ActivitiEventType_49", "bos-wf-engine")),
	/**
	 *流程实例异常停止事件
	 */
	PROCESS_CANCELLED(
			"PROCESS_CANCELLED",
			new MultiLangEnumBridge("流程实例[%s]终止",
					"ActivitiEventType_50", "bos-wf-engine")),

	/**
	 * Business execution success event, whose text has one %s placeholder. The constant list ends
	 * at the semicolon after BUSINESS_EXECUTE_FAIL, so a constant added after that one must take
	 * over the semicolon.
	 */
	BUSINESS_EXECUTE_SUCCESS(
					"BUSINESS_EXECUTE_SUCCESS",
					new MultiLangEnumBridge("业务“%s”执行成功。",
							"ActivitiEventType_51", "bos-wf-engine")),
	/**
	 *业务执行失败
	 */
	BUSINESS_EXECUTE_FAIL(
			"BUSINESS_EXECUTE_FAIL",
			new MultiLangEnumBridge("业务“%1$s”执行失败，失败原因“%2$s”。",
					"ActivitiEventType_52", "bos-wf-engine"));
	
	

	/**
	 * Zero-length array passed to List.toArray only to fix the runtime element type. When the list
	 * is empty, ArrayList.toArray returns this very instance, so an empty result from
	 * getTypesFromString is this shared array.
	 */
	public static final ActivitiEventType[] EMPTY_ARRAY = new ActivitiEventType[] {};
	
	/**
	 * Parses a comma-separated list of constant names, keeping input order and duplicates.
	 * Matching is exact and case-sensitive, and spaces are not trimmed. So
	 * "TASK_CREATED,TASK_COMPLETED" yields both types, while "TASK_CREATED, TASK_COMPLETED" throws
	 * on " TASK_COMPLETED". Null or empty input gives an empty array.
	 */
	public static ActivitiEventType[] getTypesFromString( String string ){
		List<ActivitiEventType> result = new ArrayList<>();
		if( string != null && !string.isEmpty() ){
			// StringUtils.split treats adjacent commas as one separator and drops empty tokens. So
			// "CUSTOM,,ENGINE_CREATED" yields two types, and "," yields none.
			String[] split = StringUtils.split(string, ",");
			for( String typeName : split ){
				boolean found = false;
				// Does a linear scan of values() for each token. values() builds a fresh array on
				// every call, so the work is the token count times the constant count.
				for( ActivitiEventType type : ActivitiEventType.values() ){
					// Compares against name(), not getCode(). The two agree for every constant
					// here, but a constant whose code differed would still be matched only by its
					// name.
					if( typeName.equals(type.name()) ){
						result.add(type);
						found = true;
						break;
					}
				}
				// The first unknown token aborts the whole parse with WFIllegalArgumentException.
				// Types already matched are discarded and never returned partially.
				if( !found ){
					throw new WFIllegalArgumentException("Invalid event-type: "+typeName);
				}
			}
			// Example: "PROCESS_STARTED,PROCESS_STARTED" returns a two-element array that holds
			// the same constant twice.
			return result.toArray(EMPTY_ARRAY);
		}
		
		return result.toArray(EMPTY_ARRAY);
	}
	
	/**
	 * Code string that getCode returns and the static getName matches against. The two-argument
	 * constructor sets it once per constant.
	 */
	private String code = null;
	/**
	 * Supplies the default text, resource ID and system type that the instance getName passes to
	 * ResManager.
	 */
	private MultiLangEnumBridge bridge = null;
	private ActivitiEventType(){
		
	}

	/**
	 * Used by every constant declared above. It stores both arguments as given, with no null
	 * check.
	 */
	ActivitiEventType(String code, MultiLangEnumBridge bridge){
		this.code = code;
		this.bridge = bridge;
	}
	
	/**
	 * For each constant here this equals name(); for example, TASK_SKIP.getCode() is "TASK_SKIP".
	 */
	public String getCode(){
		return code;
	}
	/**
	 * Reverse lookup from a code to a localized name, done by scanning values(). It returns null
	 * for a null code or for a code that matches no constant. For example,
	 * getName("TASK_COMPLETED") returns TASK_COMPLETED's resolved text with its two placeholders
	 * unfilled. getName("task_completed") returns null because the equals comparison is
	 * case-sensitive.
	 */
	public static String getName(String code){
		if(code == null){
			return null;
		}else{
			for(ActivitiEventType eventType : ActivitiEventType.values()){
				if(code.equals(eventType.getCode())){
					return eventType.getName();
				}
			}
		}
		return null;
	}
	
	/**
	 * Passes the bridge's description, resource ID and system type to ResManager, then reduces the
	 * resulting LocaleString to one String with WFErrorCode.getAdminLangError. Placeholders such
	 * as %1$s stay in the result, so a caller that needs the final text must format it.
	 */
	public String getName(){
		LocaleString description = ResManager.getLocaleString(
				bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
		return WFErrorCode.getAdminLangError(description);
	}
}
