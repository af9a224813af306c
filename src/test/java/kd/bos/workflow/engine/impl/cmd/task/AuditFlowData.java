package kd.bos.workflow.engine.impl.cmd.task;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** A bill under an audit process (start → audit1 … → end, decisions Consent/Reject), started and run by fresh users. */
final class AuditFlowData {

	/**
	 * Each instance gets a new bill of amount 10.
	 */
	final String bill = ProcessTestSupport.newBill(BigDecimal.TEN);
	final long starter = ProcessTestSupport.newUser("starter");
	final long[] approvers;
	final Long instanceId;

	/** Deploys one audit node per approver (a new user each) and starts the process for a new bill. */
	AuditFlowData(int nodes) {
		this(nodes, new JSONObject());
	}

	/** As above, each audit node also taking the extra properties (e.g. countersigned). */
	AuditFlowData(int nodes, JSONObject nodeProps) {
		approvers = new long[nodes];
		String[] lists = new String[nodes];
		for (int i = 0; i < nodes; i++) {
			approvers[i] = ProcessTestSupport.newUser("approver" + (i + 1));
			lists[i] = String.valueOf(approvers[i]);
		}
		// The model is built with one participant list per node, so shapes named audit1, audit2 …
		// follow the order of approvers.
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), lists);
		JSONArray shapes = model.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shape = shapes.getJSONObject(i);
			// Only user-task shapes become audit nodes; the start, end and sequence-flow shapes
			// stay as built.
			if ("UserTask".equals(shape.getJSONObject("stencil").getString("id"))) {
				shape.getJSONObject("stencil").put("id", "AuditTask");
				JSONArray options = new JSONArray();
				// The decision numbers "Consent" and "Reject" must match the auditNumber sent by
				// approve() and by the reject helpers.
				options.add(decision("Consent", "approve", true));
				options.add(decision("Reject", "reject", false));
				shape.getJSONObject("properties").put("decisionOptions", options);
				// Added after decisionOptions, so a decisionOptions key in nodeProps would replace
				// the two decisions.
				shape.getJSONObject("properties").putAll(nodeProps);
			}
		}
		String key = ProcessTestSupport.deploy(model).getKey();
		Map<String, Object> vars = new HashMap<>();
		// The initiator is the starter's id as a string; the starter's applied lists depend on it.
		vars.put("_initiator_", String.valueOf(starter));
		instanceId = ProcessTestSupport.startProcess(key, bill, vars);
	}

	/** The open task of the instance. */
	TaskEntity task() {
		return ProcessTestSupport.firstTask(instanceId);
	}

	/** The user approves the open task with the comment and the engine runs on. */
	void approve(long userId, String comment) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("auditNumber", "Consent");
		vars.put("auditName", "Consent");
		vars.put("auditType", "approve");
		vars.put("auditMessage", comment);
		ProcessTestSupport.start().getTaskService().complete(task().getId(), userId, vars);
		// Waits for the bill's jobs so that the next node's task exists before the caller reads
		// task().
		ProcessTestSupport.waitForJobs(bill);
	}

	private static JSONObject decision(String number, String auditType, boolean isDefault) {
		JSONObject decision = new JSONObject();
		decision.put("id", "d" + ID.genLongId());
		decision.put("number", number);
		decision.put("name", number);
		decision.put("auditType", auditType);
		decision.put("defaultDecision", isDefault);
		return decision;
	}
}
