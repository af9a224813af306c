/*
 * Serializable holder of a shape's stencil id, the type name by which shapes are told apart.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * 图形元素的模板类型（如 SequenceFlow、AuditTask）
 */
public class GraphStencil implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
