/* Stand-in for the host platform: the outcome of a business operation: success, the keys it succeeded on, messages and errors. */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean success;
	private String message;
	private final List<Object> successPkIds = new ArrayList<>();
	private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
	private final transient ValidateResultCollection validateResult = new ValidateResultCollection();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public List<IOperateInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public ValidateResultCollection getValidateResult() {
		return validateResult;
	}

	/** The operation errors followed by the validators' errors. */
	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
		for (ValidateResult r : validateResult.getValidateErrors()) {
			all.addAll(r.getAllErrorInfo());
		}
		return all;
	}
}
