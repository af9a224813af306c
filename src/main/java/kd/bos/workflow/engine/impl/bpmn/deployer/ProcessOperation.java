/*
 * Value holder with no setters, built by BpmnDeploymentHelper: the element it is attached to, the
 * operation number and the entity number.
 */
package kd.bos.workflow.engine.impl.bpmn.deployer;

import kd.bos.workflow.bpmn.model.BaseElement;

/**
 * 流程关注的实体操作：哪个元素（可为空）上、哪个实体的哪个操作。
 */
public class ProcessOperation {

	private BaseElement element;
	private String op;
	private String entityNumber;

	public ProcessOperation(BaseElement element, String op, String entityNumber) {
		this.element = element;
		this.op = op;
		this.entityNumber = entityNumber;
	}

	public BaseElement getElement() {
		return element;
	}

	public String getOp() {
		return op;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

}
