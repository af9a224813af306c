/* Stand-in for the host platform: converts text read from the database to the column's Java type. */
package kd.bos.utils;

import java.sql.Types;

public class DbTypeConverter {

	private DbTypeConverter() {
	}

	/** The value as the JDBC type asks (numbers as Long), or the text itself; a bad number gives the text. */
	public static Object safeConvert(int dbType, String value) {
		if (value == null) {
			return null;
		}
		switch (dbType) {
			case Types.BIGINT:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
				try {
					return Long.valueOf(value.trim());
				} catch (NumberFormatException e) {
					return value;
				}
			default:
				return value;
		}
	}
}
