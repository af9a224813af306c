package kd.bos.workflow.api;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;

/** Host rows and running processes the open-API tests need, fresh each time. */
public final class ApiTestData {

	/** A bill with a started audit process: its business key, instance and first open task. */
	public static final class Audit {
		public String bill;
		public Long instanceId;
		public TaskEntity task;
	}

	private ApiTestData() {
	}

	/** A new enabled user (the login stays as it is); an administrator holds every permission. */
	public static long user(boolean admin) {
		long id = ID.genLongId();
		DB.execute(DBRoute.base, "insert into t_sec_user (fid, fnumber, ftruename, fisadmin) values (?, ?, ?, ?)",
				new Object[] {id, "api" + id, "api" + id, admin ? "1" : "0"});
		DB.execute(DBRoute.base, "insert into t_sec_user_l (fpkid, fid, flocaleid, ftruename) values (?, ?, 'zh_CN', ?)",
				new Object[] {"api" + id, id, "api" + id});
		return id;
	}

	/**
	 * Deploys start → one audit task per approver list (decisions "Consent" approve, "Reject"
	 * reject to a former node) → end, and starts it for a new bill, as the user logged in.
	 */
	public static Audit startAudit(String... approvers) {
		// Remembers the caller so the login can be restored. Without a context, the seeded
		// administrator is used.
		String caller = RequestContext.get() == null ? EngineTestSupport.USER_ID : RequestContext.get().getUserId();
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), approvers);
		JSONArray shapes = model.getJSONArray("childShapes");
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject shape = shapes.getJSONObject(i);
			// Only user tasks become audit tasks, so start, end and flows keep their stencils.
			if ("UserTask".equals(shape.getJSONObject("stencil").getString("id"))) {
				shape.getJSONObject("stencil").put("id", "AuditTask");
				JSONArray options = new JSONArray();
				// Consent is the default decision and Reject is not.
				options.add(decision("Consent", "approve", true));
				options.add(decision("Reject", "reject", false));
				shape.getJSONObject("properties").put("decisionOptions", options);
			}
		}
		String key = ProcessTestSupport.deploy(model).getKey();
		Audit audit = new Audit();
		// Every audit bill has the amount 10.
		audit.bill = ProcessTestSupport.newBill(BigDecimal.TEN);
		audit.instanceId = ProcessTestSupport.startProcess(key, audit.bill, null);
		// Null when the process opened no task.
		audit.task = ProcessTestSupport.firstTask(audit.instanceId);
		// the fixture starts the engine as the administrator; the caller stays logged in
		EngineTestSupport.login(caller);
		return audit;
	}

	private static JSONObject decision(String number, String auditType, boolean isDefault) {
		JSONObject decision = new JSONObject();
		// A generated id keeps each option distinct across tasks and models.
		decision.put("id", "d" + ID.genLongId());
		decision.put("number", number);
		decision.put("name", number);
		decision.put("auditType", auditType);
		decision.put("defaultDecision", isDefault);
		return decision;
	}
}
