/*
 * Covers the model side of the repository: converting designer JSON to BpmnModel and back, and
 * saving, reading, deploying, exporting, copying and deleting models, as well as the licence check
 * on publishing. Most tests build the ModelTestSupport designer JSON for a fresh key, in which
 * StartSignalEvent1 leads over SequenceFlow1 to AuditTask1 and then over SequenceFlow2 to
 * EndNoneEvent1. They save it through RepositoryService, read the stored resource back through
 * getBPMNXMLID, and check it with assertProcess. newModel supplies the shared key, name, type and
 * entry bill, each test deletes the models it saved, and assertLicenceError expects the licence
 * error code from every publish path.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.workflow.bpmn.model.deploy.DeployModel;
import kd.bos.exception.KDException;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.api.model.ProcessModel;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.bos.workflow.bpmn.graph.codec.GraphCodecUtils;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.GraphicInfo;
import kd.bos.workflow.bpmn.model.Lane;
import kd.bos.workflow.bpmn.model.Pool;
import kd.bos.workflow.bpmn.model.Process;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.StartEvent;
import kd.bos.workflow.bpmn.model.SubProcess;
import kd.bos.workflow.bpmn.model.UserTask;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.repository.Model;
import kd.bos.workflow.engine.repository.ProcessDefinition;
import kd.bos.workflow.service.WorkflowService;

class ProcessModelJobsTest {

	@Test
	void designerJsonConvertsToBpmnModelAndBack() {
		String key = ModelTestSupport.freshKey();
		BpmnModel model = ModelTestSupport.toBpmnModel(ModelTestSupport.designerJson(key));
		assertProcess(model, key);
		// The model converted back to JSON must parse to the same process again.
		String json = new BpmnJsonConverter().convertToJson(model).toString();
		assertProcess(ModelTestSupport.toBpmnModel(json), key);
		// The XML is only checked to contain a task id and a flow id.
		String xml = GraphCodecUtils.convertBpmnModelToXML(model);
		assertTrue(xml.contains("AuditTask1") && xml.contains("SequenceFlow2"), xml);
	}

	@Test
	void aProcessDrawnInAPoolKeepsTheTasksOfItsLaneInTheDesignerJson() {
		BpmnModel model = ModelTestSupport.toBpmnModel(ModelTestSupport.designerJson(ModelTestSupport.freshKey()));
		Process process = model.getMainProcess();
		// The pool references the main process, and its lane lists every flow element of that
		// process.
		Pool pool = new Pool();
		pool.setId("Pool1");
		pool.setProcessRef(process.getId());
		model.getPools().add(pool);
		Lane lane = new Lane();
		lane.setId("Lane1");
		for (FlowElement element : process.getFlowElements()) {
			lane.getFlowReferences().add(element.getId());
		}
		process.getLanes().add(lane);
		// Both pool and lane get graphic info, which the converter uses to draw them.
		model.addGraphicInfo("Pool1", new GraphicInfo());
		model.addGraphicInfo("Lane1", new GraphicInfo());

		JSONObject json = JSON.parseObject(new BpmnJsonConverter().convertToJson(model).toString());
		// The root's first child is the pool, the pool's first child is the lane, and the lane's
		// children are the shapes it holds.
		JSONArray laneShapes = json.getJSONArray("childShapes").getJSONObject(0).getJSONArray("childShapes")
				.getJSONObject(0).getJSONArray("childShapes");
		assertTrue(laneShapes.toString().contains("\"resourceId\":\"AuditTask1\""), laneShapes.toString());
	}

	@Test
	void saveReadAndDeleteModel() {
		WorkflowService wf = ModelTestSupport.start();
		RepositoryService repo = wf.getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setName("Model test process");
		model.setType("AuditFlow");
		model.setEntraBill("wftest_bill");
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", ModelTestSupport.designerJson(key));
		// saveModel gives the model its id, which the following reads rely on.
		repo.saveModel(model, res);

		Model read = repo.getModel(model.getId());
		assertEquals(key, read.getKey());
		// The resource named by getBPMNXMLID holds the stored designer JSON.
		String stored = repo.getResourceById(((ModelEntityImpl) read).getBPMNXMLID()).getData();
		assertProcess(ModelTestSupport.toBpmnModel(stored), key);

		repo.deleteModel(model.getId());
		assertNull(repo.getModel(model.getId()));
	}

	@Test
	void saveAndLoadProcessModel() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ProcessModel pm = new ProcessModel();
		pm.setNumber(key);
		pm.setName(new LocaleString("Model test process"));
		pm.setType("AuditFlow");
		pm.setEntityNumber("wftest_bill");
		pm.setData(ModelTestSupport.designerJson(key));
		// saveProcessModel returns the new id, which the load and delete use.
		Long id = repo.saveProcessModel(pm);

		ProcessModel read = repo.loadProcessModel(id);
		assertEquals(key, read.getNumber());
		assertEquals("Model test process", read.getName().getLocaleValue());
		assertProcess(ModelTestSupport.toBpmnModel(read.getData()), key);
		repo.deleteModel(id);
	}

	@Test
	void getBpmnModelOfADeployedDefinition() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ProcessDefinition definition = ProcessTestSupport.deploy(JSON.parseObject(ModelTestSupport.designerJson(key)));
		assertProcess(repo.getBpmnModel(definition.getId(), null), key);
	}

	/** A model whose subprocess holds a wait task and an approval saves, and reads back with them inside it. */
	@Test
	void modelWithTasksInASubProcessSaves() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		JSONObject json = JSON.parseObject(ModelTestSupport.designerJson(key));
		JSONObject sub = ProcessTestSupport.shape("SubProcess1", "SubProcess", "Sub");
		JSONArray inner = new JSONArray();
		inner.add(ProcessTestSupport.shape("WaitTask1", "WaitTask", "Wait"));
		// The third argument is the participant value of the approval inside the subprocess.
		inner.add(ProcessTestSupport.userTask("AuditTask2", "Approve in sub", "1"));
		sub.put("childShapes", inner);
		json.getJSONArray("childShapes").add(sub);
		ModelEntityImpl model = newModel(key);
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", json.toJSONString());
		repo.saveModel(model, res);

		String stored = repo.getResourceById(((ModelEntityImpl) repo.getModel(model.getId())).getBPMNXMLID()).getData();
		SubProcess read = (SubProcess) ModelTestSupport.toBpmnModel(stored).getMainProcess().getFlowElement("SubProcess1");
		assertTrue(read.getFlowElement("WaitTask1") instanceof WaitTask);
		assertTrue(read.getFlowElement("AuditTask2") instanceof UserTask);
		repo.deleteModel(model.getId());
	}

	/** Saving takes the words to translate from the model, those of a terminating end among them. */
	@Test
	void savedModelOffersTheTerminatingEndsNameForTranslation() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = newModel(key);
		Map<String, Object> res = new HashMap<>();
		// The replacement text has to match the designer JSON's spacing exactly, or replace
		// changes nothing and the end stays an EndNoneEvent.
		res.put("graph_json", ModelTestSupport.designerJson(key).replace("{\"id\": \"EndNoneEvent\"}", "{\"id\": \"EndTerminateEvent\"}"));
		repo.saveModel(model, res);

		// The resource content holds JSON whose data map uses keys of the form element id, a dot
		// and "name".
		String words = repo.getResourceById(((ModelEntityImpl) repo.getModel(model.getId())).getBPMNXMLID()).getContent().getLocaleValue();
		// The element keeps its id EndNoneEvent1 even though its type is now a terminating end.
		assertEquals("End", JSON.parseObject(words).getJSONObject("data").getString("EndNoneEvent1.name"), words);
		repo.deleteModel(model.getId());
	}

	@Test
	void theElementsOfADefinitionMarkTheDefaultFlow() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ProcessTestSupport.newKey();
		JSONObject root = ProcessTestSupport.root(key);
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("audit1", "audit 1", "1"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.userTask("audit2", "audit 2", "1"));
		root.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
		ProcessTestSupport.flow(root, "start_audit1", "start", "audit1", null);
		ProcessTestSupport.flow(root, "audit1_audit2", "audit1", "audit2", "${model.amount > 100}");
		// audit1 has two outgoing flows: a conditional flow to audit2 and the default flow to end.
		ProcessTestSupport.flow(root, "audit1_end", "audit1", "end", null).getJSONObject("properties").put("defaultflow", true);
		ProcessTestSupport.flow(root, "audit2_end", "audit2", "end", null);
		ProcessDefinition definition = ProcessTestSupport.deploy(root);

		Map<String, Object> params = new HashMap<>();
		params.put("procDefId", definition.getId());
		List<WFFlowElement> elements = repo.getProcessElements(params);
		Map<String, Boolean> defaults = new HashMap<>();
		for (WFFlowElement element : elements) {
			if (element instanceof WFSequenceFlow) {
				// Maps each sequence flow's id to its default flag; other elements are ignored.
				defaults.put(element.getId(), ((WFSequenceFlow) element).isDefaultflow());
			}
		}
		assertEquals(Boolean.TRUE, defaults.get("audit1_end"));
		assertEquals(Boolean.FALSE, defaults.get("audit1_audit2"));
	}

	@Test
	void aNewModelMayNotTakeAKeyInUse() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", ModelTestSupport.designerJson(key));
		ModelEntityImpl first = newModel(key);
		repo.saveModel(first, res);
		ModelEntityImpl second = newModel(key);
		// A second new model with a key already in use fails with a message that names the key.
		Exception e = assertThrows(Exception.class, () -> repo.saveModel(second, res));
		assertTrue(e.getMessage().contains(key), e.getMessage());
		// The rejected model is left without an id.
		assertTrue(WfUtils.isEmpty(second.getId()), "no id given");
		// the existing model saves again under its key
		repo.saveModel(first, res);
		repo.deleteModel(first.getId());
	}

	@Test
	void exportedModelDeploysBackOverTheModel() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = newModel(key);
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", ModelTestSupport.designerJson(key));
		repo.saveModel(model, res);
		DeployFile file = repo.getDeployModel(model.getId());
		assertTrue(file.getFileContent().contains(key), file.getFileContent());

		// the model is changed, then the exported file is deployed over it
		JSONObject changed = JSON.parseObject(ModelTestSupport.designerJson(key));
		// Renames the third shape, so the model read after the deploy shows whether the exported
		// file overwrote the change.
		changed.getJSONArray("childShapes").getJSONObject(2).getJSONObject("properties").put("name", "changed");
		res.put("graph_json", changed.toJSONString());
		repo.saveModel(repo.getModel(model.getId()), res);
		DcxmlSerializer serializer = new DcxmlSerializer(DeployModel.getDCBinder());
		// Primary-key values in collections are ignored while reading the exported file.
		serializer.setColloctionIgnorePKValue(true);
		repo.deployModel((DeployModel) serializer.deserializeFromString(file.getFileContent(), null), true, Boolean.FALSE);
		String data = repo.getResourceById(((ModelEntityImpl) repo.getModel(model.getId())).getBPMNXMLID()).getData();
		// The name "Approve" from the exported file is back, so the deploy replaced the changed
		// model.
		assertEquals("Approve", ModelTestSupport.toBpmnModel(data).getMainProcess().getFlowElement("AuditTask1").getName());
		repo.deleteModel(model.getId());
	}

	/** The id under which CreateEmptyModel looks for the default model it copies. */
	private static final long DEFAULT_MODEL = 1716752139562276864L;

	@Test
	void createEmptyModelCopiesTheDefaultModel() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		// Locks on the class so that two tests in this class running at once cannot both create
		// the default model.
		synchronized (ProcessModelJobsTest.class) {
			if (repo.getModel(DEFAULT_MODEL) == null) {
				// the default model: start -> end, saved like any model and then given the default id
				JSONObject json = ProcessTestSupport.root("default_empty_model");
				json.getJSONArray("childShapes").add(ProcessTestSupport.shape("start", "StartSignalEvent", "start"));
				json.getJSONArray("childShapes").add(ProcessTestSupport.shape("end", "EndNoneEvent", "end"));
				ProcessTestSupport.flow(json, "flow", "start", "end", null);
				json.getJSONObject("properties").put("bosVersion", "1.5.0");
				ModelEntityImpl template = newModel("default_empty_model_" + ID.genLongId());
				Map<String, Object> res = new HashMap<>();
				res.put("graph_json", json.toJSONString());
				repo.saveModel(template, res);
				// Moves the saved row to the id that createEmptyModel reads the default model
				// from.
				DB.execute(DBRoute.of("sys"), "UPDATE t_wf_model SET fid = ? WHERE fid = ?", new Object[] { DEFAULT_MODEL, template.getId() });
			}
		}
		Long id = repo.createEmptyModel(ProcessTestSupport.BILL);
		Model model = repo.getModel(id);
		assertNotNull(model, "model " + id + " not saved");
		// The copy gets a key of the form "Proc_", then the entity, then "_audit_" and a suffix.
		assertTrue(model.getKey().startsWith("Proc_" + ProcessTestSupport.BILL + "_audit_"), model.getKey());
		Process p = ModelTestSupport.toBpmnModel(repo.getResourceById(((ModelEntityImpl) model).getBPMNXMLID()).getData()).getMainProcess();
		assertEquals(model.getKey(), p.getId());
		// Each element id in the copy starts with the new key and "_"; for key K, K_SequenceFlow2
		// runs from K_StartSignalEvent1 to K_EndNoneEvent2.
		SequenceFlow flow = (SequenceFlow) p.getFlowElement(model.getKey() + "_SequenceFlow2");
		assertEquals(model.getKey() + "_StartSignalEvent1", flow.getSourceRef());
		assertEquals(model.getKey() + "_EndNoneEvent2", flow.getTargetRef());
		repo.deleteModel(id);
	}

	@Test
	void publishEndsInTheLicenceError() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = newModel(key);
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", ModelTestSupport.designerJson(key));
		repo.saveModel(model, res);
		// publish and publishProcess on a saved model both end in the licence error.
		assertLicenceError(() -> repo.publish(new Long[] { model.getId() }));
		assertLicenceError(() -> repo.publishProcess(model.getId(), new HashMap<>()));

		String key2 = ModelTestSupport.freshKey();
		ModelEntityImpl model2 = newModel(key2);
		res.put("graph_json", ModelTestSupport.designerJson(key2));
		// saveAndPublish fails the same way, but only after the model has been saved.
		assertLicenceError(() -> repo.saveAndPublish(model2, res));
		// saved, but nothing deployed past the check
		assertEquals(key2, repo.getModel(model2.getId()).getKey());
		for (String k : new String[] { key, key2 }) {
			// Neither key has a deployed definition after the failed publishes.
			assertNull(repo.getLatestProcessDefinitionByKey(k));
		}
		// The model saved first is not marked as published.
		assertFalse(((ModelEntityImpl) repo.getModel(model.getId())).isPublish());
		repo.deleteModels(new Long[] { model.getId(), model2.getId() });
	}

	private static ModelEntityImpl newModel(String key) {
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setName("Model test process");
		model.setType("AuditFlow");
		model.setEntraBill(ProcessTestSupport.BILL);
		return model;
	}

	/**
	 * Compares the error code values, because the errors are separate instances.
	 */
	private static void assertLicenceError(Executable call) {
		KDException e = assertThrows(KDException.class, call);
		assertEquals(WFErrorCode.licenseVerifyException().getCode(), e.getErrorCode().getCode(), e.getMessage());
	}

	/**
	 * Checks the designer JSON's process: the key as the process id, the three elements with their
	 * types, and the two flows with their ends.
	 */
	private static void assertProcess(BpmnModel model, String key) {
		Process p = model.getMainProcess();
		assertEquals(key, p.getId());
		assertTrue(p.getFlowElement("StartSignalEvent1") instanceof StartEvent);
		assertTrue(p.getFlowElement("AuditTask1") instanceof UserTask);
		assertTrue(p.getFlowElement("EndNoneEvent1") instanceof EndEvent);
		SequenceFlow f1 = (SequenceFlow) p.getFlowElement("SequenceFlow1");
		assertEquals("StartSignalEvent1", f1.getSourceRef());
		assertEquals("AuditTask1", f1.getTargetRef());
		SequenceFlow f2 = (SequenceFlow) p.getFlowElement("SequenceFlow2");
		assertEquals("AuditTask1", f2.getSourceRef());
		assertEquals("EndNoneEvent1", f2.getTargetRef());
	}
}
