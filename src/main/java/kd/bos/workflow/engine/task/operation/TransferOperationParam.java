/*
 * A serializable bean for a transfer request. It holds the task ids, two user ids, a multilingual
 * opinion and a subscribe flag, with no checks. The list is stored as passed, and unset fields
 * read as null.
 */
package kd.bos.workflow.engine.task.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A request to transfer tasks: the tasks, who transfers them, to whom, the opinion, and whether the
 * transferring user keeps following them.
 */
public class TransferOperationParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Long> taskIds;
	private Long operaterId;
	private Long transfererId;
	private ILocaleString transferOpinion;
	/**
	 * A Boolean object rather than a primitive, so besides true and false it can be null when
	 * never set; unboxing a null value throws NullPointerException.
	 */
	private Boolean transferSubscribe;

	public List<Long> getTaskIds() {
		return taskIds;
	}

	public void setTaskIds(List<Long> taskIds) {
		this.taskIds = taskIds;
	}

	public Long getOperaterId() {
		return operaterId;
	}

	public void setOperaterId(Long operaterId) {
		this.operaterId = operaterId;
	}

	public Long getTransfererId() {
		return transfererId;
	}

	public void setTransfererId(Long transfererId) {
		this.transfererId = transfererId;
	}

	public ILocaleString getTransferOpinion() {
		return transferOpinion;
	}

	public void setTransferOpinion(ILocaleString transferOpinion) {
		this.transferOpinion = transferOpinion;
	}

	public Boolean getTransferSubscribe() {
		return transferSubscribe;
	}

	public void setTransferSubscribe(Boolean transferSubscribe) {
		this.transferSubscribe = transferSubscribe;
	}

}
