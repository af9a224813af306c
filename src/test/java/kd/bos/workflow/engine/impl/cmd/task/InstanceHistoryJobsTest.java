/*
 * Runs audit flows and checks what the history service reports. A running instance reports its
 * finished activities and its open one. A finished instance appears in history and the historical
 * list but is gone from the runtime. The view-bills count of an instance applies an extra filter.
 * The operation log list still returns logs whose language rows were deleted. Each test builds its
 * own flow with fresh users and a fresh bill.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.HistoryService;
import kd.bos.workflow.engine.impl.asyncexecutor.schedule.JobTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.CirculateRelationEntity;

/** The history of an instance: instance, tasks and activities, and the historical process list. */
class InstanceHistoryJobsTest {

	/**
	 * An instance field, filled from the engine's history service and shared by every test method.
	 */
	private final HistoryService history = ProcessTestSupport.start().getHistoryService();

	@Test
	void aRunningInstanceShowsItsPassedActivitiesAndTheOpenOne() {
		AuditFlowData flow = new AuditFlowData(2);
		flow.approve(flow.approvers[0], "fine by me");

		List<String> done = new ArrayList<>();
		String open = null;
		// An activity with no end time is the open one. If several were open, only the last one
		// seen would be kept.
		for (HistoricActivityInstanceEntity act : history.getHistoricActivityByProcessInstanceId(flow.instanceId)) {
			if (act.getEndTime() == null) {
				open = act.getActivityId();
			} else {
				done.add(act.getActivityId());
			}
		}
		// Sequence flows start_audit1 and audit1_audit2 are recorded as activities too, so four
		// finished entries come before the open audit2.
		assertEquals(Arrays.asList("start", "start_audit1", "audit1", "audit1_audit2"), done);
		assertEquals("audit2", open);
		List<HistoricTaskInstanceEntity> hiTasks = history.createHistoricTaskInstanceQuery()
				.addFilter("processInstanceId", flow.instanceId).list();
		// Two historic tasks: the finished audit1 task and the open audit2 task.
		assertEquals(2, hiTasks.size());
		// A null end time on the historic instance means it is still running.
		assertNull(history.getHistoricProcessInstance(flow.instanceId).getEndTime());
	}

	@Test
	void aFinishedInstanceIsInHistoryAndNoLongerInTheRuntime() {
		AuditFlowData flow = new AuditFlowData(1);
		flow.approve(flow.approvers[0], "fine by me");

		List<HistoricProcessInstanceEntity> ended = history.createHistoricProcessInstanceQuery()
				.addFilter("businesskey", flow.bill).list();
		assertEquals(1, ended.size());
		assertNotNull(ended.get(0).getEndTime());
		assertEquals("end", ended.get(0).getEndActivityId());
		// The filter is an SQL fragment plus its parameter list. It is passed as a mutable
		// ArrayList, and paging 0 to 10 is enough for the single expected row.
		assertEquals(1, history.getHistoricalProcessesData(0, 10, ProcessTestSupport.BILL, " and a.fbusinesskey = ?",
				new ArrayList<>(Arrays.asList(flow.bill)), null, false).size());
		// No open tasks and no runtime instance remain once the only node is approved.
		assertTrue(ProcessTestSupport.tasks(flow.instanceId).isEmpty());
		assertNull(ProcessTestSupport.start().getRuntimeService().getProcessInstance(flow.instanceId));
	}

	/** Counting the bills an instance ran through, narrowed by an advanced-query filter. */
	@Test
	void theBillsOfAnInstanceAreCountedUnderAFilter() {
		AuditFlowData flow = new AuditFlowData(1);
		flow.approve(flow.approvers[0], "fine by me");
		String other = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The relation rows are written inside an engine command: the instance's own bill plus a
		// second bill, giving two bills for the instance.
		JobTestSupport.start().getCommandExecutor().execute(ctx -> {
			for (String bill : Arrays.asList(flow.bill, other)) {
				CirculateRelationEntity relation = ctx.getCirculateRelationEntityManager().create();
				relation.setProcinstId(flow.instanceId);
				relation.setBusinessKey(bill);
				relation.setEntityNumber(ProcessTestSupport.BILL);
				ctx.getCirculateRelationEntityManager().insert(relation);
			}
			return null;
		});

		// With no filter both bills count (2). The fbusinesskey filter on the second bill leaves
		// 1.
		assertEquals(2L, history.getViewBillsCount(String.valueOf(flow.instanceId), null, new ArrayList<>()));
		assertEquals(1L, history.getViewBillsCount(String.valueOf(flow.instanceId), " and fbusinesskey = ?",
				new ArrayList<>(Arrays.asList(other))));
	}

	/** The operation log list shows the logs of an instance, also those without a text in the user's language. */
	@Test
	void theOperationLogsOfAnInstanceAreListedAlsoWithoutATextInTheUsersLanguage() {
		AuditFlowData flow = new AuditFlowData(1);
		flow.approve(flow.approvers[0], "fine by me");
		List<Object> bill = new ArrayList<>(Arrays.asList(flow.bill));
		int logs = DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_operationlog WHERE fbusinesskey = ?", bill.toArray(),
				rs -> rs.next() ? rs.getInt(1) : 0);
		// Deletes the language text rows of this bill's logs, so the list must still return every
		// log without a localized text.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_operationlog_l WHERE fid IN (SELECT fid FROM t_wf_operationlog WHERE fbusinesskey = ?)",
				bill.toArray());

		assertTrue(logs > 0);
		// The list must return as many logs as were counted before the text rows were deleted.
		assertEquals(logs, ProcessTestSupport.start().getRepositoryService()
				.getOperationLogList(0, 50, " and a.fbusinesskey = ?", bill, "a.fcreatedate desc").size());
	}
}
