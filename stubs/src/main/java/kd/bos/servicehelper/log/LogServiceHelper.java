/* Stand-in for the host platform: the application operation log (recorded). */
package kd.bos.servicehelper.log;

import kd.bos.framework.StandInRecorder;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

	private LogServiceHelper() {
	}

	public static void addLog(AppLogInfo info) {
		StandInRecorder.record("applog", info);
	}
}
