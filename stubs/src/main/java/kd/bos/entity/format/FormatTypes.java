/* Stand-in for the host platform: the kinds of value formats. */
package kd.bos.entity.format;

public enum FormatTypes {
	Number, Currency, Date, Time
}
