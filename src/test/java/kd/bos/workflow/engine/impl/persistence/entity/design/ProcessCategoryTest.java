/*
 * Saves a new non-leaf AuditFlow category with no application set and reads it back through the
 * repository service. The root category is recognised by application id "0", and the saved
 * category's parent id must equal the root's id.
 */
package kd.bos.workflow.engine.impl.persistence.entity.design;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.engine.RepositoryService;

/** A process category that is no app's is saved under the root category. */
class ProcessCategoryTest {

	@Test
	void aSavedCategoryHangsUnderTheRoot() {
		RepositoryService repo = EngineTestSupport.start().getRepositoryService();
		ProcessCategoryEntityImpl category = new ProcessCategoryEntityImpl();
		category.setNumber("cat" + ID.genLongId());
		category.setName("test category");
		category.setLeaf(Boolean.FALSE);
		category.setProcessType("AuditFlow");

		repo.saveOrUpdateEntity(category);

		ProcessCategoryEntity root = repo.getRootProcessCategory();
		assertEquals("0", root.getApplicationId());
		assertEquals(root.getId(), repo.getProcateById(category.getId()).getParentId());
	}
}
