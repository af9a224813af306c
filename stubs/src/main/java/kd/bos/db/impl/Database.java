/*
 * Stand-in for the host platform: the one embedded H2 database behind every route.
 *
 * JDBC URL: system property "kd.bos.db.url", default
 * jdbc:h2:mem:wf;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=10000
 * (the launcher passes a jdbc:h2:file: URL with the same options).
 * On first use of an empty database the schema scripts run from the classpath, each if present:
 * schema/wf.sql, schema/evt.sql, schema/host.sql.
 */
package kd.bos.db.impl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import kd.bos.db.tx.TX;

public final class Database {

	public static final String URL_PROPERTY = "kd.bos.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:wf;DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=10000";
	/** The schema scripts, in the order they run. */
	public static final String[] SCRIPTS = {"schema/wf.sql", "schema/evt.sql", "schema/host.sql"};

	private static volatile boolean initialized;
	/** A failed schema script fails every later use too, with the same message. */
	private static volatile DBException failure;

	private Database() {
	}

	public static String getUrl() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	/** A new auto-commit connection; the caller closes it. */
	public static Connection newConnection() {
		init();
		return open();
	}

	/** Words H2 reserves that the given SQL uses as names (e.g. "b.fvalue value"). */
	public static final String NON_KEYWORDS = "SET NON_KEYWORDS KEY,VALUE,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,USER,ROW,"
			+ "GROUPS,RANGE,WINDOW,OVER,PARTITION,QUALIFY,REGEXP,UNKNOWN,INTERVAL,MINUS,ILIKE,LEADING,TRAILING,BOTH";

	private static Connection open() {
		try {
			Connection con = DriverManager.getConnection(getUrl(), "sa", "");
			try (Statement st = con.createStatement()) {
				st.execute(NON_KEYWORDS);
			}
			return con;
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
	}

	private static synchronized void init() {
		if (failure != null) {
			throw failure;
		}
		if (initialized) {
			return;
		}
		try (Connection con = open(); Statement st = con.createStatement()) {
			boolean empty;
			try (ResultSet rs = st.executeQuery("select count(*) from information_schema.tables where table_schema = 'public'")) {
				rs.next();
				empty = rs.getInt(1) == 0;
			}
			if (empty) {
				ClassLoader cl = Database.class.getClassLoader();
				for (String script : SCRIPTS) {
					if (cl.getResource(script) != null) {
						st.execute("RUNSCRIPT FROM 'classpath:/" + script + "' CHARSET 'UTF-8'");
					}
				}
			}
			initialized = true;
		} catch (SQLException e) {
			failure = new DBException("schema initialisation failed: " + e.getMessage(), e);
			throw failure;
		}
	}

	/** The connection of the current transaction, or null outside one. */
	public static Connection current() {
		return TX.currentConnection();
	}

	public static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(dialect(sql));
		bind(ps, params);
		return ps;
	}

	private static final java.util.regex.Pattern KSQL_INDEX = java.util.regex.Pattern.compile(
			"(?i)IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+INDEX");

	/** The host's portable SQL as H2 runs it: "IF NOT EXISTS (... KSQL_INDEXES ...) CREATE INDEX" becomes "CREATE INDEX IF NOT EXISTS". */
	public static String dialect(String sql) {
		return sql.contains("KSQL_INDEXES") || sql.contains("ksql_indexes") ? KSQL_INDEX.matcher(sql).replaceAll("CREATE INDEX IF NOT EXISTS") : sql;
	}

	public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, toJdbc(params[i]));
		}
	}

	/** Turns a Java value into the value bound to a JDBC parameter. */
	public static Object toJdbc(Object value) {
		if (value instanceof kd.bos.dataentity.SqlParameter) {
			value = ((kd.bos.dataentity.SqlParameter) value).getValue();
		}
		if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
				&& !(value instanceof java.sql.Time)) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Character) {
			return value.toString();
		}
		if (value instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) value);
		}
		return value;
	}
}
