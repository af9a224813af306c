/* Stand-in for the host platform: a user's time format settings. */
package kd.bos.entity.format;

public class TimeFormatObject {

	private final String timeFormat;

	public TimeFormatObject(String timeFormat) {
		this.timeFormat = timeFormat;
	}

	/** A java.text.SimpleDateFormat pattern. */
	public String getTimeFormat() {
		return timeFormat;
	}
}
