/*
 * Marker annotation with no elements; default retention keeps it from runtime reflection.
 */
package kd.bos.workflow.bpmn.model;

public @interface ModelProperty {
}
