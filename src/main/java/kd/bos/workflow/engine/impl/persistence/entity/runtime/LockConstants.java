/*
 * Defines lock key templates for the workflow engine, one per guarded operation, each built from a
 * "wf/" prefix, an operation segment and usually one %s placeholder for the locked id. The
 * operation segment keeps keys of different operations apart even when they share an id. The
 * templates use String.format syntax, so the id is filled in with String.format.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

/**
 * 加锁的起始前缀
 */
public class LockConstants {

	/**
	 * Example: String.format(TASKCOMPLETE, 1001L) yields "wf/taskcomplete/1001", a key scoped to
	 * that single task id.
	 */
	public static final String TASKCOMPLETE = "wf/taskcomplete/%s";

	public static final String UPDATEPARTICIPANT = "wf/updateparticipant/%s";

	public static final String COMPENSATIONTASK = "wf/compensationtask/%s";

	public static final String TASKJUMP = "wf/taskjump/%s";

	public static final String JOBEXECUTE = "wf/jobexecute/%s";
	
	public static final String LOCKJOB = "wf/lockjob/%s";
	
	/**
	 * Two placeholders, filled in order; formatting with only one argument makes String.format
	 * throw MissingFormatArgumentException.
	 */
	public static final String TASKMODELOPERATE = "wf/taskmodeloperate/%s/%s";

	public static final String ACQUIREJOB = "wf/acquireJob/%s";

	public static final String MOVETODEADLETTERJOB = "wf/movetodeadjob/%s";

	public static final String MOVETOEXECUTABLEJOB = "wf/movtojob/%s";

	/**
	 * No placeholder, so this string is already a complete key shared by every caller rather than
	 * one key per id.
	 */
	public static final String MOVETIMERJOBSTOEXECUTE = "wf/movetimerJobsToExecute";
	
	public static final String ADDRESSING = "wf/addressing/%s/%s";
	
	public static final String TESTINGPLANMULTIINSTNODE = "wf/testingPlanMultiInstNode/%s";
	
	public static final String MODIFYMULTIINSTVARIABLE = "wf/modifyMultiInstVariable/%s";
	
	public static final String EXPIREOPERATION = "wf/expireOperation/%s";

	public static final String NODEJOIN = "wf/nodeJoin/%s";

	public static final String SCHEME_IMPORT = "wf/schemeImport/%s";

	/**
	 * 激活-死信任务
	 */
	public static final String ACTIVATEDEADLETTERJOB = "wf/activatedeadjob/%s";
	/**
	 *  激活-流程实例ID
	 */
	public static final String ACTIVATEPROCINSTID = "wf/activateprocinst/%s";

	/**
	 * Also has two placeholders filled in order, like TASKMODELOPERATE and ADDRESSING.
	 */
	public static final String PROCESSJOIN = "wf/processJoin/%s/%s";
	/**
	 * 通过任务更新任务信息和参与者
	 */
	public static final String UPDATETASKINFOANDPARTICIPANT = "wf/updatetaskandparticipant/%s";
	/**
	 * 创建流程分类的锁
	 */
	public static final String CREATEPROCESSCATEGORY = "wf/createProcessCategory/%s";
	/**
	 * 更新流程图中的备注
	 */
	public static final String UPDATECOMMENT = "wf/updatecomment/%s";

	/**
	 * 添加流程图中的形状记录
	 */
	public static final String ADDTRDCOMMENT = "wf/addtrdcomment/%s";

	/**
	 * 更新流程图中的形状记录
	 */
	public static final String UPDATETRDCOMMENT = "wf/updatetrdcomment/%s";
	/**
	 * 业务锁KEY
	 */
	public static final String BIZLOCKKEY = "wf/bizlock/%s";
	/**
	 * 自动传阅
	 */
	public static final String AUTOCIRCULATE = "wf/autoCirculate/%s";

	/**
	 * 自动测试日志的锁key
	 */
	public static final String AUTOTESTLOCKKEY = "wf/autotest/%s";

	/**
	 * 历史流程分析任务锁
	 */
	public static final String ANALYSISLOCKKEY = "wf/analysis/%s";
	/**
	 * 终止流程的锁
	 */
	public static final String TERMINATEPROCESSLOCKKEY = "wf/terminateProcess/%s";
	/**
	 * 单据流程异常时创建任务的锁
	 */
	public static final String BILLEXCEPTIONCREATETASK = "wf/billExceptionCreateTask/%s";
	/**
	 *  更新异步会签加签任务，防止并发
	 */
	public static final String UPDATECONCURRENTDATA = "wf/updateConcurrentData/%s";
	/**
	 *  更新参与人信息时为了避免并发操作
	 */
	public static final String UPDATETOHANDLEGROUP = "wf/updateToHandleGroup/%s";
	/**
	 *  当前节点能否驳回的锁
	 */
	public static final String CANREJECT = "wf/canReject/%s";
}
