/*
 * Single-method type whose implementations report their partial type as a string.
 */
package kd.bos.workflow.bpmn.model.dynamicpartial;

@FunctionalInterface
public interface IDynamicPartial {

    String getPartialType();
}
