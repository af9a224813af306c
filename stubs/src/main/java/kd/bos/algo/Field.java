/* Stand-in for the host platform: one named field of a DataSet, with its JDBC type. */
package kd.bos.algo;

public class Field {

	private final String name;
	private final int sqlType;

	public Field(String name, int sqlType) {
		this.name = name;
		this.sqlType = sqlType;
	}

	public String getName() {
		return name;
	}

	/** The java.sql.Types code of the values. */
	public int getSqlType() {
		return sqlType;
	}
}
