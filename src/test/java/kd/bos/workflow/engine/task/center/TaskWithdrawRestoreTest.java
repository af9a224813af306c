package kd.bos.workflow.engine.task.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/** A task passed on twice (a to b to c): c's approval ends every transfer count, and withdrawing gives the transferrer no longer on it the count back. */
class TaskWithdrawRestoreTest {

	@Test
	void withdrawRestoresTheTransferCountOfTheTransferrerNoLongerOnTheTask() throws InterruptedException {
		WorkflowService wf = ProcessTestSupport.start();
		long a = ProcessTestSupport.newUser("a");
		long b = ProcessTestSupport.newUser("b");
		long c = ProcessTestSupport.newUser("c");
		long d = ProcessTestSupport.newUser("d");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// a and d are the node's participants, joined with a comma; only the task returned first
		// is passed along, so d takes part in no transfer.
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy(a + "," + d, "1").getKey(), bill, new HashMap<>());
		TaskEntity task = ProcessTestSupport.firstTask(pi);
		// the counts are kept by a job of their own: wait for each step's count before the next step
		wf.getTaskService().taskTransfer(task.getId(), b, new LocaleString("to b"), Boolean.FALSE, a, Boolean.FALSE);
		ProcessTestSupport.waitForJobs(bill);
		// a has transferred once, and b has not transferred yet.
		assertTrue(JobTestSupport.await(() -> transfers(a) == 1));
		wf.getTaskService().taskTransfer(task.getId(), c, new LocaleString("to c"), Boolean.FALSE, b, Boolean.FALSE);
		ProcessTestSupport.waitForJobs(bill);
		assertTrue(JobTestSupport.await(() -> transfers(b) == 1));
		// c approves as the last receiver of the task.
		wf.getTaskService().complete(task.getId(), c, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);
		// a stays the participant's owner; b's transfer was counted on its own, so c's approval leaves everyone at 0
		assertTrue(JobTestSupport.await(() -> transfers(a) == 0 && transfers(b) == 0));
		// c never transferred, so it is read once, after the wait above has let the count job run.
		assertEquals(0, transfers(c));

		// c takes its own approval back.
		wf.getTaskService().withdrawTask(task.getId(), c);
		ProcessTestSupport.waitForJobs(bill);

		// the task comes back to c (owner a, d has no owner); b's transfer to c counts for b again
		assertEquals(task.getId(), ProcessTestSupport.firstTask(pi).getId());
		// Only b's count is waited for here.
		assertTrue(JobTestSupport.await(() -> transfers(b) == 1));
	}

	/**
	 * Sums every transfer row of the user; COALESCE turns "no rows" into 0, so a user who never
	 * transferred reads 0.
	 */
	private static int transfers(long userId) {
		return DB.query(DBRoute.workflow, "SELECT COALESCE(SUM(fquantitysum), 0) FROM t_msg_quantitysum WHERE fuserid = ? AND fdatatype = 'transfer'",
				new Object[] { userId }, rs -> rs.next() ? rs.getInt(1) : 0);
	}
}
