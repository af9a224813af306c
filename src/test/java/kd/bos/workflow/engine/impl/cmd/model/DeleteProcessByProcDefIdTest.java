/*
 * Deploys two definitions from saved designer models and seeds one row per statistics and plug-in
 * table for each. It then deletes the first definition by id and checks that its definition, model
 * and rows are gone while the second definition's rows remain. deployModel follows the publish
 * path: it saves a model with its graph JSON, deploys the BPMN resource that the save produced as
 * key.bpmn20.json, and reads back the latest definition of that key.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.repository.ProcessDefinition;

/**
 * Deleting a process definition deployed from a saved model (as the publish deploys it) removes
 * it, its only model and its statistics and plug-in run rows; another definition's rows stay.
 */
class DeleteProcessByProcDefIdTest {

	/**
	 * Each table gets one seeded row per definition, with only fid and fprocdefid written, so any
	 * other columns must accept their defaults.
	 */
	private static final String[] TABLES = { "t_wf_personanalysis", "t_wf_procanalysis", "t_wf_nodeanalysis", "t_wf_pluginprocinfo" };

	/**
	 * Inserts a row tied to the definition and returns its generated fid, so that exists() can
	 * look it up after the delete.
	 */
	private static long row(String table, long procDefId) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO " + table + " (fid, fprocdefid) VALUES (?, ?)", new Object[] { id, procDefId });
		return id;
	}

	/**
	 * True while a row with that fid is still in the table.
	 */
	private static boolean exists(String table, long id) {
		return DB.query(DBRoute.workflow, "SELECT fid FROM " + table + " WHERE fid = ?", new Object[] { id }, rs -> rs.next());
	}

	private static ProcessDefinition deployModel(RepositoryService repository) {
		String key = ModelTestSupport.freshKey();
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setName("expense check");
		model.setType("AuditFlow");
		model.setEntraBill(ProcessTestSupport.BILL);
		Map<String, Object> resources = new HashMap<>();
		resources.put("graph_json", ModelTestSupport.designerJson(key));
		// The deployment below reads the model's id and its BPMN resource id, so it must run after
		// this save.
		repository.saveModel(model, resources);
		repository.createDeployment().name("publish " + key)
				.addString(key + ".bpmn20.json", model.getId(), repository.getResourceById(model.getBPMNXMLID())).deploy();
		return repository.getLatestProcessDefinitionByKey(key);
	}

	@Test
	void deletingADeployedDefinitionRemovesItAndItsRows() {
		RepositoryService repository = ModelTestSupport.start().getRepositoryService();
		ProcessDefinition deleted = deployModel(repository);
		ProcessDefinition kept = deployModel(repository);
		// Parallel arrays: index i holds the seeded fid in TABLES[i] for the deleted and the kept
		// definition.
		long[] deletedRows = new long[TABLES.length];
		long[] keptRows = new long[TABLES.length];
		for (int i = 0; i < TABLES.length; i++) {
			deletedRows[i] = row(TABLES[i], deleted.getId());
			keptRows[i] = row(TABLES[i], kept.getId());
		}

		repository.deleteProcessByProcDefId(deleted.getId());

		assertNull(repository.getLatestProcessDefinitionByKey(deleted.getKey()));
		// The definition object was read before the delete, so its model id is still available to
		// check that the model is gone.
		assertNull(repository.getModel(((ProcessDefinitionEntity) deleted).getModelId()));
		for (int i = 0; i < TABLES.length; i++) {
			// The table name is the failure message, so a failure shows which table kept or lost a
			// row.
			assertFalse(exists(TABLES[i], deletedRows[i]), TABLES[i]);
			assertTrue(exists(TABLES[i], keptRows[i]), TABLES[i]);
		}
	}
}
