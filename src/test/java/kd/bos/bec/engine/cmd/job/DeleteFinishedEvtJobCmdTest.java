/*
 * Tests that DeleteFinishedEvtJobCmd removes completed and errored job records older than the
 * retention and keeps both unfinished and recent ones. Rows are inserted straight into
 * t_evt_jobrecord with a chosen state and age, the command runs once, and each row is then looked
 * up by its id.
 */
package kd.bos.bec.engine.cmd.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.EvtTestData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;

class DeleteFinishedEvtJobCmdTest {

	/** Small ids below the generated ones: the command starts from the finished job of the lowest id. */
	private static long nextId = 1000 + System.nanoTime() % 100000;

	/**
	 * Inserts a job record with the next id, the given state and a creation date of daysAgo days
	 * back. The L on the constant keeps the product a long: 400 days is 34,560,000,000 ms, which
	 * is past the int range.
	 */
	private static long job(String state, int daysAgo) {
		long id = nextId++;
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_jobrecord (fid, fstate, fcreatedate, fhandlertype) VALUES (?, ?, ?, 'event-execute-plugin')",
				new Object[] { id, state, new Date(System.currentTimeMillis() - daysAgo * 86400000L) });
		return id;
	}

	@Test
	void finishedJobsPastTheRetentionAreDeletedOthersKept() {
		long oldDone = job("completed", 400);
		long oldFailed = job("errored", 399);
		long oldWaiting = job("created", 398);
		// A finished job from today is inside the retention and must stay.
		long newDone = job("completed", 0);

		EngineTestSupport.start().getManagementService().executeCommand(new DeleteFinishedEvtJobCmd());

		assertEquals(0, EvtTestData.rows("t_evt_jobrecord", "fid", oldDone).size());
		assertEquals(0, EvtTestData.rows("t_evt_jobrecord", "fid", oldFailed).size());
		// An old job in state "created" is not finished, so its age alone does not get it deleted.
		assertEquals(1, EvtTestData.rows("t_evt_jobrecord", "fid", oldWaiting).size());
		assertEquals(1, EvtTestData.rows("t_evt_jobrecord", "fid", newDone).size());
	}
}
