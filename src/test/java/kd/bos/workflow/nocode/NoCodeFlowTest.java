/*
 * Tests how a no-code designer JSON of nodes and edges becomes the engine's workflow JSON, and how
 * that JSON becomes a BPMN model. The helpers node, edge and noCodeJson build the designer JSON: a
 * start, a gateway and two ends joined by three edges. shape finds one converted element by its
 * resource id. Further tests save, publish and trigger such flows and check that each step is
 * refused. The refusals are checked by the text of the exception or job-record message and by the
 * absence of any resulting definition or instance. The engine is started once for the class before
 * any test runs.
 */
package kd.bos.workflow.nocode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.id.ID;
import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.db.DBRoute;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.INoCodeWorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;

/** No-code flows: the designer JSON turned into the engine's JSON and model. */
public class NoCodeFlowTest {

	@BeforeAll
	static void start() {
		EngineTestSupport.start();
	}

	/**
	 * The id is used as itemId and name both, so a converted shape can be found by the same id
	 * through shape().
	 */
	static JSONObject node(String id, String type) {
		JSONObject n = new JSONObject();
		n.put("itemId", id);
		n.put("_Type_", type);
		n.put("name", id);
		return n;
	}

	/**
	 * An edge is a node of type SequenceFlow that also carries the ids of its source and target
	 * nodes.
	 */
	static JSONObject edge(String id, String source, String target) {
		JSONObject e = node(id, "SequenceFlow");
		e.put("source", source);
		e.put("target", target);
		return e;
	}

	/** start → gateway → (end1 | end2): the start carries the trigger, the gateway forks. */
	static JSONObject noCodeJson(String key) {
		JSONObject json = new JSONObject();
		json.put("id", "node_1");
		json.put("key", key);
		json.put("name", "nocode " + key);
		json.put("orgUnitId", 1L);
		JSONArray nodes = new JSONArray();
		JSONObject start = node("start", "StartSignalEvent");
		start.put("fireType", "audit");
		start.put("fireKind", "bizOperate");
		nodes.add(start);
		nodes.add(node("gw", "NoCodeGateway"));
		nodes.add(node("end1", "EndNoneEvent"));
		nodes.add(node("end2", "EndNoneEvent"));
		JSONArray edges = new JSONArray();
		edges.add(edge("e1", "start", "gw"));
		edges.add(edge("e2", "gw", "end1"));
		edges.add(edge("e3", "gw", "end2"));
		json.put("nodes", nodes);
		json.put("edges", edges);
		return json;
	}

