package kd.bos.workflow;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.repository.Deployment;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.engine.runtime.ProcessInstance;
import kd.bos.workflow.service.WorkflowService;

/**
 * Test bill and process models: a bill entity table (wftest_bill: billno, billstatus, amount,
 * creator) and the designer JSON of a process (start, user tasks, end), deployed through
 * RepositoryService.createDeployment()...deploy() and started through the runtime service.
 */
public final class ProcessTestSupport {

	/** The test bill entity. */
	public static final String BILL = "wftest_bill";

	/**
	 * Read and set only inside the synchronized start(), so the bill table and form are made at
	 * most once per JVM.
	 */
	private static boolean tableMade;

	private ProcessTestSupport() {
	}

	/** Starts the engine and makes the bill table once. */
	public static synchronized WorkflowService start() {
		WorkflowService service = EngineTestSupport.start();
		if (!tableMade) {
			// Table t_ plus the entity number, with columns f plus each field name. IF NOT EXISTS
			// makes a repeat harmless.
			DB.execute(DBRoute.of("sys"), "CREATE TABLE IF NOT EXISTS t_" + BILL + " (fid BIGINT NOT NULL PRIMARY KEY,"
					+ " fbillno VARCHAR(50) DEFAULT '', fbillstatus CHAR(1) DEFAULT 'A', famount DECIMAL(23,10) DEFAULT 0,"
					+ " fcreator BIGINT DEFAULT 0, forg BIGINT DEFAULT 0)");
			billForm(BILL);
			tableMade = true;
		}
		return service;
	}

