/* Stand-in for the host platform: bill conversion (push); with no conversion rules nothing is converted (recorded). */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.framework.StandInRecorder;

public class ConvertServiceHelper {

	private ConvertServiceHelper() {
	}

	/** Records the push; the result names the target entity and holds no target bill. */
	public static ConvertOperationResult push(PushArgs args) {
		StandInRecorder.record("botp.push", args);
		ConvertOperationResult result = new ConvertOperationResult();
		result.setTargetEntityNumber(args.getTargetEntityNumber());
		result.setMessage("no conversion rule");
		return result;
	}
}
