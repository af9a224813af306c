/*
 * Seeds workflow tables directly with SQL, runs the clean code and then checks by id which rows
 * are gone, kept or moved into t_wf_historicproccompact. The helpers process, row and insert each
 * write one row with a fresh generated id and return it, so every check targets only rows this
 * test wrote. Cursors are cleared before and after each run, so the run starts at the oldest end
 * and leaves no position behind for later tests.
 */
package kd.bos.workflow.engine.impl.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.DeleteProcessRuntimeDatasTask;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/**
 * The clean frame behind the finished-process clean: with the switch on, the process and compact cleaners
 * remove a biz flow's data past its keep time, move an audit flow's activities into the compact table,
 * and leave a recent process's data. Every timing group runs each of its steps without a failure.
 */
class CleanFrameTest {

	/**
	 * A day in milliseconds, held as a long so that 1000 * DAY (86,400,000,000) does not overflow
	 * int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static long process(long endedAgo, String type) {
		long id = ID.genLongId();
		// fprocinstid equals fid, and the business key is clean plus the id, which the job-record
		// row in the keep-time test reuses to tie itself to this process.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiprocinst (fid, fprocinstid, fbusinesskey, fendtime, fprocdefid, fprocesstype) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { id, id, "clean" + id, new Date(System.currentTimeMillis() - endedAgo), 0L, type });
		return id;
	}

	private static long row(String table, String nameColumn, long procInst) {
		long id = ID.genLongId();
		// Each row gets the value amount in the given name column; only fid and fprocinstid matter
		// to the checks.
		DB.execute(DBRoute.workflow, "INSERT INTO " + table + " (fid, fprocinstid, " + nameColumn + ") VALUES (?, ?, ?)",
				new Object[] { id, procInst, "amount" });
		return id;
	}

	/**
	 * True when a row with that id remains, because rs.next() tells whether the query found one.
	 */
	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	/** The closed-process clean and the timed compaction go on from where they stopped; without their cursors they start at the oldest end. */
	private static void resetCursors() {
		// The deleteClosedJob config key and the timing rows of the dynamic clean config are the
		// cursors cleared here.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fkey = ?", new Object[] { "workflow.schedule.deleteClosedJob" });
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_cleandynamicconfig WHERE fcleanmode = ?", new Object[] { "timing" });
	}

	private static long insert(String table, String columns, Object... values) {
		long id = ID.genLongId();
		Object[] params = new Object[values.length + 1];
		params[0] = id;
		System.arraycopy(values, 0, params, 1, values.length);
		// Adds one placeholder per value after the one for fid: three values give (?, ?, ?, ?).
		DB.execute(DBRoute.workflow, "INSERT INTO " + table + " (fid, " + columns + ") VALUES (?" + String.join("", Collections.nCopies(values.length, ", ?")) + ")", params);
		return id;
	}

	@Test
	void everyTimingGroupRunsWithoutAFailedStepAndCleansOldRows() {
		EngineTestSupport.start();
		// Rows dated 400 days back are expected to be past every cleaner's keep time, so all of
		// them must be gone.
		Date old = new Date(System.currentTimeMillis() - 400 * DAY);
		// LinkedHashMap keeps seeding order, so the final checks run table by table in that order.
		Map<String, Long> rows = new LinkedHashMap<>();
		rows.put("t_wf_himsgfail", insert("t_wf_himsgfail", "fdeletedate", old));
		rows.put("t_wf_taskjob", insert("t_wf_taskjob", "fcreatedate, ftodostate", old, "UNTREATED"));
		rows.put("t_wf_taskjobrecord", insert("t_wf_taskjobrecord", "fcreatedate, fstate, ftaskid", old, "completed", 0L));
		rows.put("t_wf_duplicatelog", insert("t_wf_duplicatelog", "fduplicatedate", old));
		rows.put("t_wf_devopsindicator", insert("t_wf_devopsindicator", "fcreatedate, fsendtimes", old, 4));
		rows.put("t_wf_behaviorcollect", insert("t_wf_behaviorcollect", "fcreatedate, fnumber, ftype", old, "taskDaily", "20000101"));
		rows.put("t_wf_evtinstancecollect", insert("t_wf_evtinstancecollect", "fcreatedate, fnumber", old, "20000101"));
		rows.put("t_wf_pluginexedetail", insert("t_wf_pluginexedetail", "fbegintime, fpluginno, fprocessno, fduration", old, "plugin", "process", 1L));
		// This row is seeded but not put in rows, so whether it is removed is not checked.
		insert("t_evt_hijobrecord", "fcreatedate, fstate", old, "completed");
		List<String> failures = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Any record at WARNING or above counts as a failed step; its message is kept for
				// the final assertion.
				if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
					failures.add(record.getMessage());
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// Records from child loggers reach this handler through the default forwarding to parent
		// loggers.
		Logger logger = Logger.getLogger("kd.bos.workflow.engine.impl.clean");
		logger.addHandler(handler);
		resetCursors();
		try {
			// Each app name selects one timing group, and all four run before any check.
			for (String app : new String[] { "wf_message", "wf_evt", "wf_devops", "wfs_compact" }) {
				CleanDataCalculator.create().executeTimingCleaners(app);
			}
		} finally {
			// Removing the handler in finally keeps later log records out of failures, even when a
			// cleaner throws.
			logger.removeHandler(handler);
			resetCursors();
		}

		// Comparing with an empty list prints every captured message on failure.
		assertEquals(Collections.emptyList(), failures);
		rows.forEach((table, id) -> assertFalse(exists(table, id), table));
	}

