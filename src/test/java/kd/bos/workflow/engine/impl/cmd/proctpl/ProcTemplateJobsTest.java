/*
 * Tests the process-template lifecycle through RepositoryService against a started engine. The
 * tests save a model as a template, create a model from that template, export and re-import it,
 * delete categories, file new processes under an app, and export preset SQL. The newModel,
 * newCategory and saveAsTemplate helpers build the fixtures each test needs. Each test creates its
 * own keys and numbers with ID.genLongId or freshKey, so tests do not share rows. processKeyOf
 * reads the main process id from a stored resource, which is how the tests check which key a
 * resource carries.
 */
package kd.bos.workflow.engine.impl.cmd.proctpl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateExportModel;
import kd.bos.workflow.bpmn.model.deploy.ProcTemplateImportBinder;
import kd.bos.workflow.engine.RepositoryService;
import kd.bos.workflow.engine.impl.cmd.model.ModelTestSupport;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.design.ProcessCategoryEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateCategoryEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntity;
import kd.bos.workflow.engine.impl.persistence.entity.proctpl.ProcTemplateEntityImpl;

class ProcTemplateJobsTest {

	/**
	 * Builds an unsaved AuditFlow model whose key and business id are the same string; the type
	 * matches the processType given to the category and the template, so the three agree.
	 */
	private static ModelEntityImpl newModel(String key) {
		ModelEntityImpl model = new ModelEntityImpl();
		model.setKey(key);
		model.setBusinessId(key);
		model.setName("Model test process");
		model.setType("AuditFlow");
		model.setEntraBill(ProcessTestSupport.BILL);
		model.setOrgUnitId(1L);
		return model;
	}

	/**
	 * Saves a root category (parent 0) whose number gets a generated suffix, so repeated runs
	 * never hit a duplicate number, and returns the primary key read back from the saved dynamic
	 * object.
	 */
	private static Long newCategory() {
		ProcTemplateCategoryEntityImpl category = new ProcTemplateCategoryEntityImpl();
		category.setNumber("cat" + ID.genLongId());
		category.setName(new LocaleString("test category"));
		category.setProcessType("AuditFlow");
		category.setParentId(0L);
		SaveServiceHelper.save(new DynamicObject[] { category.getDynamicObject() });
		return (Long) category.getDynamicObject().getPkValue();
	}

	/** Saves the model, then saves it as a template of the category with the number; returns the template id. */
	private static Long saveAsTemplate(RepositoryService repo, ModelEntityImpl model, String tplNumber, Long categoryId) {
		Map<String, Object> res = new HashMap<>();
		// The designer graph built for the model's key goes in as graph_json, so the saved model
		// has a graph that can be copied into the template's resource.
		res.put("graph_json", ModelTestSupport.designerJson(model.getKey()));
		// The model must be saved first, because its id becomes the template's resource id below.
		repo.saveModel(model, res);
		ProcTemplateEntityImpl tpl = new ProcTemplateEntityImpl();
		tpl.setNumber(tplNumber);
		tpl.setIdentification(tplNumber);
		tpl.setName(new LocaleString("test template"));
		tpl.setOrgId(1L);
		tpl.setCategoryId(categoryId);
		tpl.setProcessType("AuditFlow");
		tpl.setEntityNumber(ProcessTestSupport.BILL);
		tpl.setResourceId(model.getId());
		// saveAsProcTemplate returns the new template's id, which callers use for the later
		// lookups, exports and deletes.
		return repo.saveAsProcTemplate(tpl.getDynamicObject());
	}

	private static String processKeyOf(RepositoryService repo, Long resourceId) {
		// Parses the stored resource's data into a BpmnModel and returns its main process id.
		BpmnModel model = ModelTestSupport.toBpmnModel(repo.getResourceById(resourceId).getData());
		return model.getMainProcess().getId();
	}

	@Test
	void saveAsTemplateCreateModelExportImportAndCategory() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		ModelEntityImpl model = newModel(ModelTestSupport.freshKey());
		Long categoryId = newCategory();

		// save the model as a template: the template's resource is the model renamed to the template number
		String tplNumber = "Tpl_" + ID.genLongId();
		Long tplId = saveAsTemplate(repo, model, tplNumber, categoryId);
		// Looks the template up by id; get(0) throws if the save produced no row.
		ProcTemplateEntity saved = repo.<ProcTemplateEntity>findEntitiesByFilters("wf_proctemplate",
				new QFilter[] { new QFilter("id", "=", tplId) }).get(0);
		assertEquals(tplNumber, processKeyOf(repo, saved.getResourceId()));

		// a model made from the template carries its own key and points back at the template
		String key2 = ModelTestSupport.freshKey();
		// The model passed in only supplies the new key, so the tests can tell its process key
		// apart from the template's.
		Long modelId2 = repo.createModelByTemplate(tplId, newModel(key2));
		ModelEntityImpl model2 = (ModelEntityImpl) repo.getModel(modelId2);
		assertEquals(tplId, model2.getTemplateId());
		assertEquals(key2, processKeyOf(repo, model2.getBPMNXMLID()));

