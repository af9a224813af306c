/* Stand-in for the host platform: a date field. */
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {

	private String displayFormatString;
	private String mask;
	private int regionType;
	private String timeZoneTransType;

	public DateProp() {
		super(Date.class, null);
	}

	public String getDisplayFormatString() {
		return displayFormatString;
	}

	public void setDisplayFormatString(String displayFormatString) {
		this.displayFormatString = displayFormatString;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}

	public int getRegionType() {
		return regionType;
	}

	public void setRegionType(int regionType) {
		this.regionType = regionType;
	}

	public String getTimeZoneTransType() {
		return timeZoneTransType;
	}

	public void setTimeZoneTransType(String timeZoneTransType) {
		this.timeZoneTransType = timeZoneTransType;
	}
}
