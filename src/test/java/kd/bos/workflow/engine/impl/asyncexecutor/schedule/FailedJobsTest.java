package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.DeadLetterJobEntity;

/** A process job that fails (the gateway finds no way for the bill; the engine retries no such error): a dead letter until moved back. */
class FailedJobsTest {

	/** Starts, for a bill of amount 1, a process whose gateway only lets bills over 100 on to audit1. */
	private static Long startStuck(String bill) {
		JSONObject root = ProcessTestSupport.root(ProcessTestSupport.newKey());
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("gw", "ExclusiveGateway", "gw"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("audit1", "audit1", EngineTestSupport.USER_ID));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "f0", "start", "gw", null);
		ProcessTestSupport.flow(root, "f1", "gw", "audit1", "${model.amount > 100}");
		ProcessTestSupport.flow(root, "f2", "audit1", "end", null);
		return ProcessTestSupport.startProcess(ProcessTestSupport.deploy(root).getKey(), bill, new HashMap<>());
	}

	private static List<DeadLetterJobEntity> deadLetters(ProcessEngineConfigurationImpl cfg, Long pi) {
		return cfg.getCommandExecutor().execute(ctx -> ctx.getDeadLetterJobEntityManager().findJobsByProcessInstanceId(pi));
	}

	@Test
	void failureIsADeadLetterThatTheManagementServiceMovesBackOnceTheBillIsMended() throws Exception {
		ProcessEngineConfigurationImpl cfg = JobTestSupport.start();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = startStuck(bill);
		assertTrue(JobTestSupport.await(() -> deadLetters(cfg, pi).size() == 1));
		DeadLetterJobEntity dead = deadLetters(cfg, pi).get(0);
		assertTrue(dead.getExceptionMessage().contains("gw"), dead.getExceptionMessage());
		assertTrue(ProcessTestSupport.tasks(pi).isEmpty());

		DB.execute(DBRoute.of("sys"), "UPDATE t_" + ProcessTestSupport.BILL + " SET famount = 500 WHERE fid = ?", new Object[] { Long.valueOf(bill) });
		EngineTestSupport.start().getManagementService().moveDeadLetterJobToExecutableJob(dead.getId(), 3);

		assertTrue(deadLetters(cfg, pi).isEmpty());
		assertTrue(JobTestSupport.await(() -> !ProcessTestSupport.tasks(pi).isEmpty()));
		assertEquals("audit1", ProcessTestSupport.tasks(pi).get(0).getTaskDefinitionKey());
	}
}
