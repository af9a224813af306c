/*
 * Turns an element type string into a validator by calling the matching creation method on a new
 * ValidatorFactory. Every call builds new objects, and no state is kept between calls. The result
 * is typed as Object, so callers must cast it to whatever that factory method returns.
 */
package kd.bos.workflow.validation.validator;

import kd.bos.workflow.validation.ValidatorFactory;

/**
 * 验证器的注册中心，用来获取验证器
 * 
 *
 */
public class ValidatorRegistCenter {

	/**
	 * 根据类型获取相应的验证器
	 * 
	 * @param type 验证器类型
	 * @return 验证器
	 */
	public static Object getValidatorByType(String type) {
		// A String switch matches case-sensitively, so "process" and "Process" differ, and a null
		// type throws NullPointerException before any case is tried. Labels must stay distinct
		// compile-time constants, or the class fails to compile.
		switch(type) {
			
		case ValidatorTypeConstant.PROCESS:
			return new ValidatorFactory().createMainProcessValidator();
			
		case ValidatorTypeConstant.STARTSIGNALEVENT:
			return new ValidatorFactory().createStartSignalEventValidator();
			
		case ValidatorTypeConstant.SEQUENCEFLOW:
			return new ValidatorFactory().createSequenceFlowValidator();
			
		case ValidatorTypeConstant.USERTASK:
			return new ValidatorFactory().createUserTaskValidator();
			
		case ValidatorTypeConstant.AUTOTASK:
			return new ValidatorFactory().createAutoTaskValidator();

		case "AutoMicroServiceTask":
			return new ValidatorFactory().createAutoMicroServiceTaskValidator();
			
		case "RPATask":
			return new ValidatorFactory().createRPATaskValidator();
			
		case ValidatorTypeConstant.WAITTASK:
			return new ValidatorFactory().createWaitTaskValidator();
			
		case ValidatorTypeConstant.AUDITTASK:
		// Falls through, so "YunzhijiaTask" gets the same audit-task validator as "AuditTask".
		case ValidatorTypeConstant.YUNZHIJIATASK:
			return new ValidatorFactory().createAuditTaskValidator();
			
		case ValidatorTypeConstant.SSCAPPROVE:
			return new ValidatorFactory().createSSCApproveTaskValidator();
			
		case ValidatorTypeConstant.SSCIMAGEUPLOAD:
		// Both image-upload type strings share one creation method.
		case ValidatorTypeConstant.SSCIMAGEUPLOADNEW:
			return new ValidatorFactory().createSSCImageUploadValidator();
			
		case ValidatorTypeConstant.BOUNDARYERROREVENT:
			return new ValidatorFactory().createBoundaryErrorEventValidator();
			
		case ValidatorTypeConstant.ENDNONEEVENT:
			return new ValidatorFactory().createEndNoneEventValidator();
			
		case ValidatorTypeConstant.DATA:
			return new ValidatorFactory().createDataValidator();

		case "NotifyTask":
			return new ValidatorFactory().createNotifyTaskValidator();
			
		case "CallActivity":
			return new ValidatorFactory().createCallActivityValidator();

		case "BillTask":
			return new ValidatorFactory().createBillTaskValidator();

		// Unrecognised types yield null rather than an error, so callers must check the result
		// before using it.
		default:
			return null;
		}
	}

}
