/*
 * Access to a node's compensation trigger flag and its mapped throwable codes string.
 */
package kd.bos.workflow.bpmn.model;

public interface IntermediateThrow {

	public String getMapperThrowableCodes();

	public void setMapperThrowableCodes(String mapperthrowablecodes);

	boolean isTriggerCompensation();
	
	void setTriggerCompensation(boolean triggercompensation);
}
