/*
 * Per-class strategy that returns the value of a named property of an object.
 */
package kd.bos.workflow.bpmn.model.property;

@FunctionalInterface
public interface ISpecialPropertyProcessor {
	public Object getProperty(Object obj, String key);
}
