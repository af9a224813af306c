package kd.bos.workflow.engine.task;

/**
 *
 * 用来表示one to many 的关系 <br>
 * 1，userId是关联的人员id
 * <br>
 * 如果type代表的是参与者，那么userId代表的是参与者id的一个人员id。但是如果type代表的是参与者对象，userId代表的是关联的对象id
 */
public interface IdentityLink {
	
	/**
	 * 类型
	 */
	String getType();

	/**
	 * 人员id
	 */
	Long getUserId();

	/**
	 * 当前任务id
	 */
	Long getTaskId();

	/**
	 * 流程定义id
	 */
	Long getProcessDefinitionId();

	/**
	 * 流程实例id
	 */
	Long getProcessInstanceId();

}