	/** Registers the bill form of the entity (a form-metadata row of model type BillFormModel), as the host's designer saves it. */
	public static void billForm(String entityNumber) {
		// The NOT EXISTS guard turns a second registration of the same number into a no-op. The id
		// is a string, "m" plus a generated long.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_meta_formdesign (fid, fnumber, fmodeltype) SELECT ?, ?, 'BillFormModel'"
				+ " WHERE NOT EXISTS (SELECT 1 FROM t_meta_formdesign WHERE fnumber = ?)", new Object[] { "m" + ID.genLongId(), entityNumber, entityNumber });
	}

	/** A new application (row of bos_devportal_bizapp) in a cloud of its own (id "c" + the app's id); returns the app's id. */
	public static String newApp() {
		String app = "app" + ID.genLongId();
		// The cloud is inserted before the app that refers to it through fbizcloud. For example,
		// app "app42" lives in cloud "capp42".
		DB.execute(DBRoute.base, "INSERT INTO t_bos_devportal_bizcloud (fid, fnumber) VALUES (?, ?)", new Object[] { "c" + app, "c" + app });
		DB.execute(DBRoute.base, "INSERT INTO t_bos_devportal_bizapp (fid, fnumber, fbizcloud) VALUES (?, ?, ?)", new Object[] { app, app, "c" + app });
		return app;
	}

	/** A new bill with the amount; returns its id, the business key. */
	public static String newBill(BigDecimal amount) {
		start();
		long id = ID.genLongId();
		// The bill number is "B" plus the id (id 42 gives "B42"). The creator is the seeded
		// administrator and the org is 1. The status takes its default 'A'.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_" + BILL + " (fid, fbillno, famount, fcreator, forg) VALUES (?, ?, ?, ?, ?)",
				new Object[] { id, "B" + id, amount, Long.valueOf(EngineTestSupport.USER_ID), 1L });
		return String.valueOf(id);
	}

	/** A new user (row of bos_user); returns its id. */
	public static long newUser(String name) {
		start();
		long id = ID.genLongId();
		// The base row and its zh_CN row both carry the name. The number is name plus id, so a
		// repeated name still gives a distinct number.
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (?, ?, ?, ?)",
				new Object[] { id, name + id, name, name });
		DB.execute(DBRoute.of("sys"), "INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES (?, ?, ?, ?)",
				new Object[] { "u" + id, id, "zh_CN", name });
		return id;
	}

	/** A fresh process key. */
	public static String newKey() {
		// A generated id makes every key new, so each deploy makes a separate process rather than
		// a new version of an old one.
		return "Proc_" + BILL + "_" + ID.genLongId();
	}

	// ---------------------------------------------------------------- model

	/** The designer JSON of a process start → one user task per approver list → end. */
	public static JSONObject model(String key, String... approvers) {
		JSONObject root = root(key);
		// Flow ids are "source_target". Two approvers give start_audit1, audit1_audit2 and
		// audit2_end; no approvers give only start_end.
		String prev = "start";
		root.getJSONArray("childShapes").add(shape("start", "StartSignalEvent", "start"));
		for (int i = 0; i < approvers.length; i++) {
			String id = "audit" + (i + 1);
			root.getJSONArray("childShapes").add(userTask(id, "audit " + (i + 1), approvers[i]));
			flow(root, prev + "_" + id, prev, id, null);
			prev = id;
		}
		root.getJSONArray("childShapes").add(shape("end", "EndNoneEvent", "end"));
		flow(root, prev + "_end", prev, "end", null);
		return root;
	}

	/** Adds a start item: the process may start on the operation of the test bill. */
	public static JSONObject withStartItem(JSONObject model, String operation) {
		JSONObject op = new JSONObject();
		op.put("number", operation);
		JSONArray ops = new JSONArray();
		ops.add(op);
		JSONObject item = new JSONObject();
		item.put("entitynumber", BILL);
		item.put("allowstart", true);
		// The operations are stored as a JSON string inside the item, not as a nested array.
		item.put("operation", ops.toJSONString());
		JSONArray items = new JSONArray();
		items.add(item);
		// This replaces any start items already on the model.
		model.getJSONObject("properties").put("startItems", items);
		return model;
	}

	/** The bill as the host loads it. */
	public static DynamicObject loadBill(String businessKey) {
		// The business key must be a decimal long; any other text throws NumberFormatException.
		return BusinessDataServiceHelper.loadSingle(Long.valueOf(businessKey), BILL);
	}

	/** An empty process root: the process properties and no shapes. */
	public static JSONObject root(String key) {
		JSONObject props = new JSONObject();
		props.put("process_id", key);
		props.put("name", "test process " + key);
		props.put("businessId", key);
		props.put("processType", "AuditFlow");
		props.put("entraBill", BILL);
		props.put("entraBillName", BILL);
		JSONObject root = new JSONObject();
		root.put("resourceId", key);
		root.put("stencil", stencil("BPMNDiagram"));
		root.put("properties", props);
		root.put("childShapes", new JSONArray());
		return root;
	}

	/** A shape of the stencil with the id (also its number) and name. */
	public static JSONObject shape(String id, String stencilId, String name) {
		JSONObject props = new JSONObject();
		props.put("name", name);
		props.put("number", id);
		JSONObject shape = new JSONObject();
		shape.put("resourceId", id);
		shape.put("stencil", stencil(stencilId));
		shape.put("properties", props);
		shape.put("outgoing", new JSONArray());
		return shape;
	}

	/** A user task whose participants are the users (comma-separated ids). */
	public static JSONObject userTask(String id, String name, String userIds) {
		JSONObject shape = shape(id, "UserTask", name);
		JSONObject person = new JSONObject();
		person.put("type", "person");
		person.put("value", userIds);
		JSONArray list = new JSONArray();
		list.add(person);
		JSONObject participant = new JSONObject();
		participant.put("participant", list);
		JSONObject props = shape.getJSONObject("properties");
		props.put("participant", participant);
		props.put("entityNumber", BILL);
		return shape;
	}

	/** Adds a sequence flow (with the EL condition, e.g. "${model.amount > 100}", if any) from source to target. */
	public static JSONObject flow(JSONObject root, String id, String source, String target, String condition) {
		JSONObject flow = shape(id, "SequenceFlow", id);
		JSONObject ref = new JSONObject();
		ref.put("resourceId", target);
		flow.put("target", ref);
		// The flow's own outgoing list gets a copy of the target reference, so the two entries are
		// distinct objects in the tree.
		flow.getJSONArray("outgoing").add(ref.clone());
		if (condition != null) {
			JSONObject rule = new JSONObject();
			rule.put("_Type_", "wf_conditionalrule");
			rule.put("expression", condition);
			flow.getJSONObject("properties").put("conditionalRule", rule);
		}
		JSONArray shapes = root.getJSONArray("childShapes");
		// The source must already be in childShapes. Every shape with that id gets the flow in its
		// outgoing list. An unknown source is linked to nothing, with no error.
		for (int i = 0; i < shapes.size(); i++) {
			JSONObject s = shapes.getJSONObject(i);
			if (source.equals(s.getString("resourceId"))) {
				JSONObject out = new JSONObject();
				out.put("resourceId", id);
				s.getJSONArray("outgoing").add(out);
			}
		}
		shapes.add(flow);
		return flow;
	}

	private static JSONObject stencil(String id) {
		JSONObject stencil = new JSONObject();
		stencil.put("id", id);
		return stencil;
	}

	// ---------------------------------------------------------------- deploy and start

	/**
	 * Deploys the model JSON through the repository service (the builder is made inside a command
	 * by createDeployment) and returns the new process definition.
	 */
	public static ProcessDefinition deploy(JSONObject model) {
		RepositoryService repository = start().getRepositoryService();
		String key = model.getJSONObject("properties").getString("process_id");
		// The resource name ends in .bpmn20.json, and its content is the designer JSON text.
		Deployment deployment = repository.createDeployment().name("test " + key)
				.addString(key + ".bpmn20.json", model.toJSONString()).deploy();
		ProcessDefinition definition = repository.getLatestProcessDefinitionByKey(key);
		// If the latest definition of the key comes from another deployment, this deploy made no
		// new version, which is treated as failure.
		if (definition == null || !deployment.getId().equals(definition.getDeploymentId())) {
			throw new IllegalStateException("process " + key + " not deployed");
		}
		return definition;
	}

	/** Deploys start → one user task per approver list (comma-separated user ids) → end. */
	public static ProcessDefinition deploy(String... approvers) {
		return deploy(model(newKey(), approvers));
	}

	/**
	 * Deploys a business flow of the key that starts on the test bill at audit1 (and on the event,
	 * when one is given), with its start subscriptions.
	 */
	public static ProcessDefinition deployWithStartSubscription(String key, String event) {
		// A single task assigned to the seeded administrator, startable on the submit operation.
		JSONObject model = withStartItem(model(key, EngineTestSupport.USER_ID), "submit");
		model.getJSONObject("properties").put("processType", "BizFlow");
		// The start item points at the first user task of the model.
		model.getJSONObject("properties").getJSONArray("startItems").getJSONObject(0).put("nodeid", "audit1");
		if (event != null) {
			model.getJSONObject("properties").put("evtStartItems", JSON.parseArray("[{\"eventNumber\":\"" + event + "\"}]"));
		}
		ProcessDefinition definition = deploy(model);
		// Runs as a command so the subscriptions are added with the command context and its entity
		// manager.
		start().getManagementService().executeCommand((Command<Object>) ctx -> {
			BpmnModel bpmn = ProcessDefinitionUtil.getBpmnModelByProcDefId(definition.getId());
			return BizFlowUtil.addBizFlowSignalEventSubscriptions(ctx, ctx.getProcessDefinitionEntityManager().findById(definition.getId()),
					bpmn.getMainProcess(), bpmn);
		});
		return definition;
	}

	/**
	 * The start variables the host's submit operation passes: the operation that starts the
	 * process ({@code _operation_}). Started without one, the process passes its first user node
	 * on for the starter.
	 */
	public static Map<String, Object> submitVariables() {
		Map<String, Object> vars = new HashMap<>();
		vars.put("_operation_", "submit");
		return vars;
	}

	/**
	 * Starts the latest version of the process for the bill on the submit operation (the
	 * variables added to {@link #submitVariables()}) and waits until the jobs that carry it on
	 * (every node runs as an async job through the host's job dispatcher) are done.
	 */
	public static Long startProcess(String key, String businessKey, Map<String, Object> variables) {
		Map<String, Object> vars = submitVariables();
		if (variables != null) {
			// Caller variables are added last, so they override _operation_ if they name it.
			vars.putAll(variables);
		}
		ProcessInstance instance = start().getRuntimeService().startProcessInstanceByKey(key, businessKey, vars);
		waitForJobs(businessKey);
		return instance.getId();
	}

	/**
	 * Waits (at most 30 s) until no job of the bill is waiting or running: the engine runs every
	 * node as a job on the host's dispatcher thread. Call it after each call that moves a process.
	 */
	public static void waitForJobs(String businessKey) {
		// Success needs three polls in a row with nothing pending, 100 ms apart, so a job queued
		// right after another finishes is still awaited. After 30 s it returns without failing.
		long end = System.currentTimeMillis() + 30000;
		int idle = 0;
		while (idle < 3 && System.currentTimeMillis() < end) {
			int pending = DB.query(DBRoute.workflow, "SELECT COUNT(*) FROM t_wf_jobrecord WHERE fbusinesskey = ?"
					+ " AND fstate IN ('created', 'received', 'executing')", new Object[] { businessKey },
					rs -> rs.next() ? rs.getInt(1) : 0);
			idle = pending == 0 ? idle + 1 : 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and stops waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** The open tasks of the instance. */
	public static List<TaskEntity> tasks(Long processInstanceId) {
		return start().getTaskService().getTasksByProcessInstanceId(processInstanceId);
	}

	/** The first open task of the bill, null when none. */
	public static TaskEntity firstTaskOfBill(String businessKey) {
		// Takes the instance of the earliest created task of the bill. When the bill has several
		// instances, this picks the oldest.
		Long pi = DB.query(DBRoute.workflow, "SELECT fprocinstid FROM t_wf_task WHERE fbusinesskey = ? ORDER BY fcreatedate",
				new Object[] { businessKey }, rs -> rs.next() ? rs.getLong(1) : null);
		return pi == null ? null : firstTask(pi);
	}

	/** The first open task of the instance, null when none. */
	public static TaskEntity firstTask(Long processInstanceId) {
		List<TaskEntity> tasks = tasks(processInstanceId);
		return tasks == null || tasks.isEmpty() ? null : tasks.get(0);
	}
}
