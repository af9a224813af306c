/* Stand-in for the host platform: bill conversion (push); with no conversion rules nothing is converted (recorded). */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.framework.StandInRecorder;

public class ConvertServiceHelper {

	private ConvertServiceHelper() {
	}

	public static ConvertOperationResult push(PushArgs args) {
		StandInRecorder.record("botp.push", args);
		return null;
	}
}
