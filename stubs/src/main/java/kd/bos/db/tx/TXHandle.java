/* Stand-in for the host platform: one transaction scope opened by TX; end()/close() finish it. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.impl.DBException;

public class TXHandle implements AutoCloseable {

	enum Kind { OUTER, NESTED, JOINED }

	private final Kind kind;
	private final TXHandle scope;
	private final Connection connection;
	private Savepoint savepoint;
	private boolean rollback;
	private boolean ended;
	/** Work handed over in this transaction, waiting for the outermost commit (see TX.afterCommit). */
	final List<Runnable> afterCommit = new ArrayList<>();

	TXHandle(Connection connection) {
		this.kind = Kind.OUTER;
		this.scope = null;
		this.connection = connection;
	}

	TXHandle(TXHandle enclosing, Kind kind) {
		this.kind = kind;
		this.scope = enclosing.owner();
		this.connection = enclosing.connection();
		if (kind == Kind.NESTED) {
			try {
				this.savepoint = connection.setSavepoint();
			} catch (SQLException e) {
				throw new DBException(e.getMessage(), e);
			}
		}
	}

	private TXHandle owner() {
		return kind == Kind.JOINED ? scope : this;
	}

	Connection connection() {
		return connection;
	}

	public void markRollback() {
		owner().rollback = true;
	}

	public void end() {
		if (ended) {
			return;
		}
		ended = true;
		if (kind == Kind.JOINED) {
			return;
		}
		try {
			if (kind == Kind.NESTED) {
				if (connection.isClosed()) {
					return;
				}
				if (rollback) {
					connection.rollback(savepoint);
				} else {
					connection.releaseSavepoint(savepoint);
					scope.afterCommit.addAll(afterCommit);
				}
			} else {
				try {
					if (rollback) {
						connection.rollback();
					} else {
						connection.commit();
					}
				} finally {
					connection.close();
				}
			}
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		} finally {
			TX.ended(this);
		}
		if (kind == Kind.OUTER && !rollback) {
			afterCommit.forEach(Runnable::run);
		}
	}

	@Override
	public void close() {
		end();
	}
}
