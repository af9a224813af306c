package kd.bos.workflow.bpmn.model;

/**
 *	网关 <br>
 *	元模型活动图中网关的基类
 */
public abstract class Gateway extends FlowNode {

	/**
	 * The bill whose data the conditions of the outgoing flows read; null for the bill of the
	 * process.
	 */
	protected String entityNumber;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	/**
	 * Copies the node settings, then the bill. A null bill is copied as null, so the copy also
	 * reads the bill of the process.
	 */
	public void setValues(Gateway otherElement) {
		super.setValues(otherElement);
		setEntityNumber(otherElement.getEntityNumber());
	}

	@Override
	public abstract Gateway clone();
}
