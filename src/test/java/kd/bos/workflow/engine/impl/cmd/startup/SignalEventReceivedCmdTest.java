/*
 * Deploys two versions of one key, each with a start subscription, and sends an asynchronous start
 * signal that names the first version. It waits for the bill's jobs, then checks for exactly one
 * start-process-event job and one historic instance for the bill. It also checks that the first
 * task runs on the first version's definition and carries the vendor variable.
 */
package kd.bos.workflow.engine.impl.cmd.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/** A start signal sent for one definition version, asynchronously, as the address job sends it. */
class SignalEventReceivedCmdTest {

	/**
	 * Runs a count query with one parameter bound to the business key; it returns 0 when the query
	 * yields no row.
	 */
	private static int count(String sql, String businessKey) {
		return DB.query(DBRoute.workflow, sql, new Object[] { businessKey }, rs -> rs.next() ? rs.getInt(1) : 0);
	}

	@Test
	void asyncSignalOfAVersionStartsOnlyThatVersionThroughAStartProcessEventJob() {
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		String key = ProcessTestSupport.newKey();
		ProcessDefinition first = ProcessTestSupport.deployWithStartSubscription(key, null);
		ProcessTestSupport.deployWithStartSubscription(key, null);
		Map<String, Object> variables = new HashMap<>();
		// The count queries filter on fbusinesskey = bill, so the instance started by the signal
		// must carry this business key.
		variables.put("_businessKey_", bill);
		variables.put("_entityNumber_", ProcessTestSupport.BILL);
		variables.put("vendor", "V-7");

		// The signal name is the key plus "." plus the bill entity number, for example
		// "Proc_x.<bill>". Passing first.getVersion() limits the start to that version.
		EngineTestSupport.start().getRuntimeService().signalEventReceivedAsync(key + "." + ProcessTestSupport.BILL, first.getVersion(), variables);
		// The signal is asynchronous, so the assertions wait until the bill's jobs have run.
		ProcessTestSupport.waitForJobs(bill);

		// A count of one job and one instance shows that the second version, deployed under the
		// same key, did not start.
		assertEquals(1, count("SELECT COUNT(*) FROM t_wf_jobrecord WHERE fbusinesskey = ? AND fhandlertype = 'start-process-event'", bill));
		assertEquals(1, count("SELECT COUNT(*) FROM t_wf_hiprocinst WHERE fbusinesskey = ?", bill));
		TaskEntity task = ProcessTestSupport.firstTaskOfBill(bill);
		assertEquals("audit1", task.getTaskDefinitionKey());
		assertEquals(first.getId(), task.getProcessDefinitionId());
		assertEquals("V-7", EngineTestSupport.start().getRuntimeService().getVariableInstances(task.getProcessInstanceId()).get("vendor").getValue());
	}
}
