/* Stand-in for the host platform: the server time. */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

	private TimeServiceHelper() {
	}

	public static Date now() {
		return new Date();
	}

	public static String getDateTimeFormatString() {
		return "yyyy-MM-dd HH:mm:ss";
	}
}
