/* Stand-in for the host platform: a connection of a route that also tells the route's database configuration. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DBConfig;

public class DelegateConnection implements AutoCloseable {

	private final Connection target;
	private final DBConfig config;

	DelegateConnection(Connection target) {
		this.target = target;
		this.config = new DBConfig();
	}

	public DBConfig getDBConfig() {
		return config;
	}

	@Override
	public void close() throws SQLException {
		target.close();
	}
}
