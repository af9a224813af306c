/*
 * Tests add-sign on the first node of an audit flow in three cases. A signer added before handles
 * the task first, then the task comes back to the approver. A signer added after handles the task
 * once the approver completes, before audit2. A node without the countersigned property refuses
 * and its task stays the same. addSign builds a one-signer request owned by the first approver,
 * calls the task service, and waits for the bill's jobs before returning the result string.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.impl.cmd.model.ModelTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** Adding a signer before and after the approver of a node. */
class AddSignTaskTest {

	@Test
	void signerAddedBeforeHandlesFirstThenTheTaskComesBackToTheApprover() {
		AuditFlowData flow = new AuditFlowData(2, countersigned());
		long signer = ProcessTestSupport.newUser("signer");
		TaskEntity first = flow.task();

		// On success, addSign returns the string "addsignsucces".
		assertEquals("addsignsucces", addSign(flow, "addsignbefore", signer));

		// Exactly one addsign row must be logged against the original task's id.
		int logs = DB.query(DBRoute.workflow, "select count(*) from t_wf_operationlog where ftaskid=? and ftype='addsign'",
				new Object[] { first.getId() }, rs -> rs.next() ? rs.getInt(1) : 0);
		assertEquals(1, logs);
		TaskEntity signerTask = flow.task();
		assertEquals(Collections.singletonList(signer), participants(signerTask));
		flow.approve(signer, "seen");
		TaskEntity back = flow.task();
		// The returning task is on the same node and belongs again to the first approver only.
		assertEquals(first.getTaskDefinitionKey(), back.getTaskDefinitionKey());
		assertEquals(Collections.singletonList(flow.approvers[0]), participants(back));
	}

	@Test
	void signerAddedAfterHandlesBeforeTheNextNode() {
		AuditFlowData flow = new AuditFlowData(2, countersigned());
		long signer = ProcessTestSupport.newUser("signer");

		assertEquals("addsignsucces", addSign(flow, "addsignafter", signer));
		// With "after", the approver completes first, and the signer's task must then come before
		// the flow moves on.
		flow.approve(flow.approvers[0], "ok");

		assertEquals(Collections.singletonList(signer), participants(flow.task()));
		flow.approve(signer, "seen");
		// After the signer approves, the flow reaches the second audit node.
		assertEquals("audit2", flow.task().getTaskDefinitionKey());
	}

	@Test
	void nodeWithoutAddSignSettingRefusesTheSigner() {
		// The one-argument constructor merges an empty property object, so this node lacks
		// countersigned.
		AuditFlowData flow = new AuditFlowData(1);
		Long taskId = flow.task().getId();

		// The result is the localized message under key TaskAddSignCmd_18 instead of the success
		// string.
		assertEquals(ResManager.loadKDString("当前节点未打开加签设置。", "TaskAddSignCmd_18", "bos-wf-engine"),
				addSign(flow, "addsignbefore", ProcessTestSupport.newUser("signer")));
		// The open task keeps the same id, so no signer task was added.
		assertEquals(taskId, flow.task().getId());
	}

	/**
	 * The user ids of the task's participant links, in the order the service returns them.
	 */
	private static List<Long> participants(TaskEntity task) {
		return ProcessTestSupport.start().getTaskService().getParticipantInfoByTaskIds(Collections.singletonList(task.getId()))
				.stream().map(HistoricIdentityLinkEntity::getUserId).collect(Collectors.toList());
	}

	/**
	 * The property object is merged into every audit node by AuditFlowData; the two tests that use
	 * it succeed, and the node without it refuses.
	 */
	private static JSONObject countersigned() {
		ModelTestSupport.start(); // the added node names the bill's form
		JSONObject props = new JSONObject();
		props.put("countersigned", true);
		return props;
	}

	private static String addSign(AuditFlowData flow, String type, long signer) {
		AddSignInfo info = new AddSignInfo();
		info.setAddSignType(type);
		info.setAddSignMod("person");
		info.setAddSignDealType("one");
		info.setUserIds(Collections.singletonList(signer));
		info.setAllowAddSign(Boolean.FALSE);
		info.setOwnerId(flow.approvers[0]);
		// The message map is keyed by the current request language.
		info.setAddSingMsg(Collections.singletonMap(RequestContext.get().getLang().toString(), "please check"));
		String result = ProcessTestSupport.start().getTaskService().addSign(flow.task().getId(), info);
		// Waiting for the bill's jobs here lets the next flow.task() call see the task as add-sign
		// left it.
		ProcessTestSupport.waitForJobs(flow.bill);
		return result;
	}
}
