/*
 * Checks that conditions written over the bill's values decide routing, and that they evaluate
 * through WorkflowService.hasTrueCondition. deployBranches builds a model of start, exclusive
 * gateway, two user tasks and end, with the BIG and SMALL conditions on the gateway's outgoing
 * flows. The other tests load a bill into a BusinessModelVariableScope and evaluate single
 * expressions against it, including the engine's own compare operators and a format function. The
 * last test checks the user name parser on a user row that has no name.
 */
package kd.bos.workflow.engine.impl.util.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.cmd.startup.BusinessModelVariableScope;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.rule.ext.ProcUserNameParseImpl;
import kd.bos.workflow.service.WorkflowService;

/** A sequence flow condition on the bill's values picks the branch. */
class ConditionGatewayTest {

	/**
	 * The two conditions split at 100: an amount of exactly 100 matches SMALL, since BIG needs
	 * strictly more.
	 */
	private static final String BIG = "${model.amount > 100}";
	private static final String SMALL = "${model.amount <= 100}";

	/**
	 * A new key on each call keeps repeated deployments from clashing.
	 */
	private static ProcessDefinition deployBranches() {
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("gw", "ExclusiveGateway", "gw"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("big", "big", "1"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("small", "small", "1"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		// The flow from start to the gateway and the two flows into end carry no condition (null).
		ProcessTestSupport.flow(root, "f0", "start", "gw", null);
		ProcessTestSupport.flow(root, "f1", "gw", "big", BIG);
		ProcessTestSupport.flow(root, "f2", "gw", "small", SMALL);
		ProcessTestSupport.flow(root, "f3", "big", "end", null);
		ProcessTestSupport.flow(root, "f4", "small", "end", null);
		return ProcessTestSupport.deploy(root);
	}

	@Test
	void theBillsAmountPicksTheBranch() {
		ProcessDefinition def = deployBranches();
		// 500 matches BIG and 50 matches SMALL, so the two instances must stop on different tasks.
		String bigBill = ProcessTestSupport.newBill(new BigDecimal("500"));
		String smallBill = ProcessTestSupport.newBill(new BigDecimal("50"));
		Long big = ProcessTestSupport.startProcess(def.getKey(), bigBill, new HashMap<>());
		Long small = ProcessTestSupport.startProcess(def.getKey(), smallBill, new HashMap<>());
		assertEquals("big", ProcessTestSupport.firstTask(big).getTaskDefinitionKey());
		assertEquals("small", ProcessTestSupport.firstTask(small).getTaskDefinitionKey());
	}

	@Test
	void hasTrueConditionAnswersOnTheBillsValues() {
		WorkflowService wf = ProcessTestSupport.start();
		BusinessModelVariableScope big = new BusinessModelVariableScope(
				ProcessTestSupport.loadBill(ProcessTestSupport.newBill(new BigDecimal("500"))));
		BusinessModelVariableScope small = new BusinessModelVariableScope(
				ProcessTestSupport.loadBill(ProcessTestSupport.newBill(new BigDecimal("50"))));
		// Each assertion pairs one condition with one bill: 500 > 100 is true, 50 > 100 is false,
		// 50 <= 100 is true.
		assertTrue(wf.hasTrueCondition(BIG, big));
		assertFalse(wf.hasTrueCondition(BIG, small));
		assertTrue(wf.hasTrueCondition(SMALL, small));
	}

	@Test
	void conditionReadsTheWorkflowCompareOperators() {
		WorkflowService wf = ProcessTestSupport.start();
		BusinessModelVariableScope bill = new BusinessModelVariableScope(
				ProcessTestSupport.loadBill(ProcessTestSupport.newBill(new BigDecimal("500"))));
		// LK and NL are operators of the engine's expression language; on the same bill and
		// operand the test expects opposite answers.
		assertTrue(wf.hasTrueCondition("${model.billno LK 'B'}", bill));
		assertFalse(wf.hasTrueCondition("${model.billno NL 'B'}", bill));
	}

	@Test
	void aCommaJoinedListOfOrgsIsComparedOrgByOrg() {
		WorkflowService wf = ProcessTestSupport.start();
		BusinessModelVariableScope bill = new BusinessModelVariableScope(
				ProcessTestSupport.loadBill(ProcessTestSupport.newBill(new BigDecimal("500"))));
		// The left side is the comma-joined text "7,8" and the right side a number; the test
		// expects 8 to be found among the parts.
		assertTrue(wf.hasTrueCondition("${'7,8' BS 8}", bill));
	}

	@Test
	void aFormatFunctionLeavesLaterValuesOfTheBillFormatted() {
		WorkflowService wf = ProcessTestSupport.start();
		String key = ProcessTestSupport.newBill(new BigDecimal("500"));
		// Blanks the bill number straight in the table, so the bill loaded next has an empty
		// billno.
		DB.execute(DBRoute.of("sys"), "UPDATE t_" + ProcessTestSupport.BILL + " SET fbillno = '' WHERE fid = ?", new Object[] { Long.valueOf(key) });
		BusinessModelVariableScope bill = new BusinessModelVariableScope(ProcessTestSupport.loadBill(key));
		// The format function is evaluated on the amount before billno is read in the next
		// expression.
		assertTrue(wf.hasTrueCondition("${amountdateformat(model.amount) != null}", bill));
		// an empty text of the bill is read as null, as before the format function
		assertTrue(wf.hasTrueCondition("${model.billno == null}", bill));
	}

	@Test
	void theUserNameOfAUserWithoutANameIsNullInsteadOfAnError() {
		ProcessTestSupport.start();
		// A new id with only fid and fnumber set, so the user row has no name.
		long user = ID.genLongId();
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[] { user, "u" + user });
		// parseExpression gets a null first argument and the user id as text, and must return null
		// instead of throwing.
		assertNull(new ProcUserNameParseImpl().parseExpression(null, String.valueOf(user)));
	}
}
