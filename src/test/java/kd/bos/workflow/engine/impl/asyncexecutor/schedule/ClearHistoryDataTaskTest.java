/*
 * Two tests insert rows straight into history tables and run the history clean. The first gives
 * one process ended 1000 days ago a plain variable and an appnumber variable. It also gives that
 * process a participant with task id 0 and one with a real task id, plus en_US and zh_CN rows of a
 * log table. It then checks which rows are left. The second checks that the variable clean reaches
 * a process 40 days newer than the oldest within two runs. That clean keeps a date cursor under
 * hiVariableDate in t_wf_confcenter.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;

/**
 * The history clean: the named languages of a multi-language table (never Chinese), the process
 * participants not bound to a task, and the variables of finished processes (but appnumber) go.
 */
class ClearHistoryDataTaskTest {

	/**
	 * Milliseconds in a day, 86,400,000; being long, products such as 5000 * DAY = 432,000,000,000
	 * do not overflow int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static void insert(String sql, Object... params) {
		DB.execute(DBRoute.workflow, sql, params);
	}

	/**
	 * Table and key are concatenated into the SQL, so only the literal names in these tests are
	 * passed.
	 */
	private static boolean exists(String table, String key, Object id) {
		return DB.query(DBRoute.workflow, "SELECT 1 FROM " + table + " WHERE " + key + " = ?", new Object[] { id }, rs -> rs.next());
	}

	@Test
	void namedLanguagesUnboundParticipantsAndFinishedVariablesAreRemoved() {
		EngineTestSupport.start();
		long procInst = ID.genLongId();
		insert("INSERT INTO t_wf_hiprocinst (fid, fbusinesskey, fendtime) VALUES (?, ?, ?)", procInst, "clear" + procInst,
				new Date(System.currentTimeMillis() - 1000 * DAY));
		long variable = ID.genLongId();
		long kept = ID.genLongId();
		insert("INSERT INTO t_wf_hivarinst (fid, fprocinstid, fname) VALUES (?, ?, ?)", variable, procInst, "amount");
		insert("INSERT INTO t_wf_hivarinst (fid, fprocinstid, fname) VALUES (?, ?, ?)", kept, procInst, "appnumber");
		long unbound = ID.genLongId();
		long bound = ID.genLongId();
		// A task id of 0 makes this the participant not bound to a task; the next row gets a fresh
		// id and counts as bound.
		insert("INSERT INTO t_wf_hiparticipant (fid, fprocinstid, ftaskid) VALUES (?, ?, ?)", unbound, procInst, 0L);
		insert("INSERT INTO t_wf_hiparticipant (fid, fprocinstid, ftaskid) VALUES (?, ?, ?)", bound, procInst, ID.genLongId());
		long log = ID.genLongId();
		insert("INSERT INTO t_wf_nodetemplatelog_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)", log + "en", log, "en_US", "n");
		insert("INSERT INTO t_wf_nodetemplatelog_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)", log + "cn", log, "zh_CN", "n");

		new ClearHistoryDataTask().execute(RequestContext.get(),
				Collections.singletonMap("mTables", "{\"t_wf_nodetemplatelog_l\":\"en_US,zh_CN\"}"));

		assertFalse(exists("t_wf_nodetemplatelog_l", "fpkid", log + "en"));
		assertTrue(exists("t_wf_nodetemplatelog_l", "fpkid", log + "cn"));
		assertFalse(exists("t_wf_hiparticipant", "fid", unbound));
		assertTrue(exists("t_wf_hiparticipant", "fid", bound));
		assertFalse(exists("t_wf_hivarinst", "fid", variable));
		assertTrue(exists("t_wf_hivarinst", "fid", kept));
	}

	@Test
	void variableCleanMovesPastAWindowItHasReadWhole() {
		EngineTestSupport.start();
		// The cursor is cleared so the first run starts from the oldest end rather than a date
		// left by another test.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fkey = ?", new Object[] { "hiVariableDate" });
		long first = ID.genLongId();
		long later = ID.genLongId();
		// The two ends are 5000 and 4960 days back, 40 days apart, and only the later process has
		// a variable; the second run must reach it after the first run has read the window
		// starting at the older end.
		insert("INSERT INTO t_wf_hiprocinst (fid, fbusinesskey, fendtime) VALUES (?, ?, ?)", first, "clear" + first,
				new Date(System.currentTimeMillis() - 5000 * DAY));
		insert("INSERT INTO t_wf_hiprocinst (fid, fbusinesskey, fendtime) VALUES (?, ?, ?)", later, "clear" + later,
				new Date(System.currentTimeMillis() - 4960 * DAY));
		long variable = ID.genLongId();
		insert("INSERT INTO t_wf_hivarinst (fid, fprocinstid, fname) VALUES (?, ?, ?)", variable, later, "amount");

		try {
			new ClearHistoryDataTask().execute(RequestContext.get(), null);
			new ClearHistoryDataTask().execute(RequestContext.get(), null);

			assertFalse(exists("t_wf_hivarinst", "fid", variable));
		} finally {
			DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fkey = ?", new Object[] { "hiVariableDate" });
			DB.execute(DBRoute.workflow, "DELETE FROM t_wf_hiprocinst WHERE fid IN (?, ?)", new Object[] { first, later });
		}
	}
}
