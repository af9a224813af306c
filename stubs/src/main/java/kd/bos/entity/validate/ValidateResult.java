/* Stand-in for the host platform: the errors one validator found. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {

	private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

	public List<OperateErrorInfo> getAllErrorInfo() {
		return allErrorInfo;
	}

	public void addErrorInfo(OperateErrorInfo info) {
		allErrorInfo.add(info);
	}
}
