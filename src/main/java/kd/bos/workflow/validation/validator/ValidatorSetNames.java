/*
 * Holds the string names given to validator sets when ValidatorSetFactory constructs them. Each is
 * a compile-time constant, so code that compares or switches on a set name can use these directly.
 * All names share the "activiti-" prefix followed by lowercase words joined by hyphens.
 */
package kd.bos.workflow.validation.validator;

/**
 * 验证器集合的名称
 * 
 *
 */
public final class ValidatorSetNames {
	
	/**
	 * A private constructor on a final class keeps this a holder of static constants that cannot
	 * be instantiated or subclassed.
	 */
	private ValidatorSetNames() {
	}
	
	/**
	 * Unlike the others, this name has "executable" rather than "validate" after the prefix, so a
	 * check on the "activiti-validate-" prefix would not match it.
	 */
	public static final String ACTIVITI_EXECUTABLE_PROCESS = "activiti-executable-process";
	
	/**
	 * 验证流程引擎的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_PROCESS = "activiti-validate-process";
	
	/**
	 * 验证用户任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_USERTASK = "activiti-validate-usertask";
	
	/**
	 * 验证自动任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_AUTOTASK = "activiti-validate-autotask";

	/**
	 * Set name for automatic micro-service tasks, passed by createAutoMicroServiceTaskValidatorSet
	 * to its BaseElementValidatorSet.
	 */
	public static final String ACTIVITI_VALIDATE_AUTOMICROSERVICETASK = "activiti-validate-automicroservicetask";
	
	/**
	 * 验证RPA任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_RPATASK = "activiti-validate-rpatask";
	
	/**
	 * 验证通知任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_NOTIFYTASK = "activiti-validate-notifytask";

	/**
	 * 验证审批任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_AUDITTASK = "activiti-validate-audittask";
	
	/**
	 * 验证影像审核节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_SSCAPPROVETASK = "activiti-validate-sscapprovetask";
	
	/**
	 * 验证影像上传节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_SSCIMAGEUPLOAD = "activiti-validate-sscimageupload";
	
	/**
	 * 验证等待节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_WAITTASK = "activiti-validate-waittask";
	
	/**
	 * 验证业务规则节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_DATA = "activiti-validate-data";
	
	/**
	 * 验证开始事件的验证器集合名称
	 * 
	 */
	public static final String ACTIVITI_VALIDATE_STARTSIGNALEVENT = "activiti-validate-startsignalevent";
	
	/**
	 * 验证连线的验证器集合名称
	 * 
	 */
	public static final String ACTIVITI_VALIDATE_SEQUENCEFLOW = "activiti-validate-sequenceflow";
	
	/**
	 * 验证结束事件的验证器集合名称
	 * 
	 */
	public static final String ACTIVITI_VALIDATE_ENDNONEEVENT = "activiti-validate-endnoneevent";
	
	/**
	 * 验证子流程节点的验证器集合名称
	 * 
	 */
	public static final String ACTIVITI_VALIDATE_CALLACTIVITY = "activiti-validate-callactivity";
	
	/**
	 * 验证基础的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_BASIC = "activiti-validate-basic";

	/**
	 * 验证单据任务节点的验证器集合名称
	 */
	public static final String ACTIVITI_VALIDATE_BILLTASK = "activiti-validate-billtask";

}
