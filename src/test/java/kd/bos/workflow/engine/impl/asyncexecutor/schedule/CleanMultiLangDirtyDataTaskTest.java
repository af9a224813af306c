/*
 * Inserts two rows with one fid into t_wf_nodetoolbox_l, one in zh_CN and one in xx_XX, and runs
 * the clean task on the table t_wf_nodetoolbox. The xx_XX row must be gone and the zh_CN row kept.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.EngineTestSupport;

/** Rows of a multi-language table in a language the host does not support are dirty and go. */
class CleanMultiLangDirtyDataTaskTest {

	private static boolean exists(String pkid) {
		return DB.query(DBRoute.workflow, "SELECT 1 FROM t_wf_nodetoolbox_l WHERE fpkid = ?", new Object[] { pkid }, rs -> rs.next());
	}

	@Test
	void rowsInUnsupportedLanguagesAreDeletedAndTheOthersKept() {
		EngineTestSupport.start();
		long id = ID.genLongId();
		String sql = "INSERT INTO t_wf_nodetoolbox_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)";
		// Each fpkid is the fid plus a locale suffix, so the two rows stay distinct under one fid.
		DB.execute(DBRoute.workflow, sql, new Object[] { id + "cn", id, "zh_CN", "n" });
		DB.execute(DBRoute.workflow, sql, new Object[] { id + "xx", id, "xx_XX", "n" });

		// The "tables" parameter names the base table without the _l suffix, while the assertions
		// look in t_wf_nodetoolbox_l.
		new CleanMultiLangDirtyDataTask().execute(RequestContext.get(), Collections.singletonMap("tables", "t_wf_nodetoolbox"));

		assertFalse(exists(id + "xx"));
		assertTrue(exists(id + "cn"));
	}
}
