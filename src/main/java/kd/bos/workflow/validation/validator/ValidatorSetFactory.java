/*
 * Builds the validator sets used for workflow checking: each method creates one set labelled with
 * a ValidatorSetNames constant, adds new validator instances to it and returns it. The class holds
 * no fields, so every call yields fresh, unshared objects, and the methods can be called in any
 * order. The process set and the data set use their own set classes, MainProcessValidatorSet and
 * DataValidatorSet. Every other method returns a BaseElementValidatorSet holding exactly one
 * validator.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.validator.impl.AuditTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoMicroServiceTaskValidator;
import kd.bos.workflow.validation.validator.impl.AutoTaskValidator;
import kd.bos.workflow.validation.validator.impl.BasicValidator;
import kd.bos.workflow.validation.validator.impl.BillCallActivityValidator;
import kd.bos.workflow.validation.validator.impl.BillFieldValidator;
import kd.bos.workflow.validation.validator.impl.BillOperationValidator;
import kd.bos.workflow.validation.validator.impl.BillSummaryValidator;
import kd.bos.workflow.validation.validator.impl.BillValidator;
import kd.bos.workflow.validation.validator.impl.BoundaryEventValidator;
import kd.bos.workflow.validation.validator.impl.CallActivityValidator;
import kd.bos.workflow.validation.validator.impl.ConditionalRuleValidator;
import kd.bos.workflow.validation.validator.impl.DefaultValidator;
import kd.bos.workflow.validation.validator.impl.EndEventValidator;
import kd.bos.workflow.validation.validator.impl.ExtItfValidator;
import kd.bos.workflow.validation.validator.impl.KScriptValidator;
import kd.bos.workflow.validation.validator.impl.MainProcessValidator;
import kd.bos.workflow.validation.validator.impl.OrgValidator;
import kd.bos.workflow.validation.validator.impl.PositionValidator;
import kd.bos.workflow.validation.validator.impl.RPATaskValidator;
import kd.bos.workflow.validation.validator.impl.RoleValidator;
import kd.bos.workflow.validation.validator.impl.SSCApproveTaskValidator;
import kd.bos.workflow.validation.validator.impl.SSCImageUploadValidator;
import kd.bos.workflow.validation.validator.impl.SequenceflowValidator;
import kd.bos.workflow.validation.validator.impl.StartEventValidator;
import kd.bos.workflow.validation.validator.impl.UserTaskValidator;
import kd.bos.workflow.validation.validator.impl.UserValidator;
import kd.bos.workflow.validation.validator.impl.WaitTaskValidator;

/**
 * 创建验证器集合工厂
 * 
 *
 */
public class ValidatorSetFactory {

