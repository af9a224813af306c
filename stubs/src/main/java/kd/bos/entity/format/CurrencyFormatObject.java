/* Stand-in for the host platform: a user's currency format settings. */
package kd.bos.entity.format;

public class CurrencyFormatObject extends NumberFormatObject {

	private String cnyShowPrefix;
	private String currPosFormat;
	private String currencyNumber;
	private String currencySymbols;

	public CurrencyFormatObject(String cnyShowPrefix, String currPosFormat, String decimalPoint, String numSeparator,
			String zeroShow, String numGroupFormat, String negativeFormat) {
		super(decimalPoint, numSeparator, zeroShow, numGroupFormat, negativeFormat);
		this.cnyShowPrefix = cnyShowPrefix;
		this.currPosFormat = currPosFormat;
	}

	public String getCnyShowPrefix() {
		return cnyShowPrefix;
	}

	public String getCurrPosFormat() {
		return currPosFormat;
	}

	public String getCurrencyNumber() {
		return currencyNumber;
	}

	public void setCurrencyNumber(String currencyNumber) {
		this.currencyNumber = currencyNumber;
	}

	public String getCurrencySymbols() {
		return currencySymbols;
	}

	public void setCurrencySymbols(String currencySymbols) {
		this.currencySymbols = currencySymbols;
	}
}
