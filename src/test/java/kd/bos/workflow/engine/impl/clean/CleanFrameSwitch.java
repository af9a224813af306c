package kd.bos.workflow.engine.impl.clean;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** Runs an action with the clean frame switched on (config centre row), then removes the row. */
public final class CleanFrameSwitch {

	/**
	 * Only static members; the class is not meant to be instantiated.
	 */
	private CleanFrameSwitch() {
	}

	public static void on(Runnable action) {
		long id = ID.genLongId();
		DB.execute(DBRoute.workflow, "INSERT INTO t_wf_confcenter (fid, fkey, fvalue) VALUES (?, ?, ?)",
				new Object[] { id, WfConfigurationUtil.USE_CLEAN_FRAME, "true" });
		try {
			action.run();
		} finally {
			// Deleting by the generated id removes only the row this call inserted, and the
			// finally block removes it even when the action throws.
			DB.execute(DBRoute.workflow, "DELETE FROM t_wf_confcenter WHERE fid = ?", new Object[] { id });
		}
	}
}
