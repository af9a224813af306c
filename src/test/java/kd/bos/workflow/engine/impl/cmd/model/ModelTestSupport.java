package kd.bos.workflow.engine.impl.cmd.model;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;

/** Designer JSON of a start → user task → end model, under a fresh process key. */
public final class ModelTestSupport {

	private ModelTestSupport() {
	}

	/**
	 * Set only inside the synchronized start(), so the metadata is registered once per JVM.
	 */
	private static boolean formsMade;

	/**
	 * Starts the engine with the test bill of ProcessTestSupport and registers the form metadata
	 * of the bill and the approval page the model names, and the bill's entity object (of no
	 * application, as the bill is).
	 */
	public static synchronized WorkflowService start() {
		WorkflowService service = ProcessTestSupport.start();
		if (!formsMade) {
			String[][] forms = { { ProcessTestSupport.BILL, "BillFormModel" }, { "wf_approvalbill", "DynamicFormModel" },
					{ "wf_approvalbillmob", "MobileFormModel" } };
			for (String[] form : forms) {
				// A row is inserted only when no form of that number exists, so repeated runs add
				// no duplicates.
				if (MetadataDao.getIdByNumber(form[0], MetaCategory.Form) == null) {
					// fbizappid is NULL, so the form belongs to no application.
					DB.execute(DBRoute.of("sys"), "INSERT INTO t_meta_formdesign (fid, fnumber, fmodeltype, fbizappid) VALUES (?, ?, ?, NULL)",
							new Object[] { "m" + ID.genLongId(), form[0], form[1] });
				}
			}
			if (!QueryServiceHelper.exists("bos_entityobject", new QFilter[] { new QFilter("id", "=", ProcessTestSupport.BILL) })) {
				// The entity object uses the bill number as both fid and fnumber and points at the
				// bill's entity metadata id.
				DB.execute(DBRoute.of("sys"), "INSERT INTO t_bos_entityobject (fid, fnumber, fdentityid, fbizappid) VALUES (?, ?, ?, NULL)",
						new Object[] { ProcessTestSupport.BILL, ProcessTestSupport.BILL,
								MetadataDao.getIdByNumber(ProcessTestSupport.BILL, MetaCategory.Entity) });
			}
			// Set only after every insert has succeeded; if one throws, the next call tries again.
			formsMade = true;
		}
		return service;
	}

	public static String freshKey() {
		return "Proc_model_" + ID.genLongId();
	}

	/** The designer JSON of src/test/resources/wf-model/audit-process.json with the given key. */
	public static String designerJson(String key) {
		// Every PROCESS_KEY in the resource is replaced with the given key.
		try (InputStream in = ModelTestSupport.class.getResourceAsStream("/wf-model/audit-process.json")) {
			return IOUtils.toString(in, StandardCharsets.UTF_8).replace("PROCESS_KEY", key);
		} catch (IOException e) {
			// The IOException is rethrown unchecked so that callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	public static BpmnModel toBpmnModel(String json) {
		try {
			return new BpmnJsonConverter().convertToBpmnModel(new ObjectMapper().readTree(json));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
