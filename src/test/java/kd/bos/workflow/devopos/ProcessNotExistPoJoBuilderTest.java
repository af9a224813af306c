/*
 * Builds a ProcessNotExistPoJo from a freshly saved test bill and an AddressProcedure describing
 * candidate processes, and checks the reason and payload chosen. With an empty procedure the
 * reason is NOT_FIND, and the record carries the bill number, submitter and business key. With the
 * only-process flag set and several candidates lacking a start condition, the reason is CONFLICT
 * and the payload lists those candidates. When an entered process is set, the builder returns
 * ProcessNotExistPoJo.EMPTY.
 */
package kd.bos.workflow.devopos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.pojo.AddressProcedure;
import kd.bos.workflow.engine.pojo.record.AlternativeProcess;

/** Why a submitted bill entered no process: none matched, or several did. */
class ProcessNotExistPoJoBuilderTest {

	/**
	 * Saves a new test bill of amount 1 and loads it back as a DynamicObject for the builder.
	 */
	private static DynamicObject bill() {
		String id = ProcessTestSupport.newBill(BigDecimal.ONE);
		return BusinessDataServiceHelper.loadSingle(id, ProcessTestSupport.BILL);
	}

	/**
	 * A candidate has a key, a start condition text and whether that condition held; null or ""
	 * means it has no condition.
	 */
	private static AlternativeProcess candidate(String key, String condition, Boolean status) {
		AlternativeProcess process = new AlternativeProcess();
		process.setProcessKey(key);
		process.setStartCondition(condition);
		process.setStartConditionStatus(status);
		return process;
	}

	@Test
	void billWithoutAMatchingProcessIsReportedNotFound() {
		DynamicObject bill = bill();
		// The procedure has no candidates, and the variables carry amount 1 for the operation
		// "submit".
		ProcessNotExistPoJo poJo = ProcessNotExistPoJoBuilder.build(bill, ProcessTestSupport.BILL, null,
				new AddressProcedure(), Collections.singletonMap("amount", 1), "submit");
		assertEquals(ProcessNotExistReasonEnum.NOT_FIND, poJo.getErrorReason());
		// The bill number expected is "B" followed by the bill's primary key.
		assertEquals("B" + bill.getPkValue(), poJo.getBillno());
		// The submitter is the logged-in default user, and the business key is the primary key as
		// a string.
		assertEquals(Long.valueOf(EngineTestSupport.USER_ID), poJo.getSubmitterId());
		assertEquals(String.valueOf(bill.getPkValue()), poJo.getBusinessKey());
	}

	@Test
	void severalProcessesWithoutConditionAreAConflict() {
		AddressProcedure procedure = new AddressProcedure();
		procedure.setFindTheOnlyProcessStatus(Boolean.TRUE);
		// p1 has a null condition, p2 an empty one, and p3 a condition that evaluated false. Only
		// p1 and p2 count as unconditioned, so two candidates make a conflict and the payload is
		// [p1, p2].
		procedure.setAlternativeProcesses(Arrays.asList(candidate("p1", null, null), candidate("p2", "", null),
				candidate("p3", "${model.amount > 0}", Boolean.FALSE)));
		ProcessNotExistPoJo poJo = ProcessNotExistPoJoBuilder.build(bill(), ProcessTestSupport.BILL, null, procedure, null, "submit");
		assertEquals(ProcessNotExistReasonEnum.CONFLICT, poJo.getErrorReason());
		assertEquals(Arrays.asList("p1", "p2"), poJo.getPayload().getData());
	}

	@Test
	void oneProcessWhoseConditionHoldsIsNoConflict() {
		AddressProcedure procedure = new AddressProcedure();
		procedure.setFindTheOnlyProcessStatus(Boolean.TRUE);
		// Here p1's condition held, p2's failed, and only p3 lacks a condition. One unconditioned
		// candidate is no conflict, so the reason falls back to NOT_FIND with no payload.
		procedure.setAlternativeProcesses(Arrays.asList(candidate("p1", "${model.amount > 0}", Boolean.TRUE),
				candidate("p2", "${model.amount > 5}", Boolean.FALSE), candidate("p3", null, null)));
		ProcessNotExistPoJo poJo = ProcessNotExistPoJoBuilder.build(bill(), ProcessTestSupport.BILL, null, procedure, null, "submit");
		assertEquals(ProcessNotExistReasonEnum.NOT_FIND, poJo.getErrorReason());
		assertNull(poJo.getPayload());
	}

	@Test
	void billThatEnteredAProcessGivesAnEmptyRecord() {
		AddressProcedure procedure = new AddressProcedure();
		AlternativeProcess entered = candidate("p1", null, null);
		// The entered process carries a definition id, 12.
		entered.setProcessDefinitionId(12L);
		procedure.setEnteredProcess(entered);
		// Once a process was entered, EMPTY is returned whatever the bill and the other arguments
		// are.
		assertEquals(ProcessNotExistPoJo.EMPTY, ProcessNotExistPoJoBuilder.build(bill(), ProcessTestSupport.BILL, null, procedure, null, "submit"));
	}
}
