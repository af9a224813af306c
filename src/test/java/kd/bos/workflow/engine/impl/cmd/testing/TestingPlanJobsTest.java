/*
 * Tests testing plans and cases through the repository service. The plan helper stores a plan in a
 * given state with its bill and newBusinessKey, under a new case or an existing one. The tests run
 * single plans, rerun finished plans, run whole cases, and clear a plan's running data. A
 * "running" plan is refused both a run and a clear.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.cmd.job.HandleResult;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

/**
 * Testing plans: a plan submits its test bill (or a copy) through the host's operation engine and runs the
 * process on it; deleteAllTestingPlanRunningDatasByTestingPlanId clears what a finished plan left.
 */
class TestingPlanJobsTest {

	/**
	 * Passes a null case id, so a new case of the definition is created.
	 */
	private static Long plan(WorkflowService service, ProcessDefinition def, String bill, String state, String newBusinessKey) {
		return plan(service, def, null, bill, state, newBusinessKey);
	}

	/** A plan of the case (a new case of the definition when caseId is null). */
	private static Long plan(WorkflowService service, ProcessDefinition def, Long caseId, String bill, String state, String newBusinessKey) {
		// Uses the first dynamic config scheme of the definition. get(0) throws if the definition
		// has none.
		DynamicConfigSchemeEntity scheme = service.getManagementService().getDynamicConfigSchemeByProcDefId(def.getId(), false).get(0);
		return service.getManagementService().executeCommand(cc -> {
			// With a null caseId a new case is created and inserted. Otherwise the existing case
			// is loaded and used as it is.
			TestingCaseEntity testCase = caseId == null ? cc.getTestingCaseEntityManager().create() : cc.getTestingCaseEntityManager().findById(caseId);
			if (caseId == null) {
				testCase.setNumber("case" + def.getId());
				testCase.setName(new LocaleString("case"));
				testCase.setProcDefId(def.getId());
				testCase.setEnable(true);
				cc.getTestingCaseEntityManager().insert(testCase);
			}
			TestingPlanEntity plan = cc.getTestingPlanEntityManager().create();
			// ID.genLongId keeps plan numbers unique across plans of one case.
			plan.setNumber("plan" + kd.bos.id.ID.genLongId());
			plan.setName(new LocaleString("plan"));
			plan.setCaseId(testCase.getId());
			plan.setSchemeId(scheme.getId());
			plan.setEntityNumber(ProcessTestSupport.BILL);
			plan.setBusinesskey(bill);
			plan.setNewBusinesskey(newBusinessKey);
			plan.setStarterId(1L);
			plan.setEnable(true);
			// Callers pass "unstart", "running" or "finished". Whether the plan may run or be
			// cleared depends on this state.
			plan.setState(state);
			cc.getTestingPlanEntityManager().insert(plan);
			return plan.getId();
		});
	}

	private static TestingPlanEntity find(WorkflowService service, Long planId) {
		return service.getManagementService().executeCommand(cc -> cc.getTestingPlanEntityManager().findById(planId));
	}

	@Test
	void planSubmitsItsBillAndRunsTheProcessToItsFirstTask() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1", "1");
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		Long planId = plan(service, def, bill, "unstart", null);
		// The plan state is "unstart", so the plan's own bill is submitted and its key is stored
		// as newBusinessKey.
		service.getRepositoryService().runTestingPlan(planId, false);
		ProcessTestSupport.waitForJobs(bill);

