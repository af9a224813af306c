/*
 * Deploys processes and runs four batch-setting tasks directly, passing each the current
 * RequestContext and a parameter map. Their effect is checked by reading the workflow tables and
 * the stored model JSON. processInfo finds the t_wf_processinfo row of a definition, and general
 * wraps that row's id with the one-property list built by properties before running
 * GeneralPropertyBatchSettingTask. node follows the definition's resource id to its JSON in
 * t_wf_gebytearray and returns one shape's properties. info flattens the process info and its
 * detail rows into a string, so a whole record can be compared before and after initialisation.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.model.ModelTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ResourceEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * The batch-setting tasks on deployed processes: deploying gives a process its default scheme and
 * process info, on which the tasks set properties, initialise and synchronise to the model.
 */
class BatchSettingTasksTest {

	/**
	 * Returns the first column of the first row as a Long, or null when no row matches.
	 */
	private static Long query(String sql, Object... params) {
		return DB.query(DBRoute.workflow, sql, params, rs -> rs.next() ? rs.getLong(1) : null);
	}

	/** The process info of the process: its entity and process type, and its nodes (id, number, type) in order. */
	private static String info(Long procDefId) {
		// The LEFT JOIN keeps a header that has no detail rows, and ORDER BY fseq fixes the node
		// order so that two calls give equal strings. Each row becomes five values joined by ','
		// and ended by ';' (entity,type,id,number,nodetype;). A null column is appended as the
		// text null.
		return DB.query(DBRoute.workflow, "SELECT i.fentityid, i.fprocesstype, d.factivityid, d.factivitynumber, d.factivitytype"
				+ " FROM t_wf_processinfo i LEFT JOIN t_wf_processinfodetail d ON d.fid = i.fid WHERE i.fprocdefid = ? ORDER BY d.fseq",
				new Object[] { procDefId }, rs -> {
					StringBuilder sb = new StringBuilder();
					while (rs.next()) {
						for (int c = 1; c <= 5; c++) {
							sb.append(rs.getString(c)).append(c < 5 ? "," : ";");
						}
					}
					return sb.toString();
				});
	}

	private static JSONObject resource(Long resourceId) {
		return JSON.parseObject(DB.query(DBRoute.workflow, "SELECT fdata FROM t_wf_gebytearray WHERE fid = ?",
				new Object[] { resourceId }, rs -> rs.next() ? rs.getString(1) : null));
	}

	/**
	 * Parses the model stored for the definition and returns the properties of the first shape
	 * whose resourceId equals id. findFirst().get() throws NoSuchElementException when no shape
	 * matches.
	 */
	private static JSONObject node(Long procDefId, String id) {
		JSONObject model = resource(query("SELECT fresourceid FROM t_wf_procdef WHERE fid = ?", procDefId));
		return model.getJSONArray("childShapes").stream().map(JSONObject.class::cast)
				.filter(s -> id.equals(s.getString("resourceId"))).findFirst().get().getJSONObject("properties");
	}

	/**
	 * Builds the text passed as the properties parameter: a one-element JSON array of {property,
	 * value, stencilTypes:[stencil]}.
	 */
	private static String properties(String name, Object value, String stencil) {
		Map<String, Object> p = new HashMap<>();
		p.put("property", name);
		p.put("value", value);
		p.put("stencilTypes", Collections.singletonList(stencil));
		return JSON.toJSONString(Collections.singletonList(p));
	}

	private static Long processInfo(Long procDefId) {
		return query("SELECT fid FROM t_wf_processinfo WHERE fprocdefid = ?", procDefId);
	}

	private static void general(Long procDefId, String property, Object value, String stencil) {
		Map<String, Object> params = new HashMap<>();
		params.put("ids", Collections.singletonList(processInfo(procDefId)));
		params.put("properties", properties(property, value, stencil));
		new GeneralPropertyBatchSettingTask().execute(RequestContext.get(), params);
	}

	@Test
	void generalSettingIsWrittenIntoEveryNodeOfItsType() {
		ProcessDefinition def = ProcessTestSupport.deploy("1", "1");

		// Only the UserTask stencil is named, yet both audit1 and audit2 must receive
		// allowWithdraw. The setting therefore reaches every node of that type, not just one.
		general(def.getId(), "allowWithdraw", true, "UserTask");

		assertEquals(Boolean.TRUE, node(def.getId(), "audit1").get("allowWithdraw"));
		assertEquals(Boolean.TRUE, node(def.getId(), "audit2").get("allowWithdraw"));
	}

