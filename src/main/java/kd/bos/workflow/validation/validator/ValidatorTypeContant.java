package kd.bos.workflow.validation.validator;

/**
 * 验证器类型
 * 
 *
 */
public class ValidatorTypeContant {

	/**
	 * 验证流程引擎
	 */
	public static final String PROCESS = "process";

	/**
	 * 验证用户任务节点
	 */
	public static final String USERTASK = "UserTask";

	/**
	 * 验证自动任务节点
	 */
	public static final String AUTOTASK = "AutoTask";


	/**
	 * 验证云之家任务节点
	 */
	public static final String YUNZHIJIATASK = "YunzhijiaTask";
	
	/**
	 * 审批任务
	 */
	public static final String AUDITTASK = "AuditTask";


	/**
	 * 	开始节点
	 */
	public static final String STARTSIGNALEVENT = "StartSignalEvent";

	/**
	 * 	结束节点
	 */
	public static final String ENDNONEEVENT = "EndNoneEvent";

	/**
	 * 连线
	 */
	public static final String SEQUENCEFLOW = "SequenceFlow";

	/**
	 * 边界错误事件
	 */
	public static final String BOUNDARYERROREVENT = "BoundaryErrorEvent";
	
	/**
	 * 数据规则
	 */
	public static final String DATA = "data";
	
	/**
	 * 影像审核节点
	 */
	public static final String SSCAPPROVE = "SSCApprove";

}
