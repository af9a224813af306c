/* Stand-in for the host platform: starts the workflow engine the way the host's lifecycle does. */
package kd.bos.framework;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.context.RequestContext;
import kd.bos.db.impl.Database;
import kd.bos.lang.Lang;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowEngineService;

/**
 * Usage: Launcher [database directory, default ./data]. The request context comes from the
 * system properties tenant.id, account.id and user.id (defaults: "tenant", "account", "1").
 */
public class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) throws SQLException {
		String dir = args.length > 0 ? args[0] : "data";
		if (System.getProperty(Database.URL_PROPERTY) == null) {
			System.setProperty(Database.URL_PROPERTY, "jdbc:h2:file:" + new File(dir, "wf").getAbsolutePath()
					+ ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;LOCK_TIMEOUT=10000");
		}

		RequestContext rc = new RequestContext();
		rc.setTenantId(System.getProperty("tenant.id", "tenant"));
		rc.setAccountId(System.getProperty("account.id", "account"));
		rc.setUserId(System.getProperty("user.id", "1"));
		rc.setLang(Lang.defaultLang());
		RequestContext.set(rc);

		// Opening a connection creates the shipped schema in an empty database.
		try (Connection con = Database.newConnection()) {
			System.out.println("database: " + con.getMetaData().getURL());
		}

		WorkflowEngineService engine = new WorkflowEngineService();
		engine.start();
		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		System.out.println(engine.getName() + (engine.isStarted() ? " started" : " not started (workflow disabled)")
				+ " with services: " + service.getRepositoryService().getClass().getSimpleName() + ", "
				+ service.getRuntimeService().getClass().getSimpleName() + ", "
				+ service.getTaskService().getClass().getSimpleName() + ", "
				+ service.getHistoryService().getClass().getSimpleName() + ", "
				+ service.getManagementService().getClass().getSimpleName());
	}
}
