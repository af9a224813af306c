/*
 * Database column length limits that process model values must fit: 255 for the target namespace,
 * definition id and name, and 2000 for documentation.
 */
package kd.bos.workflow.validation.validator;

public class Constraints {

	/*对于数据库字段的长度限制条件的常量*/
	public final static int BPMN_MODEL_TARGET_NAMESPACE_MAX_LENGTH = 255;
	
	public final static int PROCESS_DEFINITION_ID_MAX_LENGTH = 255;
		
	//名称字段
	public final static int PROCESS_DEFINITION_NAME_MAX_LENGTH = 255;
	
	//描述字段
	public final static int PROCESS_DEFINITION_DOCUMENTATION_MAX_LENGTH = 2000;
}