	/**
	 * A linear scan over childShapes comparing resourceId. It returns null when no shape matches,
	 * and throws if childShapes is absent.
	 */
	static JSONObject shape(JSONObject workflowJson, String id) {
		for (Object o : workflowJson.getJSONArray("childShapes")) {
			if (id.equals(((JSONObject) o).getString("resourceId"))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	@Test
	void convertsNoCodeJsonIntoWorkflowJsonAndModel() throws Exception {
		JSONObject wf = NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(noCodeJson("nc_conv"));
		JSONObject props = wf.getJSONObject("properties");
		// process_id is taken from the no-code key, and processType is set to the no-code model
		// type.
		assertEquals("nc_conv", props.getString("process_id"));
		assertEquals(ModelType.NoCodeFlow.name(), props.getString("processType"));
		assertEquals("audit,bizOperate", props.getString("triggerMode"));
		// Seven shapes are the four nodes plus the three edges, each edge converted into a shape
		// of its own.
		assertEquals(7, wf.getJSONArray("childShapes").size());
		JSONObject gw = shape(wf, "gw");
		assertNotNull(gw);
		// The gateway has two outgoing edges, so it is marked as a fork that leaves by every
		// branch whose condition is met.
		assertEquals(Boolean.TRUE, gw.getJSONObject("properties").getBoolean("fork"));
		assertEquals("leavewhenallmeet", gw.getJSONObject("properties").getString("outSet"));

		// The workflow JSON is reparsed with Jackson because the BPMN converter reads a Jackson
		// tree, not a fastjson object.
		BpmnModel model = new BpmnJsonConverter().convertToBpmnModel(new ObjectMapper().readTree(wf.toJSONString()));
		FlowElement start = model.getMainProcess().getFlowElement("start");
		assertNotNull(start);
		// The ternary turns a missing gateway into a count of 0, so the assert fails on the count
		// instead of a null pointer.
		assertEquals(1, model.getMainProcess().getFlowElement("gw") == null ? 0
				: ((kd.bos.workflow.bpmn.model.FlowNode) model.getMainProcess().getFlowElement("gw")).getIncomingFlows().size());
		assertTrue(((kd.bos.workflow.bpmn.model.FlowNode) model.getMainProcess().getFlowElement("gw")).getOutgoingFlows().size() == 2);
	}

	/** Two branches meeting in one node make it a join that waits for both. */
	@Test
	void nodeWithTwoIncomingBranchesWaitsForBoth() {
		JSONObject json = noCodeJson("nc_join");
		JSONArray edges = json.getJSONArray("edges");
		// Edge index 2 is e3, first gw to end2. Pointing it at end1 gives end1 two incoming flows,
		// e2 and e3, and leaves end2 with none.
		edges.getJSONObject(2).put("target", "end1");
		JSONObject end1 = shape(NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(json), "end1");
		assertEquals(Boolean.TRUE, end1.getJSONObject("properties").getBoolean("join"));
		assertEquals("enterwhenallarrive", end1.getJSONObject("properties").getString("inSet"));
	}

	/** Saving stores the engine JSON made from the no-code JSON; publishing stops at the licence check. */
	@Test
	void savedNoCodeFlowLoadsBackButPublishingIsRefusedWithoutLicence() {
		RepositoryService repository = EngineTestSupport.start().getRepositoryService();
		String key = "nc_" + ID.genLongId();
		ProcessModel model = new ProcessModel();
		model.setNumber(key);
		model.setName(new LocaleString("nocode " + key));
		model.setType(ModelType.NoCodeFlow.name());
		model.setData(noCodeJson(key).toJSONString());
		// The model's type is NoCodeFlow and its data is the designer JSON, so saving converts it
		// to engine JSON and keeps the no-code form.
		Long modelId = repository.saveProcessModel(model);

		ProcessModel loaded = repository.loadProcessModel(modelId);
		JSONObject back = JSON.parseObject(loaded.getData());
		// Loading gives back the designer form: 4 nodes and 3 edges, not the 7 engine shapes.
		assertEquals(4, back.getJSONArray("nodes").size());
		assertEquals(3, back.getJSONArray("edges").size());

		// Publishing must throw, and the message must contain the expected text. No definition may
		// exist for the key afterwards.
		Exception e = assertThrows(Exception.class, () -> repository.publish(new Long[] { modelId }));
		assertTrue(String.valueOf(e.getMessage()).contains("许可"), e.toString());
		assertNull(repository.getLatestProcessDefinitionByKey(key));
	}

	/** A no-code flow triggered by a new submit of its form: the start runs behind the licence check. */
	@Test
	void newSubmitTriggersFlowButStartIsRefusedWithoutLicence() {
		String key = "nc_" + ID.genLongId();
		JSONObject json = noCodeJson(key);
		// Node 0 is the start node. Its fireKind is removed so the trigger is only newSubmit on
		// the test bill form.
		JSONObject start = json.getJSONArray("nodes").getJSONObject(0);
		start.put("fireType", "newSubmit");
		start.remove("fireKind");
		start.put("formId", ProcessTestSupport.BILL);
		// MERGE keyed by fid inserts the entity row or overwrites it, so the test can run again
		// against the same database. The trigger lookup works from this form entity.
		DB.execute(DBRoute.base, "MERGE INTO t_bos_entityobject (fid, fnumber, fdentityid) KEY (fid) VALUES (?, ?, ?)",
				new Object[] { "ncwftestbill", ProcessTestSupport.BILL, "ncwftestbill" });
		ProcessTestSupport.deploy(NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(json));
		String bill = ProcessTestSupport.newBill(BigDecimal.TEN);

		INoCodeWorkflowService service = ServiceFactory.getService(INoCodeWorkflowService.class);
		// The trigger-mode query takes a comma-separated list of modes, and exactly one returned
		// definition must carry this test's key.
		assertEquals(1, service.getProcessDefinitionsByTriggerMode(ProcessTestSupport.BILL, "newSubmit,newAndEditSubmit").stream()
				.filter(d -> key.equals(d.getNumber())).count());
		service.tryTriggerProcessByTriggerMode(ProcessTestSupport.BILL, bill, "newSubmit");
		// Triggering starts an asynchronous job, so the test waits for the bill's jobs before
		// reading the job record.
		ProcessTestSupport.waitForJobs(bill);

		// Only the first job record for the bill is read. Its exception message must hold the
		// expected text, and no instance may exist for the bill.
		String error = DB.query(DBRoute.workflow, "SELECT fexceptionmsg FROM t_wf_jobrecord WHERE fbusinesskey = ?",
				new Object[] { bill }, rs -> rs.next() ? rs.getString(1) : null);
		assertNotNull(error);
		assertTrue(error.contains("许可"), error);
		assertEquals(0L, service.getProcessInstanceCountByEntityNumberOrBusinessKey(ProcessTestSupport.BILL, bill).longValue());
	}

	/** Enabling a suspended no-code flow again is licence-checked: without a no-code licence it stays suspended. */
	@Test
	void suspendedNoCodeFlowIsNotEnabledWithoutANoCodeLicence() {
		RepositoryService repository = ProcessTestSupport.start().getRepositoryService();
		// The flow is deployed with the no-code storage key on the thread. noCode returns the
		// definition id, which the suspend and activate calls below use.
		Long id = NoCodeTaskFlowTest.noCode(() -> ProcessTestSupport.deploy(NoCodeFlowUtil.convertNoCodeJsonToWorkflowJson(
				NoCodeTaskFlowTest.auditFlow("nc_" + ID.genLongId(), NoCodeTaskFlowTest.persons(1L)))).getId());
		repository.suspendProcessDefinitionById(id);

		// Activation is also called under the no-code key. It must throw KDBizException with the
		// expected text and leave the definition suspended.
		KDBizException e = assertThrows(KDBizException.class,
				() -> NoCodeTaskFlowTest.noCode(() -> {
					repository.activateProcessDefinitionById(id);
					return null;
				}));
		assertTrue(e.getMessage().contains("无代码"), e.getMessage());
		assertTrue(repository.getProcessDefinition(id).isSuspended());
	}
}