	/**
	 * 创建流程引擎验证器集合
	 */
	public MainProcessValidatorSet createMainProcessValidatorSet() {
		MainProcessValidatorSet machineValidatorSet = new MainProcessValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_PROCESS);
		// Nothing is cached, so a caller that adds validators to the returned set does not affect
		// sets built by later calls.
		machineValidatorSet.addValidator(new MainProcessValidator());
		return machineValidatorSet;
	}

	/**
	 * 创建开始节点验证器集合
	 */
	public BaseElementValidatorSet createStartSignalEventValidatorSet() {
		BaseElementValidatorSet startSignalEventValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);
		// Start events are checked by StartEventValidator alone, under the start-signal-event set
		// name.
		startSignalEventValidatorSet.addValidator(new StartEventValidator());
		return startSignalEventValidatorSet;
	}
	
	/**
	 * 创建连线验证集合
	 * 
	 */
	public BaseElementValidatorSet createSequenceFlowValidatorSet() {
		BaseElementValidatorSet sequenceFlowValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_STARTSIGNALEVENT);
		sequenceFlowValidatorSet.addValidator(new SequenceflowValidator());
		return sequenceFlowValidatorSet;
	}
	
	/**
	 * 创建用户任务验证器集合
	 * 
	 */
	public BaseElementValidatorSet createUserTaskValidatorSet() {
		BaseElementValidatorSet userTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_USERTASK);
		// A new UserTaskValidator is made per call, so two callers never share one instance.
		userTaskValidatorSet.addValidator(new UserTaskValidator());
		return userTaskValidatorSet;
	}
	
	/**
	 * 创建自动任务验证器集合
	 * 
	 */
	public BaseElementValidatorSet createAutoTaskValidatorSet() {
		BaseElementValidatorSet autoTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUTOTASK);
		// Auto tasks follow the same one-validator pattern, named by ACTIVITI_VALIDATE_AUTOTASK.
		autoTaskValidatorSet.addValidator(new AutoTaskValidator());
		return autoTaskValidatorSet;
	}

	/**
	 * 创建通知任务验证器集合
	 */
	public BaseElementValidatorSet createNotifyTaskValidatorSet() {
		BaseElementValidatorSet notifyTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_NOTIFYTASK);
		// NotifyTaskValidator is referenced without an import, unlike the impl validators above,
		// so it resolves from this package. Moving it into impl needs an import added here.
		notifyTaskValidatorSet.addValidator(new NotifyTaskValidator());
		return notifyTaskValidatorSet;
	}

	/**
	 * Builds the set for automatic micro-service tasks: one AutoMicroServiceTaskValidator under
	 * ACTIVITI_VALIDATE_AUTOMICROSERVICETASK.
	 */
	public BaseElementValidatorSet createAutoMicroServiceTaskValidatorSet() {
		BaseElementValidatorSet autoMicroServiceTaskValidatorSet = new BaseElementValidatorSet(
			ValidatorSetNames.ACTIVITI_VALIDATE_AUTOMICROSERVICETASK);
		autoMicroServiceTaskValidatorSet.addValidator(new AutoMicroServiceTaskValidator());
		return autoMicroServiceTaskValidatorSet;

	}

	/**
	 * Returns a set rather than a lone validator, holding one RPATaskValidator under the RPA task
	 * set name.
	 */
	public BaseElementValidatorSet createRPATaskValidator() {
		BaseElementValidatorSet rpaTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_RPATASK);
		rpaTaskValidatorSet.addValidator(new RPATaskValidator());
		return rpaTaskValidatorSet;
	}

	/**
	 * 创建审批任务验证器集合
	 * 
	 */
	public BaseElementValidatorSet createAuditTaskValidatorSet() {
		BaseElementValidatorSet auditTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_AUDITTASK);
		// Audit tasks get a single AuditTaskValidator under the audit-task set name.
		auditTaskValidatorSet.addValidator(new AuditTaskValidator());
		return auditTaskValidatorSet;
	}
	
	/**
	 * 创建影像审核节点验证器集合
	 */
	public BaseElementValidatorSet createSSCApproveTaskValidatorSet() {
		BaseElementValidatorSet sscApproveTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCAPPROVETASK);
		// Uses the SSC approve-task set name with one SSCApproveTaskValidator as its only member.
		sscApproveTaskValidatorSet.addValidator(new SSCApproveTaskValidator());
		return sscApproveTaskValidatorSet;
	}
	
	/**
	 * 创建影像上传节点验证器集合
	 */
	public BaseElementValidatorSet createSSCImageUploadValidatorSet() {
		BaseElementValidatorSet sscImageUploadValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_SSCIMAGEUPLOAD);
		// A single image-upload set type is built here; it carries only SSCImageUploadValidator.
		sscImageUploadValidatorSet.addValidator(new SSCImageUploadValidator());
		return sscImageUploadValidatorSet;
	}
	
	/**
	 * 创建等待任务节点验证器集合
	 */
	public BaseElementValidatorSet createWaitTaskValidatorSet() {
		BaseElementValidatorSet waitTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_WAITTASK);
		// Wait tasks get one WaitTaskValidator under ACTIVITI_VALIDATE_WAITTASK.
		waitTaskValidatorSet.addValidator(new WaitTaskValidator());
		return waitTaskValidatorSet;
	}
	
	/**
	 * 创建边界错误事件验证器集合
	 */
	public BaseElementValidatorSet createBoundaryErrorEventValidatorSet() {
		BaseElementValidatorSet boundaryErrorEventValidator = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);
		boundaryErrorEventValidator.addValidator(new BoundaryEventValidator());
		return boundaryErrorEventValidator;
	}
	
	/**
	 * 创建结束节点验证器集合
	 */
	public BaseElementValidatorSet createEndNoneEventValidatorSet() {
		BaseElementValidatorSet endNoneEventValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_ENDNONEEVENT);
		// End events are checked by EndEventValidator under ACTIVITI_VALIDATE_ENDNONEEVENT.
		endNoneEventValidatorSet.addValidator(new EndEventValidator());
		return endNoneEventValidatorSet;
	}
	
	/**
	 * 创建数据验证器集合
	 */
	public DataValidatorSet createDataValidatorSet() {
		// The largest set here gathers thirteen validators, from BillValidator through
		// PositionValidator, in the order written. Whether that order matters depends on how
		// DataValidatorSet runs its members, so keep the existing sequence when inserting new
		// ones, and add each validator once, since this method does nothing to stop duplicates.
		DataValidatorSet dataValidatorSet = new DataValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_DATA);
		// 获取业务对象和操作的钩子对象
		dataValidatorSet.addValidator(new BillValidator());
		dataValidatorSet.addValidator(new BillOperationValidator());
		// 外部接口
		dataValidatorSet.addValidator(new ExtItfValidator());
		dataValidatorSet.addValidator(new BillSummaryValidator());
		dataValidatorSet.addValidator(new RoleValidator());
		dataValidatorSet.addValidator(new UserValidator());
		dataValidatorSet.addValidator(new KScriptValidator());
		dataValidatorSet.addValidator(new OrgValidator());
		// 条件规则
		dataValidatorSet.addValidator(new ConditionalRuleValidator());
		// 业务流程
		dataValidatorSet.addValidator(new BillCallActivityValidator());
		// 业务字段
		dataValidatorSet.addValidator(new BillFieldValidator());
		// 默认值
		dataValidatorSet.addValidator(new DefaultValidator());
		// 任职岗位
		dataValidatorSet.addValidator(new PositionValidator());
		return dataValidatorSet;
	}
	/**
	 * Builds the call-activity set with a single CallActivityValidator under
	 * ACTIVITI_VALIDATE_CALLACTIVITY, the same shape as the other element sets.
	 */
	public BaseElementValidatorSet createCallActivityValidatorSet() {
		BaseElementValidatorSet callActivityValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_CALLACTIVITY);
		callActivityValidatorSet.addValidator(new CallActivityValidator());
		return callActivityValidatorSet;
		
	}
	/**
	 * 创建基础校验器集合
	 */
	public BaseElementValidatorSet createBasicValidatorSet() {
		// The basic set is not tied by name to any one element type; it holds BasicValidator alone
		// under ACTIVITI_VALIDATE_BASIC.
		BaseElementValidatorSet basicValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BASIC);
		basicValidatorSet.addValidator(new BasicValidator());
		return basicValidatorSet;
	}

	/**
	 * 创建单据任务验证器集合
	 * 
	 */
	public BaseElementValidatorSet createBillTaskValidatorSet() {
		BaseElementValidatorSet billTaskValidatorSet = new BaseElementValidatorSet(ValidatorSetNames.ACTIVITI_VALIDATE_BILLTASK);
		// BillTaskValidator, like NotifyTaskValidator, is used without an import, so it must stay
		// reachable by its simple name from this package.
		billTaskValidatorSet.addValidator(new BillTaskValidator());
		return billTaskValidatorSet;
	}

}
