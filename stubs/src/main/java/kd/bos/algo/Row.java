/* Stand-in for the host platform: one row of a DataSet, read by field name (case-insensitive) or index. */
package kd.bos.algo;

import java.util.Date;

public interface Row {

	Object get(int index);

	Object get(String field);

	String getString(String field);

	Long getLong(String field);

	Long getLong(int index);

	Integer getInteger(String field);

	Integer getInteger(int index);

	Date getDate(String field);

	Boolean getBoolean(String field);
}
