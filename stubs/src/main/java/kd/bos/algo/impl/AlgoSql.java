/*
 * Stand-in for the host platform: runs a DataSet operation as SQL on a private in-memory H2 database.
 * The input DataSets become tables t0, t1, ... whose columns carry the field names in lower case;
 * booleans are held as '1'/'0' there, as the expressions compare them (e.g. "enable = '1'").
 */
package kd.bos.algo.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.db.impl.DBException;
import kd.bos.db.impl.Database;

final class AlgoSql {

	private static final String URL = "jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE";

	private AlgoSql() {
	}

	static MemDataSet query(String sql, MemDataSet... tables) {
		try (Connection con = DriverManager.getConnection(URL); Statement st = con.createStatement()) {
			st.execute(Database.NON_KEYWORDS);
			for (int t = 0; t < tables.length; t++) {
				load(con, "t" + t, tables[t]);
			}
			try (ResultSet rs = st.executeQuery(sql)) {
				return MemDataSet.of(rs);
			}
		} catch (SQLException e) {
			throw new DBException(e.getMessage() + " [DataSet sql: " + sql + "]", e);
		}
	}

	private static void load(Connection con, String table, MemDataSet ds) throws SQLException {
		Field[] fields = ds.getRowMeta().getFields();
		StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
		StringBuilder ins = new StringBuilder("insert into ").append(table).append(" values (");
		for (int i = 0; i < fields.length; i++) {
			ddl.append(i == 0 ? "" : ", ").append(quote(fields[i].getName())).append(' ').append(typeName(fields[i].getSqlType()));
			ins.append(i == 0 ? "?" : ", ?");
		}
		try (Statement st = con.createStatement()) {
			st.execute(ddl.append(")").toString());
		}
		try (PreparedStatement ps = con.prepareStatement(ins.append(")").toString())) {
			for (Row row : ds.rows()) {
				for (int i = 0; i < fields.length; i++) {
					Object v = row.get(i);
					ps.setObject(i + 1, v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
				}
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	private static String typeName(int sqlType) {
		switch (sqlType) {
			case Types.BIGINT:
				return "BIGINT";
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return "INTEGER";
			case Types.DECIMAL:
			case Types.NUMERIC:
				return "NUMERIC(38,10)";
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return "DOUBLE PRECISION";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.TIMESTAMP:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				return "TIMESTAMP";
			case Types.BLOB:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
				return "VARBINARY";
			default:
				return "VARCHAR";
		}
	}

	static String quote(String name) {
		return "\"" + name.trim().toLowerCase().replace("\"", "\"\"") + "\"";
	}

	/** A DataSet expression as SQL: double-quoted texts become string literals. */
	static String expression(String expression) {
		StringBuilder sb = new StringBuilder();
		boolean inSingle = false;
		boolean inDouble = false;
		for (char c : expression.toCharArray()) {
			if (inDouble) {
				if (c == '"') {
					inDouble = false;
					sb.append('\'');
				} else {
					sb.append(c == '\'' ? "''" : String.valueOf(c));
				}
			} else if (c == '"' && !inSingle) {
				inDouble = true;
				sb.append('\'');
			} else {
				if (c == '\'') {
					inSingle = !inSingle;
				}
				sb.append(c);
			}
		}
		return sb.toString().replace("==", "=");
	}

	/** Appends "field" or "field as alias" items qualified with the table alias. */
	static void selectList(StringBuilder sql, String table, String[] specs) {
		for (int i = 0; i < specs.length; i++) {
			String spec = specs[i].trim();
			String[] parts = spec.split("(?i)\\s+as\\s+|\\s+");
			sql.append(i == 0 ? "" : ", ").append(table).append('.').append(quote(parts[0]));
			sql.append(" as ").append(quote(parts.length > 1 ? parts[parts.length - 1] : parts[0]));
		}
	}
}
