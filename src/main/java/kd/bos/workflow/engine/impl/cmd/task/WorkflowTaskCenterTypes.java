/*
 * Holds string constants shared by task-center code: category keys for pending, handled and
 * applied lists, message kinds, and wf_ entity names. The class only carries constants and cannot
 * be instantiated.
 */
package kd.bos.workflow.engine.impl.cmd.task;

public class WorkflowTaskCenterTypes {

	public static final String TOHANDLE = "toHandle";
	public static final String HANDLED = "handled";
	public static final String APPLYED = "applyed";
	public static final String TOAPPLY = "toApply";
	public static final String BUSINESSKEY = "businesskey";
	public static final String DYNAPPLY = "dynApply";
	// 转交待办
	public static final String TRANSFERTOHANDLE = "transferToHandle";
	// 委托待办
	public static final String DELEGATETOHANDLE = "delegateToHandle";
	// 传阅待办
	public static final String FOLDTOHANDLE = "foldToHandle";
	// 传阅（沟通）已办
	public static final String FOLDHANDLED = "foldHandled";
	// 转交已办
	public static final String TRANSFERHANDLED = "transferHandled";
	// 委托已办
	public static final String DELEGATEHANDLED = "delegateHandled";
	public static final String MESSAGE = "message";
	public static final String WARNING = "warning";
	public static final String ALARM = "alarm";
	public static final String NOTICE = "notice";
	public static final String ACTIVITY = "activity";
	/**
	 * These names follow the same wf_ form as the entities the withdraw command deletes from.
	 */
	public static final String TASK = "wf_task";
	public static final String HITASKINST = "wf_hitaskinst";
	public static final String HIPROCINST = "wf_hiprocinst";
	public static final String EXECUTION = "wf_execution";

	/**
	 * The private constructor blocks instantiation, so the constants are used only through the
	 * class.
	 */
	private WorkflowTaskCenterTypes() {
	}
}