		// the category holding a template is kept
		assertNotNull(repo.deleteProcTemplateCategory(categoryId, false));

		// export the template's file, delete the template, import the file: the template is back
		DeployFile file = repo.getProcTemplateExportFile(tplId);
		// The file content is passed as the failure message, so a failed assertion shows what was
		// exported.
		assertTrue(file.getFileContent().contains(tplNumber), file.getFileContent());
		// The template is deleted before the import, so the import has to recreate it rather than
		// find it.
		repo.deleteProcTemplates(Collections.singletonList(tplId));
		// ProcTemplateImportBinder lets DcxmlSerializer turn the exported text back into a
		// ProcTemplateExportModel.
		ProcTemplateExportModel exported = (ProcTemplateExportModel) new DcxmlSerializer(new ProcTemplateImportBinder())
				.deserializeFromString(file.getFileContent(), null);
		// The second argument is false here; the covering-import test passes true.
		repo.importProcTemplate(exported, false, Boolean.FALSE);
		ProcTemplateEntity imported = repo.<ProcTemplateEntity>findEntitiesByFilters("wf_proctemplate",
				new QFilter[] { new QFilter("number", "=", tplNumber) }).get(0);
		assertEquals(tplNumber, processKeyOf(repo, imported.getResourceId()));

		// an empty category is deleted
		repo.deleteProcTemplates(Collections.singletonList(imported.getId()));
		// With the template gone, deleting without the true flag now returns null, where it
		// returned a value while the category still held a template.
		assertNull(repo.deleteProcTemplateCategory(categoryId, false));
		repo.deleteProcTemplateCategory(categoryId, true);
		// After the call with true, the category row must be gone from wf_proctemplatecategory.
		assertTrue(repo.findEntitiesByFilters("wf_proctemplatecategory",
				new QFilter[] { new QFilter("id", "=", categoryId) }).isEmpty());
		// Deletes both the source model and the model made from the template, so later runs do not
		// see them.
		repo.deleteModels(new Long[] { model.getId(), modelId2 });
	}

	@Test
	void coveringImportOfATemplateNotHereImportsItIntoItsCategory() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		ModelEntityImpl model = newModel(ModelTestSupport.freshKey());
		Long categoryId = newCategory();
		String tplNumber = "Tpl_" + ID.genLongId();
		Long tplId = saveAsTemplate(repo, model, tplNumber, categoryId);
		DeployFile file = repo.getProcTemplateExportFile(tplId);
		repo.deleteProcTemplates(Collections.singletonList(tplId));
		ProcTemplateExportModel exported = (ProcTemplateExportModel) new DcxmlSerializer(new ProcTemplateImportBinder())
				.deserializeFromString(file.getFileContent(), null);

		// Covering import (true) of a template that was deleted before, so no template with this
		// number exists.
		repo.importProcTemplate(exported, true, Boolean.FALSE);

		ProcTemplateEntity imported = repo.<ProcTemplateEntity>findEntitiesByFilters("wf_proctemplate",
				new QFilter[] { new QFilter("number", "=", tplNumber) }).get(0);
		assertEquals(tplNumber, processKeyOf(repo, imported.getResourceId()));
		// The re-imported template lands in the category it was exported from.
		assertEquals(categoryId, imported.getCategoryId());
		repo.deleteModels(new Long[] { model.getId() });
	}

	@Test
	void processesMadeFromTemplatesForAnAppAreFiledUnderTheAppsCloud() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		ModelEntityImpl model = newModel(ModelTestSupport.freshKey());
		Long tplId = saveAsTemplate(repo, model, "Tpl_" + ID.genLongId(), newCategory());
		String app = ProcessTestSupport.newApp();

		// The result maps each template id to the id of the process model created for it.
		Long modelId = repo.createProcessesByTemplates(app, Collections.singletonList(tplId), null, null).get(tplId);

		// getCategory_2 of the new model holds the process category made for the app.
		ProcessCategoryEntity appCategory = repo.getProcateById(((ModelEntityImpl) repo.getModel(modelId)).getCategory_2());
		assertEquals(app, appCategory.getApplicationId());
		ProcessCategoryEntity cloudCategory = repo.getProcateById(appCategory.getParentId());
		// The app category's parent is a cloud category whose application id is the app id
		// prefixed with "c", and that category hangs under the root.
		assertEquals("c" + app, cloudCategory.getApplicationId());
		assertEquals(repo.getRootProcessCategory().getId(), cloudCategory.getParentId());
	}

	@Test
	void exportingPresetSqlOfATemplateThatIsGoneFailsInsteadOfReturningAnIncompleteZip() {
		RepositoryService repo = ModelTestSupport.start().getRepositoryService();
		// A generated zip name keeps runs apart; the finally block deletes the file whether or not
		// the export throws.
		String zip = "preset" + ID.genLongId() + ".zip";
		try {
			// A freshly generated id matches no template, so the export must throw rather than
			// write a zip.
			assertThrows(KDException.class,
					() -> repo.exportProcTemplatePresetSQL("wf", zip, Collections.singletonList(ID.genLongId())));
		} finally {
			new File(zip).delete();
		}
	}
}
