/* Stand-in for the host platform: the mail sender (remote; records each mail). */
package kd.bos.message.service.handler;

import java.util.Map;
import kd.bos.framework.StandInRecorder;
import kd.bos.message.api.EmailInfo;

public class EmailHandler {

	private EmailHandler() {
	}

	public static Map<String, Object> sendEmail(EmailInfo emailInfo) {
		return StandInRecorder.record("email", emailInfo);
	}
}
