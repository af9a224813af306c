/* Stand-in for the host platform: runs SQL on the embedded H2 database, inside the thread's transaction when one is open. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.db.impl.DBException;
import kd.bos.db.impl.Database;

public final class DB {

	private DB() {
	}

	private interface Work<T> {
		T run(Connection con) throws Exception;
	}

	/**
	 * Every method below ignores its route argument and runs through this helper instead: the open
	 * transaction's connection if there is one, else a new connection closed after the call. The
	 * platform, by contrast, picks the database by route.
	 */
	private static <T> T withConnection(String sql, Work<T> work) {
		Connection con = Database.current();
		try {
			if (con != null) {
				return work.run(con);
			}
			try (Connection own = Database.newConnection()) {
				return work.run(own);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new DBException(e.getMessage() + " [sql: " + sql + "]", e);
		}
	}

	public static boolean execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static boolean execute(DBRoute route, String sql, Object[] params) {
		return withConnection(sql, con -> {
			try (PreparedStatement ps = Database.prepare(con, sql, params)) {
				ps.execute();
				return true;
			}
		});
	}

	public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		return withConnection(sql, con -> {
			try (PreparedStatement ps = con.prepareStatement(Database.dialect(sql))) {
				for (Object[] params : paramsList) {
					Database.bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/** Whether the table exists (the name matched case-insensitively). */
	public static boolean exitsTable(DBRoute route, String tableName) {
		return withConnection(tableName, con -> {
			try (PreparedStatement ps = con.prepareStatement(
					"select count(*) from information_schema.tables where lower(table_name) = ?")) {
				ps.setString(1, tableName.toLowerCase());
				try (ResultSet rs = ps.executeQuery()) {
					rs.next();
					return rs.getInt(1) > 0;
				}
			}
		});
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return withConnection(sql, con -> {
			try (PreparedStatement ps = Database.prepare(con, sql, params); ResultSet rs = ps.executeQuery()) {
				return handler.handle(rs);
			}
		});
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSQL(), sql.getParams(), handler);
	}

	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
		return queryDataSet(algoKey, route, sql, null);
	}

	/** Runs the query and holds all its rows in memory. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
		return query(route, sql, params, MemDataSet::of);
	}
}
