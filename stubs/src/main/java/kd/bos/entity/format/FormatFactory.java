/* Stand-in for the host platform: the format settings of a user and the java.text formats made from them. */
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;

public class FormatFactory {

	private FormatFactory() {
	}

	/** The stand-in host keeps no per-user settings: every user has the default ones. */
	public static FormatObject getFormat(Long userId) {
		FormatObject f = new FormatObject();
		f.setDateFormat(new DateFormatObject("yyyy-MM-dd", null, "zh_CN"));
		f.setTimeFormat(new TimeFormatObject("HH:mm:ss"));
		f.setNumberFormat(new NumberFormatObject(".", ",", "false", null, null));
		f.setCurrencyFormat(new CurrencyFormatObject(null, null, ".", ",", "false", null, null));
		return f;
	}

	public static IFormatProvider get(FormatTypes type) {
		switch (type) {
			case Date:
				return o -> o.getDateFormat() == null ? null : new SimpleDateFormat(o.getDateFormat().getDateFormat());
			case Time:
				return o -> o.getTimeFormat() == null ? null : new SimpleDateFormat(o.getTimeFormat().getTimeFormat());
			case Currency:
				return o -> o.getCurrencyFormat() == null ? null : numberFormat(o.getCurrencyFormat(),
						o.getCurrencyFormat().getCurrencySymbols());
			default:
				return o -> o.getNumberFormat() == null ? null : numberFormat(o.getNumberFormat(), null);
		}
	}

	private static Format numberFormat(NumberFormatObject n, String prefix) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		if (n.getDecimalPoint() != null && !n.getDecimalPoint().isEmpty()) {
			symbols.setDecimalSeparator(n.getDecimalPoint().charAt(0));
		}
		if (n.getNumSeparator() != null && !n.getNumSeparator().isEmpty()) {
			symbols.setGroupingSeparator(n.getNumSeparator().charAt(0));
		}
		DecimalFormat format = new DecimalFormat("#,##0", symbols);
		format.setGroupingUsed(n.isGroupingUsed());
		format.setMinimumFractionDigits(n.getMinimumFractionDigits());
		format.setMaximumFractionDigits(Math.max(n.getMaximumFractionDigits(), n.getMinimumFractionDigits()));
		if (prefix != null) {
			format.setPositivePrefix(prefix);
			format.setNegativePrefix("-" + prefix);
		}
		return format;
	}
}
