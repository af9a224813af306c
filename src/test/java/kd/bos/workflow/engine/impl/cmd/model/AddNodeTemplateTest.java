/*
 * Adds a node template for a new app on the AuditTask stencil and checks that the stored row keeps
 * that stencil type. It then checks that adding the same template again with the number UserTask
 * raises KDBizException. An enabled group row is inserted with plain SQL first, so the template
 * has a group to reference.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;
import kd.bos.workflow.ProcessTestSupport;
import kd.bos.workflow.api.NodeTemplate;
import kd.bos.workflow.engine.RepositoryService;

/**
 * A node template of an app is added on a shipped system node type; a number that is a built-in node type (read from the
 * designer's product templates) is refused.
 */
class AddNodeTemplateTest {

	@Test
	void aNodeTemplateIsAddedAndABuiltInTypeNumberRefused() {
		RepositoryService repo = EngineTestSupport.start().getRepositoryService();
		String app = ProcessTestSupport.newApp();
		long group = ID.genLongId();
		// The group gets a generated id and a number derived from it. Its id is passed to the
		// template as a string below.
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_nodetemplategroup (fid, fnumber, fenable) VALUES (?, ?, ?)", new Object[] { group, "g" + group, "1" });
		NodeTemplate template = new NodeTemplate();
		template.setStencilType("AuditTask");
		template.setName("contract audit");
		// The generated suffix gives each run a number that is not already stored.
		template.setNumber("ContractAudit" + ID.genLongId());
		template.setAppId(app);
		template.setProperties("{}");
		template.setGroupId(String.valueOf(group));

		repo.addNodeTemplate(template);

		// The lambda returns null when no row has the number, so a template that was not saved
		// fails on the value "AuditTask" instead of throwing.
		assertEquals("AuditTask", DB.query(DBRoute.workflow, "SELECT fstenciltype FROM t_wf_nodetemplate WHERE fnumber = ?",
				new Object[] { template.getNumber() }, rs -> rs.next() ? rs.getString(1) : null));
		// The same template object is reused with only its number changed.
		template.setNumber("UserTask");
		assertThrows(KDBizException.class, () -> repo.addNodeTemplate(template));
	}
}
