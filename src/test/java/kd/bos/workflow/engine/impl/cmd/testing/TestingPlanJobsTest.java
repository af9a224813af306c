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
import kd.bos.framework.StandInRecorder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingCaseEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.DynamicConfigSchemeEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

/**
 * Testing plans: a plan submits a copy of its test bill through the host's operation engine and runs the
 * process on it; deleteAllTestingPlanRunningDatasByTestingPlanId clears what a finished plan left.
 * The stand-in host's operation engine only records the submit, so a run ends in the plan's start error.
 */
class TestingPlanJobsTest {

	private static Long plan(WorkflowService service, ProcessDefinition def, String bill, String state, String newBusinessKey) {
		DynamicConfigSchemeEntity scheme = service.getManagementService().createDefaultConfigScheme(def.getId(), false);
		return service.getManagementService().executeCommand(cc -> {
			TestingCaseEntity testCase = cc.getTestingCaseEntityManager().create();
			testCase.setNumber("case" + def.getId());
			testCase.setName(new LocaleString("case"));
			testCase.setProcDefId(def.getId());
			testCase.setEnable(true);
			cc.getTestingCaseEntityManager().insert(testCase);
			TestingPlanEntity plan = cc.getTestingPlanEntityManager().create();
			plan.setNumber("plan" + def.getId());
			plan.setName(new LocaleString("plan"));
			plan.setCaseId(testCase.getId());
			plan.setSchemeId(scheme.getId());
			plan.setEntityNumber(ProcessTestSupport.BILL);
			plan.setBusinesskey(bill);
			plan.setNewBusinesskey(newBusinessKey);
			plan.setStarterId(1L);
			plan.setEnable(true);
			plan.setState(state);
			cc.getTestingPlanEntityManager().insert(plan);
			return plan.getId();
		});
	}

	private static TestingPlanEntity find(WorkflowService service, Long planId) {
		return service.getManagementService().executeCommand(cc -> cc.getTestingPlanEntityManager().findById(planId));
	}

	@Test
	void planSubmitsItsTestBill() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		Long planId = plan(service, def, bill, "unstart", null);
		int before = StandInRecorder.CALLS.size();
		KDBizException e = assertThrows(KDBizException.class, () -> service.getRepositoryService().runTestingPlan(planId, false));
		assertTrue(e.getMessage().contains("plan" + def.getId()), e.getMessage());
		boolean submitted = false;
		for (Object[] call : StandInRecorder.CALLS.subList(before, StandInRecorder.CALLS.size())) {
			Object[] payload = (Object[]) call[1];
			submitted |= "operation".equals(call[0]) && "submit".equals(payload[0]) && ProcessTestSupport.BILL.equals(payload[1]);
		}
		assertTrue(submitted);
		assertEquals("unstart", find(service, planId).getState());
	}

	@Test
	void runningPlanCannotRunAgainNorBeCleared() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		Long planId = plan(service, def, ProcessTestSupport.newBill(BigDecimal.ONE), "running", null);
		assertThrows(KDBizException.class, () -> service.getRepositoryService().runTestingPlan(planId, false));
		assertThrows(KDBizException.class, () -> service.getRepositoryService().deleteAllTestingPlanRunningDatasByTestingPlanId(planId));
		assertNotNull(find(service, planId));
	}

	@Test
	void clearingAFinishedPlanRemovesItsProcessAndBill() {
		WorkflowService service = ProcessTestSupport.start();
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String testBill = ProcessTestSupport.newBill(BigDecimal.ONE);
		Long pi = ProcessTestSupport.startProcess(def.getKey(), testBill, null);
		Long planId = plan(service, def, ProcessTestSupport.newBill(BigDecimal.ONE), "finished", testBill);
		service.getRepositoryService().deleteAllTestingPlanRunningDatasByTestingPlanId(planId);
		assertNull(find(service, planId));
		assertNull(service.getRuntimeService().getProcessInstance(pi));
		assertFalse(QueryServiceHelper.exists(ProcessTestSupport.BILL, new QFilter[] { new QFilter("id", "=", Long.valueOf(testBill)) }));
	}
}
