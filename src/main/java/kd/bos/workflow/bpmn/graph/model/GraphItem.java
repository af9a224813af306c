/*
 * A serializable holder of one shape's resourceId, by which a reference names another shape.
 */
package kd.bos.workflow.bpmn.graph.model;

import java.io.Serializable;

/**
 * 对另一个图形元素的引用（连线的目标、节点的输出边）
 */
public class GraphItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resourceId;

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
}
