/*
 * Holds the string keys for the deployment options: BPMN 2.0 XSD validation, process validation
 * and process activation.
 */
package kd.bos.workflow.engine.impl.cmd;

public class DeploymentSettings {

	  public static final String IS_BPMN20_XSD_VALIDATION_ENABLED = "isBpmn20XsdValidationEnabled";
	  public static final String IS_PROCESS_VALIDATION_ENABLED = "isProcessValidationEnabled";
	  public static final String IS_PROCESS_ACTIVATE_ENABLED = "isProcessActivateEnabled";

}
