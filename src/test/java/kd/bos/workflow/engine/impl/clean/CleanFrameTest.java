package kd.bos.workflow.engine.impl.clean;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.DeleteProcessRuntimeDatasTask;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.service.WorkflowService;

/**
 * The clean frame behind the finished-process clean: with the switch on, the process and compact cleaners
 * remove a biz flow's data past its keep time, move an audit flow's activities into the compact table,
 * and leave a recent process's data.
 */
class CleanFrameTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static long process(long endedAgo, String type) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_hiprocinst (fid, fprocinstid, fbusinesskey, fendtime, fprocdefid, fprocesstype) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { id, id, "clean" + id, new Date(System.currentTimeMillis() - endedAgo), 0L, type });
		return id;
	}

	private static long row(String table, String nameColumn, long procInst) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO " + table + " (fid, fprocinstid, " + nameColumn + ") VALUES (?, ?, ?)",
				new Object[] { id, procInst, "amount" });
		return id;
	}

	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	/** The closed-process clean and the timed compaction go on from where they stopped; without their cursors they start at the oldest end. */
	private static void resetCursors() {
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fkey = ?", new Object[] { "workflow.schedule.deleteClosedJob" });
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_cleandynamicconfig WHERE fcleanmode = ?", new Object[] { "timing" });
	}

	@Test
	void dataOfProcessesEndedBeforeTheKeepTimeIsCleaned() {
		EngineTestSupport.start();
		long old = process(1000 * DAY, "BizFlow");
		long recent = process(0, "BizFlow");
		long audit = process(1000 * DAY, "AuditFlow");
		long auditAct = row("t_wf_hiactinst", "factid", audit);
		long oldAct = row("t_wf_hiactinst", "factid", old);
		long oldVar = row("t_wf_hivarinst", "fname", old);
		long recentAct = row("t_wf_hiactinst", "factid", recent);
		long recentVar = row("t_wf_hivarinst", "fname", recent);

		resetCursors();
		CleanFrameSwitch.on(() -> new DeleteProcessRuntimeDatasTask().execute(RequestContext.get(), null));
		resetCursors();

		assertFalse(exists("t_wf_hiactinst", oldAct));
		assertFalse(exists("t_wf_hivarinst", oldVar));
		assertTrue(exists("t_wf_hiactinst", recentAct));
		assertTrue(exists("t_wf_hivarinst", recentVar));
		assertFalse(exists("t_wf_hiactinst", auditAct));
		String compacted = DB.query(DBRoute.workflow, "SELECT factinfo FROM t_wf_historicproccompact WHERE fprocessinstanceid = ?",
				new Object[] { audit }, rs -> rs.next() ? rs.getString(1) : "");
		assertTrue(compacted.contains(String.valueOf(auditAct)), compacted);
	}

	@Test
	void aFinishedFiveNodeProcessIsCompacted() {
		WorkflowService wf = ProcessTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(ProcessTestSupport.deploy("1", "1", "1", "1", "1").getKey(), bill, new HashMap<>());
		for (TaskEntity task = ProcessTestSupport.firstTask(pi); task != null; task = ProcessTestSupport.firstTask(pi)) {
			wf.getTaskService().complete(task.getId(), 1L, new HashMap<>());
			ProcessTestSupport.waitForJobs(bill);
		}
		long actId = DB.query(DBRoute.workflow, "SELECT fid FROM t_wf_hiactinst WHERE fprocinstid = ?", new Object[] { pi },
				rs -> rs.next() ? rs.getLong(1) : 0L);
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