		// the starter's first node passes (no operation); the run stops at the next person's task: the plan stays running
		TestingPlanEntity plan = find(service, planId);
		assertEquals("running", plan.getState());
		assertEquals(bill, plan.getNewBusinesskey());
		assertEquals("B", ProcessTestSupport.loadBill(bill).getString("billstatus"));
		TaskEntity task = ProcessTestSupport.firstTaskOfBill(bill);
		assertEquals("audit2", task.getTaskDefinitionKey());
		// Reads only the testingPlanId field of the historic instance to tie the run to the plan.
		HistoricProcessInstanceEntity pi = service.getRepositoryService().findEntityById(task.getProcessInstanceId(), "wf_hiprocinst", "testingPlanId");
		assertEquals(planId, pi.getTestingPlanId());
	}

	@Test
	void rerunSubmitsACopyOfTheBillAndClearsThePreviousRun() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1", "1");
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		String previous = ProcessTestSupport.newBill(BigDecimal.TEN);
		Long previousPi = ProcessTestSupport.startProcess(def.getKey(), previous, null);
		// A finished plan whose newBusinessKey points at the previous run's bill. Rerunning it
		// clears that run and submits a copy of the test bill.
		Long planId = plan(service, def, bill, "finished", previous);
		service.getRepositoryService().runTestingPlan(planId, false);

		TestingPlanEntity plan = find(service, planId);
		// The copy's key is known only after the run, so it is read from the plan before waiting
		// for that bill's jobs.
		String copy = plan.getNewBusinesskey();
		ProcessTestSupport.waitForJobs(copy);
		// The copy must differ from both the test bill and the previous bill. The key is the
		// failure message.
		assertFalse(bill.equals(copy) || previous.equals(copy), copy);
		assertTrue(ProcessTestSupport.loadBill(copy).getString("billno").startsWith(ProcessTestSupport.BILL + "-"));
		assertEquals("audit2", ProcessTestSupport.firstTaskOfBill(copy).getTaskDefinitionKey());
		// Both the previous run's instance and its bill are gone.
		assertNull(service.getRuntimeService().getProcessInstance(previousPi));
		assertFalse(QueryServiceHelper.exists(ProcessTestSupport.BILL, new QFilter[] { new QFilter("id", "=", Long.valueOf(previous)) }));
	}

	@Test
	void caseRunsEachOfItsPlansAndCountsTheFailed() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		// The running plan's case is reused for a second, unstarted plan, so the case holds one
		// plan in each state.
		Long running = plan(service, def, ProcessTestSupport.newBill(BigDecimal.ONE), "running", null);
		Long caseId = find(service, running).getCaseId();
		String bill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long unstarted = plan(service, def, caseId, bill, "unstart", null);

		// Running the case tries both plans. The unstarted one succeeds and the running one fails.
		HandleResult result = service.getRepositoryService().runTestingCase(java.util.Collections.singletonList(caseId), false);
		ProcessTestSupport.waitForJobs(bill);

		assertEquals(1, result.getSuccessed());
		assertEquals(1, result.getFailed());
		// The case's reason must equal the message thrown when the running plan is run alone.
		assertEquals(assertThrows(KDBizException.class, () -> service.getRepositoryService().runTestingPlan(running, false)).getMessage(), result.getReason());
		assertEquals(bill, find(service, unstarted).getNewBusinesskey());
	}

	@Test
	void runningPlanCannotRunAgainNorBeCleared() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		Long planId = plan(service, def, ProcessTestSupport.newBill(BigDecimal.ONE), "running", null);
		assertThrows(KDBizException.class, () -> service.getRepositoryService().runTestingPlan(planId, false));
		assertThrows(KDBizException.class, () -> service.getRepositoryService().deleteAllTestingPlanRunningDatasByTestingPlanId(planId));
		// The refused clear left the plan in place.
		assertNotNull(find(service, planId));
	}

	@Test
	void clearingAFinishedPlanRemovesItsProcessAndBill() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String testBill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), testBill, null);
		Long planId = plan(service, def, ProcessTestSupport.newBill(BigDecimal.ONE), "finished", testBill);
		// The plan is finished, and its newBusinessKey is testBill. Clearing removes the plan, the
		// instance started on testBill, and that bill.
		service.getRepositoryService().deleteAllTestingPlanRunningDatasByTestingPlanId(planId);
		assertNull(find(service, planId));
		assertNull(service.getRuntimeService().getProcessInstance(pi));
		assertFalse(QueryServiceHelper.exists(ProcessTestSupport.BILL, new QFilter[] { new QFilter("id", "=", Long.valueOf(testBill)) }));
	}
}
