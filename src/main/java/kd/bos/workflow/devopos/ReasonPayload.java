package kd.bos.workflow.devopos;

import java.io.Serializable;

/**
 * The details of why a bill entered no process, for example the conflicting processes.
 */
public class ReasonPayload<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ProcessNotExistReasonEnum reason;
	/**
	 * Its type depends on the reason, for example the conflicting processes for CONFLICT. toString
	 * shows it through the data's own toString.
	 */
	private T data;

	public ProcessNotExistReasonEnum getReason() {
		return reason;
	}

	public void setReason(ProcessNotExistReasonEnum reason) {
		this.reason = reason;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "ReasonPayload [reason=" + reason + ", data=" + data + "]";
	}

}
