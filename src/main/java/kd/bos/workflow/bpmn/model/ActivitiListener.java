package kd.bos.workflow.bpmn.model;

/**
 *	监听器 <br>
 *	节点或任务上配置的监听：事件、实现方式（class、表达式、外部接口）和实现，以及执行的操作
 */
public class ActivitiListener extends BaseElement {

	protected String event;
	protected String implementationType;
	protected String implementation;
	protected String operation;
	/**
	 * Run the listener when the transaction ends instead of at once; empty for at once.
	 */
	protected String onTransaction;
	/**
	 * True for listeners the user configured, false for the built-in ones; null when unknown.
	 */
	protected Boolean userDefinied;
	/**
	 * In a business flow, the bill the listener is for; empty for any bill.
	 */
	protected String billNumber;

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getImplementationType() {
		return implementationType;
	}

	public void setImplementationType(String implementationType) {
		this.implementationType = implementationType;
	}

	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getOnTransaction() {
		return onTransaction;
	}

	public void setOnTransaction(String onTransaction) {
		this.onTransaction = onTransaction;
	}

	public Boolean getUserDefinied() {
		return userDefinied;
	}

	public void setUserDefinied(Boolean userDefinied) {
		this.userDefinied = userDefinied;
	}

	@Override
	public ActivitiListener clone() {
		// A new listener filled by setValues, so the clone holds the same field values.
		ActivitiListener clone = new ActivitiListener();
		clone.setValues(this);
		return clone;
	}

	/**
	 * Copies the base fields, then every listener field. A field added to this class must be
	 * copied here, or clones lose it.
	 */
	public void setValues(ActivitiListener otherListener) {
		super.setValues(otherListener);
		setEvent(otherListener.getEvent());
		setImplementationType(otherListener.getImplementationType());
		setImplementation(otherListener.getImplementation());
		setOperation(otherListener.getOperation());
		setOnTransaction(otherListener.getOnTransaction());
		setUserDefinied(otherListener.getUserDefinied());
		setBillNumber(otherListener.getBillNumber());
	}
}
