/* Stand-in for the host platform: shows system notices to users (remote push; records each notice). */
package kd.bos.servicehelper.message;

import kd.bos.basmsg.api.MessageInfo;
import kd.bos.framework.StandInRecorder;

public class BaseMessageServiceHelper {

	private BaseMessageServiceHelper() {
	}

	public static void showMessage(MessageInfo messageInfo) {
		StandInRecorder.record("notice", messageInfo);
	}
}
