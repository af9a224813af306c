/*
 * Stand-in for the host platform: thread-bound transactions on the embedded database.
 * The outermost handle of a thread opens one connection and commits or rolls it back at its end;
 * required() joins the running transaction, requiresNew()/beginNew() nest a savepoint on that same
 * connection (rolled back alone when marked, released otherwise). Work handed to afterCommit() while a
 * transaction runs (the host's queue and job dispatch) waits for the outermost commit and is dropped when
 * the transaction it was handed to in, or one around it, rolls back.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.impl.DBException;
import kd.bos.db.impl.Database;

public final class TX {

	private static final ThreadLocal<Deque<TXHandle>> SCOPES = new ThreadLocal<>();

	private TX() {
	}

	public static TXHandle required() {
		Deque<TXHandle> scopes = SCOPES.get();
		if (scopes == null || scopes.isEmpty()) {
			return begin();
		}
		return new TXHandle(scopes.peek(), TXHandle.Kind.JOINED);
	}

	/** The tag names the transaction in the host's logs; not kept here. */
	public static TXHandle required(String tag) {
		return required();
	}

	public static TXHandle requiresNew(String tag) {
		return requiresNew();
	}

	public static TXHandle requiresNew() {
		Deque<TXHandle> scopes = SCOPES.get();
		if (scopes == null || scopes.isEmpty()) {
			return begin();
		}
		TXHandle handle = new TXHandle(scopes.peek(), TXHandle.Kind.NESTED);
		scopes.push(handle);
		return handle;
	}

	public static TXHandle beginNew() {
		return requiresNew();
	}

	/** A connection of its own (every route leads to the one database); closing it closes the connection. */
	public static DelegateConnection __getConnection(String routeKey, boolean readOnly) {
		return new DelegateConnection(Database.newConnection());
	}

	/** The connection of the running transaction of this thread, or null. */
	public static Connection currentConnection() {
		Deque<TXHandle> scopes = SCOPES.get();
		return scopes == null || scopes.isEmpty() ? null : scopes.peek().connection();
	}

	/** Runs the task once this thread's transaction has committed, at once when none runs. */
	public static void afterCommit(Runnable task) {
		Deque<TXHandle> scopes = SCOPES.get();
		if (scopes == null || scopes.isEmpty()) {
			task.run();
		} else {
			scopes.peek().afterCommit.add(task);
		}
	}

	private static TXHandle begin() {
		Connection con = Database.newConnection();
		try {
			con.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DBException(e.getMessage(), e);
		}
		TXHandle handle = new TXHandle(con);
		Deque<TXHandle> scopes = SCOPES.get();
		if (scopes == null) {
			scopes = new ArrayDeque<>();
			SCOPES.set(scopes);
		}
		scopes.push(handle);
		return handle;
	}

	static void ended(TXHandle handle) {
		Deque<TXHandle> scopes = SCOPES.get();
		if (scopes != null) {
			scopes.remove(handle);
			if (scopes.isEmpty()) {
				SCOPES.remove();
			}
		}
	}
}
