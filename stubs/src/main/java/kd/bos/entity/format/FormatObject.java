/* Stand-in for the host platform: a user's format settings for dates, times, numbers and currency. */
package kd.bos.entity.format;

public class FormatObject {

	private DateFormatObject dateFormat;
	private TimeFormatObject timeFormat;
	private NumberFormatObject numberFormat;
	private CurrencyFormatObject currencyFormat;

	public DateFormatObject getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormatObject dateFormat) {
		this.dateFormat = dateFormat;
	}

	public TimeFormatObject getTimeFormat() {
		return timeFormat;
	}

	public void setTimeFormat(TimeFormatObject timeFormat) {
		this.timeFormat = timeFormat;
	}

	public NumberFormatObject getNumberFormat() {
		return numberFormat;
	}

	public void setNumberFormat(NumberFormatObject numberFormat) {
		this.numberFormat = numberFormat;
	}

	public CurrencyFormatObject getCurrencyFormat() {
		return currencyFormat;
	}

	public void setCurrencyFormat(CurrencyFormatObject currencyFormat) {
		this.currencyFormat = currencyFormat;
	}
}
