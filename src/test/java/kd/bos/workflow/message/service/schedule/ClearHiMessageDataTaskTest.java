/*
 * Checks the scheduled clean of historic message data against rows it seeds itself. Helpers insert
 * messages into t_wf_himessage and receivers into t_wf_himsgreceiver, each receiver with a delete
 * date set back from now. The test then runs the message cleaners once, with the stored clean
 * cursor removed before and after the run. Receivers deleted long ago and messages left with no
 * newer receiver must be gone. Newer receivers and any message they still point at must remain.
 */
package kd.bos.workflow.message.service.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;

/**
 * The message clean step removes historic receivers deleted before the keep time and the messages
 * no newer receiver holds; newer receivers and their messages stay.
 */
class ClearHiMessageDataTaskTest {

	/**
	 * One day in milliseconds is 86,400,000. The long literal keeps the arithmetic in long, and it
	 * has to: 100 * DAY is 8,640,000,000, which does not fit in an int.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static long message() {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_himessage (fid, fcreatedate) VALUES (?, ?)", new Object[] { id, new Date() });
		return id;
	}

	/**
	 * The delete date is now minus deletedAgo milliseconds, so 100 * DAY dates the receiver about
	 * 100 days back. Every receiver gets receiver id 1, since only the dates and message links
	 * matter here.
	 */
	private static long receiver(long messageId, long deletedAgo) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_himsgreceiver (fid, fmessageid, freceiverid, fdeletedate) VALUES (?, ?, ?, ?)",
				new Object[] { id, messageId, 1L, new Date(System.currentTimeMillis() - deletedAgo) });
		return id;
	}

	/**
	 * Returns true when the id has a row. The table name is joined into the SQL, so only the fixed
	 * table names used by this test are passed in.
	 */
	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	/** The clean goes on from where it stopped; without its cursor it starts at the oldest delete date. */
	private static void resetCursor() {
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_cleandynamicconfig WHERE fentitynumber = ?", new Object[] { "wf_msg_hireceiver" });
	}

	@Test
	void receiversAndMessagesPastTheKeepTimeAreCleaned() {
		EngineTestSupport.start();
		long oldMessage = message();
		long oldReceiver = receiver(oldMessage, 100 * DAY);
		long sharedMessage = message();
		long sharedOldReceiver = receiver(sharedMessage, 100 * DAY);
		long sharedNewReceiver = receiver(sharedMessage, DAY);
		long newMessage = message();
		long newReceiver = receiver(newMessage, DAY);

		// Removing the cursor first makes this run start at the oldest delete date, so it reaches
		// the receivers just seeded 100 days back.
		resetCursor();
		// Runs the timing cleaners registered for the wf_message group in one pass, on the calling
		// thread.
		CleanDataCalculator.create().executeTimingCleaners("wf_message");
		// Removing the cursor again means the point this run stopped at is not where a later run
		// starts.
		resetCursor();

		assertFalse(exists("t_wf_himsgreceiver", oldReceiver));
		assertFalse(exists("t_wf_himessage", oldMessage));
		// The shared message loses only its old receiver. The next asserts show the message stays
		// because a receiver deleted one day ago still points at it.
		assertFalse(exists("t_wf_himsgreceiver", sharedOldReceiver));
		assertTrue(exists("t_wf_himsgreceiver", sharedNewReceiver));
		assertTrue(exists("t_wf_himessage", sharedMessage));
		assertTrue(exists("t_wf_himsgreceiver", newReceiver));
		assertTrue(exists("t_wf_himessage", newMessage));
	}
}