	@Test
	void dataOfProcessesEndedBeforeTheKeepTimeIsCleaned() {
		EngineTestSupport.start();
		// Two BizFlows, one ended 1000 days ago and one just now, and an AuditFlow ended 1000 days
		// ago, each given child rows below.
		long old = process(1000 * DAY, "BizFlow");
		long recent = process(0, "BizFlow");
		long audit = process(1000 * DAY, "AuditFlow");
		long auditAct = row("t_wf_hiactinst", "factid", audit);
		long oldAct = row("t_wf_hiactinst", "factid", old);
		long oldVar = row("t_wf_hivarinst", "fname", old);
		long recentAct = row("t_wf_hiactinst", "factid", recent);
		long recentVar = row("t_wf_hivarinst", "fname", recent);
		// The yzjtodo row links to the old process by instance id, the job record only by its
		// business key.
		long oldYzjTodo = insert("t_wf_yzjtodo", "fprocinstid", old);
		long oldHiJob = insert("t_wf_hijobrecord", "fbusinesskey", "clean" + old);

		resetCursors();
		CleanFrameSwitch.on(() -> new DeleteProcessRuntimeDatasTask().execute(RequestContext.get(), null));
		resetCursors();

		assertFalse(exists("t_wf_hiactinst", oldAct));
		assertFalse(exists("t_wf_hivarinst", oldVar));
		assertFalse(exists("t_wf_yzjtodo", oldYzjTodo));
		assertFalse(exists("t_wf_hijobrecord", oldHiJob));
		assertTrue(exists("t_wf_hiactinst", recentAct));
		assertTrue(exists("t_wf_hivarinst", recentVar));
		// The audit flow's activity leaves t_wf_hiactinst, and its id must appear in the compact
		// row's factinfo, showing it was moved rather than dropped; an empty default makes the
		// check fail with the text shown.
		assertFalse(exists("t_wf_hiactinst", auditAct));
		String compacted = DB.query(DBRoute.workflow, "SELECT factinfo FROM t_wf_historicproccompact WHERE fprocessinstanceid = ?",
				new Object[] { audit }, rs -> rs.next() ? rs.getString(1) : "");
		assertTrue(compacted.contains(String.valueOf(auditAct)), compacted);
	}

	@Test
	void aFinishedFiveNodeProcessIsCompacted() {
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// Five arguments give five audit nodes; the fifth is expected to appear as audit5 in the
		// compact row.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1", "1", "1", "1", "1").getKey(), bill, new HashMap<>());
		// Each task is completed as user 1, and the bill's jobs are awaited before the next read,
		// so asynchronous steps finish; the loop ends when firstTask returns null.
		for (TaskEntity task = ProcessTestSupport.firstTask(pi); task != null; task = ProcessTestSupport.firstTask(pi)) {
			wf.getTaskService().complete(task.getId(), 1L, new HashMap<>());
			ProcessTestSupport.waitForJobs(bill);
		}
		// One activity id is enough to check that the instance's activity rows are gone after
		// compaction.
		long actId = DB.query(DBRoute.workflow, "SELECT fid FROM t_wf_hiactinst WHERE fprocinstid = ?", new Object[] { pi },
				rs -> rs.next() ? rs.getLong(1) : 0L);
		// The just-finished instance gets an end time 1000 days back, so it falls past the keep
		// time.
		DB.execute(DBRoute.workflow, "UPDATE t_wf_hiprocinst SET fendtime = ? WHERE fid = ?",
				new Object[] { new Date(System.currentTimeMillis() - 1000 * DAY), pi });

		resetCursors();
		CleanFrameSwitch.on(() -> new DeleteProcessRuntimeDatasTask().execute(RequestContext.get(), null));
		resetCursors();

		String[] compacted = DB.query(DBRoute.workflow, "SELECT factinfo, foperationlog FROM t_wf_historicproccompact WHERE fprocessinstanceid = ?",
				new Object[] { pi }, rs -> rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : new String[] { "", "" });
		assertTrue(compacted[0].contains("audit5"), compacted[0]);
		assertTrue(compacted[1].contains("wf_operationlog"), compacted[1]);
		assertFalse(exists("t_wf_hiactinst", actId));
	}
}
