/*
 * Inserts event job records with a state and a creation time set back by a given age, and a log
 * for one of them. It then runs the event runtime clean through CleanFrameSwitch.on. A completed
 * job 30 days old and its log must go. A completed job half a day old and a created job 30 days
 * old must stay.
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
import kd.bos.workflow.engine.impl.clean.CleanFrameSwitch;

/**
 * The event runtime clean (clean frame, app wf_evt): finished event jobs past their keep time go
 * with their logs; recent ones and unfinished ones stay.
 */
class DeleteEventRuntimeDatasTaskTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * The age in milliseconds is subtracted from now to give fcreatedate, e.g. 30 * DAY for a
	 * record created 30 days ago.
	 */
	private static long job(String state, long age) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_jobrecord (fid, fstate, fcreatedate) VALUES (?, ?, ?)",
				new Object[] { id, state, new Date(System.currentTimeMillis() - age) });
		return id;
	}

	/**
	 * The log's own date is now, so its removal follows from its job and not from its age.
	 */
	private static long log(long jobId) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_log (fid, fjobid, fcreatedate) VALUES (?, ?, ?)",
				new Object[] { id, jobId, new Date() });
		return id;
	}

	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	@Test
	void finishedEventJobsPastTheKeepTimeAreDeletedWithTheirLogs() {
		EngineTestSupport.start();
		long old = job("completed", 30 * DAY);
		long oldLog = log(old);
		// DAY / 2 is twelve hours, young enough to stay although completed.
		long recent = job("completed", DAY / 2);
		// Old enough to go, but its state is "created", so it must stay.
		long running = job("created", 30 * DAY);

		// The task runs inside CleanFrameSwitch.on with null parameters.
		CleanFrameSwitch.on(() -> new DeleteEventRuntimeDatasTask().execute(RequestContext.get(), null));

		assertFalse(exists("t_evt_jobrecord", old));
		assertFalse(exists("t_evt_log", oldLog));
		assertTrue(exists("t_evt_jobrecord", recent));
		assertTrue(exists("t_evt_jobrecord", running));
	}
}
