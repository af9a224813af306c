/*
 * Helpers insert history process rows, completed job records and timer jobs tied to them by
 * business key. A further helper clears the clean's cursor row workflow.schedule.deleteClosedJob
 * in t_wf_confcenter. The first test has an old key ended 1000 days ago and a restarted key with
 * that old end plus an open process. It also has a recent key ended now, and checks that only the
 * old key's job and timer rows go. The second links the closed restarted process to a converted
 * key through a conversion row and checks that the converted key's job stays.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;

/**
 * The finished-process clean: runtime rows of a process that ended before the keep time (ten days
 * before the latest end) go; those of a process ended within it, or of a business key whose process
 * was started again, stay.
 */
class DeleteProcessRuntimeDatasTaskTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * The process definition id is fixed at 0; a null end time gives a process that has not ended.
	 */
	private static long process(String businessKey, Date endTime) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiprocinst (fid, fbusinesskey, fendtime, fprocdefid) VALUES (?, ?, ?, ?)",
				new Object[] { id, businessKey, endTime, 0L });
		return id;
	}

	/**
	 * Every record is completed, so only its process's end decides whether it goes.
	 */
	private static long jobRecord(String businessKey) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_jobrecord (fid, fbusinesskey, fstate) VALUES (?, ?, ?)",
				new Object[] { id, businessKey, "completed" });
		return id;
	}

	/**
	 * Timer jobs are tied to the process by business key alone.
	 */
	private static long timerJob(String businessKey) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_timerjob (fid, fbusinesskey, fhandlertype) VALUES (?, ?, ?)",
				new Object[] { id, businessKey, "test-recording-job" });
		return id;
	}

	/**
	 * Deleting the cursor row drops any position a previous run stored.
	 */
	private static void resetCursor() {
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fkey = ?", new Object[] { "workflow.schedule.deleteClosedJob" });
	}

	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	@Test
	void runtimeRowsOfProcessesEndedBeforeTheKeepTimeAreDeleted() {
		EngineTestSupport.start();
		// Now is taken once so every end is set relative to the same instant.
		long now = System.currentTimeMillis();
		String old = "old" + ID.genLongId();
		String restarted = "restarted" + ID.genLongId();
		String recent = "recent" + ID.genLongId();
		process(old, new Date(now - 1000 * DAY));
		process(restarted, new Date(now - 1000 * DAY));
		// A second, unended process under the same key marks the key as started again.
		process(restarted, null);
		// This end is the latest, so the keep time is now minus ten days; the old end, now minus
		// 1000 days, lies before it.
		process(recent, new Date(now));
		long oldJob = jobRecord(old);
		long oldTimer = timerJob(old);
		long restartedJob = jobRecord(restarted);
		long recentJob = jobRecord(recent);

		new DeleteProcessRuntimeDatasTask().execute(RequestContext.get(), null);

		assertFalse(exists("t_wf_jobrecord", oldJob));
		assertFalse(exists("t_wf_timerjob", oldTimer));
		assertTrue(exists("t_wf_jobrecord", restartedJob));
		assertTrue(exists("t_wf_jobrecord", recentJob));
	}

	@Test
	void rowsOfABillConvertedFromAProcessStartedAgainStay() {
		EngineTestSupport.start();
		String restarted = "restarted" + ID.genLongId();
		String converted = "converted" + ID.genLongId();
		// The closed process's id is kept to link the conversion row to it.
		long closed = process(restarted, new Date(System.currentTimeMillis() - 1000 * DAY));
		process(restarted, null);
		// The recent process puts the latest end at now, so the closed process's end lies before
		// the keep time.
		process("recent" + ID.genLongId(), new Date());
		// The conversion row links the closed process and its source key to the converted target
		// key.
		DB.execute(DBRoute.workflow, "INSERT INTO t_bpm_execonversion (fid, fprocinstid, fsrcbusinesskey, ftagbusinesskey) VALUES (?, ?, ?, ?)",
				new Object[] { ID.genLongId(), closed, restarted, converted });
		long convertedJob = jobRecord(converted);

		// the closed-process clean starts at the oldest end when it has no cursor of its own
		resetCursor();
		// The cursor is removed again in finally so later runs of this clean do not start from
		// this test's position.
		try {
			new DeleteProcessRuntimeDatasTask().execute(RequestContext.get(), null);
		} finally {
			resetCursor();
		}

		assertTrue(exists("t_wf_jobrecord", convertedJob));
	}
}
