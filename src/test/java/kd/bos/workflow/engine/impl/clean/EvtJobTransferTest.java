package kd.bos.workflow.engine.impl.clean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;

/**
 * Finished event jobs gathered for the event centre's transfer consumer move to the history table through
 * the clean frame's transfer; a batch below the minimum size (5) waits until it spans the minimum time (1800 s).
 */
class EvtJobTransferTest {

	private static final ConcurrentBizType TYPE = ConcurrentBizType.BECCONSUMERTRANSFORM;

	private static long job() {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_evt_jobrecord (fid, fcreatedate, fstate, fhandlertype) VALUES (?, ?, ?, ?)",
				new Object[] { id, new Date(), "completed", "async-event-dispatch" });
		return id;
	}

	/**
	 * Returns the table that holds the job, or null if it is in neither.
	 */
	private static String table(long job) {
		for (String table : new String[] { "t_evt_jobrecord", "t_evt_hijobrecord" }) {
			if (DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { job }, rs -> rs.next())) {
				return table;
			}
		}
		return null;
	}

	/** Gathers the job for the transfer and waits until the deal thread it starts has ended. */
	private static void gather(long job, boolean immediately) throws InterruptedException {
		ConcurrentDataService.create().gatherConcurrentData(String.valueOf(job), TYPE,
				Collections.singletonMap("isImmediatelyhandle", immediately));
		// Polls every 50 ms, for at most 300 rounds (15 s), while the concurrent-data sign is set.
		// It stops early once the sign is cleared and does not fail on timeout.
		for (int i = 0; i < 300 && MsgServiceCacheHelper.getConcurrentDataSign(TYPE.getType()) != null; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void gatheredJobsMoveToHistoryOnceTheirBatchSpansTheMinimumTime() throws InterruptedException {
		EngineTestSupport.start();
		long recent = job();
		long old = job();
		long trigger = job();
		long other = job();

		// A single gathered job is below the batch minimum, and its batch is new, so it stays in
		// t_evt_jobrecord.
		gather(recent, true);
		assertEquals("t_evt_jobrecord", table(recent));

		gather(old, false);
		// The gathered row of old is dated one hour (3,600,000 ms) back, beyond the 1800 s
		// minimum. fdata is cast to VARCHAR(30) so it can be compared with the job id as text.
		DB.execute(DBRoute.workflow, "UPDATE t_wf_concurrentdata SET fcreatedate = ? WHERE ftype = ? AND " + "CAST(fdata AS VARCHAR(30)) = ?",
				new Object[] { new Date(System.currentTimeMillis() - 3_600_000L), TYPE.getType(), String.valueOf(old) });
		// Gathering trigger then moves the whole batch, including recent. The job other was never
		// gathered and stays in place.
		gather(trigger, true);

		assertEquals("t_evt_hijobrecord", table(recent));
		assertEquals("t_evt_hijobrecord", table(old));
		assertEquals("t_evt_hijobrecord", table(trigger));
		assertEquals("t_evt_jobrecord", table(other));
	}
}
