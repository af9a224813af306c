package kd.bos.workflow.bpmn.model;

/**
 * 完成条件
 */
public class ICompletionCondition {
	
}
