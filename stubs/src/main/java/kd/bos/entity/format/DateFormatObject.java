/* Stand-in for the host platform: a user's date format settings. */
package kd.bos.entity.format;

public class DateFormatObject {

	private String dateFormat;
	private final String timeArea;
	private final String localeStr;

	public DateFormatObject(String dateFormat, String timeArea, String localeStr) {
		this.dateFormat = dateFormat;
		this.timeArea = timeArea;
		this.localeStr = localeStr;
	}

	/** A java.text.SimpleDateFormat pattern. */
	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public String getTimeArea() {
		return timeArea;
	}

	public String getLocaleStr() {
		return localeStr;
	}
}
