/* Stand-in for the host platform: a user's number format settings. */
package kd.bos.entity.format;

public class NumberFormatObject {

	private String decimalPoint;
	private String numSeparator;
	private String zeroShow;
	private String numGroupFormat;
	private String negativeFormat;
	private boolean groupingUsed = true;
	private int maximumFractionDigits = 10;
	private int minimumFractionDigits;

	public NumberFormatObject(String decimalPoint, String numSeparator, String zeroShow, String numGroupFormat,
			String negativeFormat) {
		this.decimalPoint = decimalPoint;
		this.numSeparator = numSeparator;
		this.zeroShow = zeroShow;
		this.numGroupFormat = numGroupFormat;
		this.negativeFormat = negativeFormat;
	}

	public String getDecimalPoint() {
		return decimalPoint;
	}

	public String getNumSeparator() {
		return numSeparator;
	}

	public String getZeroShow() {
		return zeroShow;
	}

	public void setZeroShow(String zeroShow) {
		this.zeroShow = zeroShow;
	}

	public String getNumGroupFormat() {
		return numGroupFormat;
	}

	public String getNegativeFormat() {
		return negativeFormat;
	}

	public boolean isGroupingUsed() {
		return groupingUsed;
	}

	public void setGroupingUsed(boolean groupingUsed) {
		this.groupingUsed = groupingUsed;
	}

	public int getMaximumFractionDigits() {
		return maximumFractionDigits;
	}

	public void setMaximumFractionDigits(int maximumFractionDigits) {
		this.maximumFractionDigits = maximumFractionDigits;
	}

	public int getMinimumFractionDigits() {
		return minimumFractionDigits;
	}

	public void setMinimumFractionDigits(int minimumFractionDigits) {
		this.minimumFractionDigits = minimumFractionDigits;
	}
}