	@Test
	void advancedSettingChangesOnlyTheSelectedNodes() {
		JSONObject model = ProcessTestSupport.model(ProcessTestSupport.newKey(), "1", "1");
		// the designer writes each shape's resourceId as its itemId too
		model.getJSONArray("childShapes").forEach(s -> ((JSONObject) s).getJSONObject("properties").put("itemId", ((JSONObject) s).get("resourceId")));
		ProcessDefinition def = ProcessTestSupport.deploy(model);
		Long info = processInfo(def.getId());
		// audit1's detail row id is what selects the node. classifiedMap maps the process info id,
		// as a string, to the list of chosen detail ids.
		Long detail = query("SELECT fentryid FROM t_wf_processinfodetail WHERE fid = ? AND factivityid = ?", info, "audit1");
		Map<String, Object> params = new HashMap<>();
		params.put("stencilType", "UserTask");
		params.put("classifiedMap", Collections.singletonMap(String.valueOf(info), Collections.singletonList(detail)));
		params.put("properties", properties("name", "Renamed", "UserTask"));

		new AdvancedPropertyBatchSettingTask().execute(RequestContext.get(), params);

		assertEquals("Renamed", node(def.getId(), "audit1").getString("name"));
		// audit2 must keep its deployed name, so the rename stayed on the selected node.
		assertEquals("audit 2", node(def.getId(), "audit2").getString("name"));
	}

	@Test
	void processInfoInitializeTaskGivesAProcessWithoutInfoItsInfo() {
		ProcessDefinition def = ProcessTestSupport.deploy("1");
		String info = info(def.getId());
		assertTrue(info.contains("audit1"), info);
		// The string is captured before this delete, which removes only this definition's header
		// rows and leaves its detail rows in place. The initialised record must then reproduce the
		// captured string exactly.
		DB.execute(DBRoute.workflow, "DELETE FROM t_wf_processinfo WHERE fprocdefid = ?", new Object[] { def.getId() });
		Map<String, Object> params = new HashMap<>();
		params.put("ongoing", false);
		params.put("language", "zh_CN");

		new ProcessInfoInitializeTask().execute(RequestContext.get(), params);

		assertEquals(info, info(def.getId()));
	}

	@Test
	void synchronizeToIdeCopiesTheDefaultSchemeIntoTheModel() {
		ModelTestSupport.start();
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setName("Synchronized process");
		model.setType("AuditFlow");
		Map<String, Object> res = new HashMap<>();
		res.put("graph_json", ModelTestSupport.designerJson(key));
		ProcessTestSupport.start().getRepositoryService().saveModel(model, res);
		ProcessEngineConfigurationImpl cfg = ProcessEngines.getDefaultProcessEngine()
				.getProcessEngineConfiguration();
		// The deployment runs inside a command because the resource entity manager is reached
		// through the command context. The model must be saved first so that its BPMN resource
		// exists, and the new definition is then found by its model id.
		cfg.getCommandExecutor().execute(ctx -> {
			ResourceEntity resource = ctx.getResourceEntityManager().findById(model.getBPMNXMLID());
			return cfg.getRepositoryService().createDeployment().addString(key + ".bpmn20.json", model.getId(), resource).deploy();
		});
		Long procDefId = query("SELECT fid FROM t_wf_procdef WHERE fmodelid = ?", model.getId());
		// The general setting changes only the deployed definition. The model's own resource must
		// still lack documentation until SynchronizeToIDEBatchSettingTask runs with the definition
		// id under processDefinition.
		general(procDefId, "documentation", "set in batch", "Diagram");
		assertNull(resource(model.getBPMNXMLID()).getJSONObject("properties").get("documentation"));

		new SynchronizeToIDEBatchSettingTask().execute(RequestContext.get(),
				Collections.singletonMap("processDefinition", Collections.singletonList(procDefId)));

		assertEquals("set in batch", resource(model.getBPMNXMLID()).getJSONObject("properties").get("documentation"));
	}
}
