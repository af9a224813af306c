/*
 * Starts process instances in four ways and checks what the engine leaves behind. A start may
 * leave a first task with its participant and variable, or a historic instance of a chosen
 * version. It may also leave an errored job and no task when the start cannot reach one. Such
 * failures are read from the bill's t_wf_jobrecord row in state errored after waiting on the
 * bill's jobs. A missing first task for the bill confirms that the instance stopped.
 */
package kd.bos.workflow.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.exception.WFNullParticipantException;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.history.HistoricProcessInstance;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

class RuntimeStartTest {

	@Test
	void startByKeyCreatesTheFirstTaskForTheParticipant() {
		WorkflowService wf = ProcessTestSupport.start();
		long approver = ProcessTestSupport.newUser("approver");
		// The new user's id is given as the node's participant, so the first task should name
		// exactly this user.
		ProcessDefinition def = ProcessTestSupport.deploy(String.valueOf(approver));
		String bill = ProcessTestSupport.newBill(new BigDecimal("100"));
		Map<String, Object> vars = new HashMap<>();
		vars.put("note", "hello");
		Long pi = ProcessTestSupport.startProcess(def.getKey(), bill, vars);

		TaskEntity task = ProcessTestSupport.firstTask(pi);
		assertEquals("audit1", task.getTaskDefinitionKey());
		assertEquals(bill, task.getBusinessKey());
		// Participants are read by task id, and only the approver is expected.
		List<HistoricIdentityLinkEntity> participants = wf.getTaskService().getParticipantInfoByTaskIds(
				Collections.singletonList(task.getId()));
		assertEquals(1, participants.size());
		assertEquals(approver, participants.get(0).getUserId().longValue());
		// The variable passed at start is visible on the task's execution.
		assertEquals("hello", wf.getRuntimeService().getVariableInstances(task.getExecutionId()).get("note").getValue());
	}

	@Test
	void startByKeyAndVersionRunsThatVersion() {
		WorkflowService wf = ProcessTestSupport.start();
		String key = ProcessTestSupport.newKey();
		ProcessDefinition v1 = ProcessTestSupport.deploy(ProcessTestSupport.model(key, "1"));
		// The same key is deployed again with a different model, so starting by key alone would
		// not have to pick v1.
		ProcessTestSupport.deploy(ProcessTestSupport.model(key, "1", "1"));
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		// The start names the key and v1's version explicitly, with the variables of a submit.
		wf.startProcessInstanceByKeyAndVersion(key, v1.getVersion(), bill, ProcessTestSupport.submitVariables());
		ProcessTestSupport.waitForJobs(bill);
		HistoricProcessInstance hi = wf.getHistoryService().getHistoricProcessInstance(
				ProcessTestSupport.firstTaskOfBill(bill).getProcessInstanceId());
		// The instance reached through the bill's first task runs v1's definition.
		assertEquals(v1.getId(), hi.getProcessDefinitionId());
	}

	/** Addressing a bill's process sits behind the licence check, which the stand-in host refuses. */
	@Test
	void tryTriggerProcessEndsInTheLicenceErrorOfAddressing() {
		WorkflowService wf = ProcessTestSupport.start();
		// A unique operation number means only this model's start item matches the trigger.
		String operation = "wfsubmit" + ID.genLongId();
		ProcessTestSupport.deploy(
				ProcessTestSupport.withStartItem(ProcessTestSupport.model(ProcessTestSupport.newKey(), "1"), operation));
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		// The trigger receives one loaded bill and the operation, with no extra variables.
		wf.tryTriggerProcess(new DynamicObject[] { ProcessTestSupport.loadBill(bill) }, operation, new HashMap<>());
		ProcessTestSupport.waitForJobs(bill);

		String error = DB.query(DBRoute.workflow, "SELECT fexceptionmsg FROM t_wf_jobrecord WHERE fbusinesskey = ? AND fstate = 'errored'",
				new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(error);
		// The recorded exception must contain the licence-verification message from WFErrorCode.
		assertTrue(error.contains(WFErrorCode.licenseVerifyException().getMessage()), error);
		assertNull(ProcessTestSupport.firstTaskOfBill(bill));
	}

	/**
	 * A participant model that finds nobody stops the instance before the task, with the job's error
	 * (past the starter's own first node, which a start without operation passes).
	 */
	@Test
	void aParticipantModelThatFindsNobodyLeavesNoTask() {
		ProcessDefinition def = ProcessTestSupport.deploy("1", " ");
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Map<String, Object> vars = new HashMap<>();
		// The initiator is set directly as a variable, because this start passes no operation.
		vars.put("_initiator_", "1");
		// Starts through the runtime service by key.
		ProcessTestSupport.start().getRuntimeService().startProcessInstanceByKey(def.getKey(), bill, vars);
		ProcessTestSupport.waitForJobs(bill);
		assertNull(ProcessTestSupport.firstTaskOfBill(bill));
		String error = DB.query(DBRoute.workflow, "SELECT fexceptionmsg FROM t_wf_jobrecord WHERE fbusinesskey = ? AND fstate = 'errored'",
				new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(error);
		// The job's error names WFNullParticipantException.
		assertTrue(error.contains(WFNullParticipantException.class.getName()), error);
	}
}
