package kd.bos.workflow;

import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowEngineService;

/**
 * Starts the engine once per test JVM the way the host does (request context, then
 * WorkflowEngineService.start()) on the in-memory database, and hands out the workflow service.
 */
public final class EngineTestSupport {

	/** The administrator the stand-in host's schema seeds. */
	public static final String USER_ID = "1";

	private static WorkflowEngineService engine;

	private EngineTestSupport() {
	}

	public static synchronized WorkflowService start() {
		// Logs in on every call, not only the first, so each calling thread gets a context even
		// when the engine is already running.
		login(USER_ID);
		// A stopped engine is replaced by a new instance rather than started again.
		if (engine == null || !engine.isStarted()) {
			engine = new WorkflowEngineService();
			engine.start();
		}
		return ServiceFactory.getService(WorkflowService.class);
	}

	/** Sets the request context of this thread to the given user; as a new request of the host, without the thread-locals of the last. */
	public static void login(String userId) {
		ThreadLocals.clear();
		RequestContext rc = new RequestContext();
		rc.setTenantId("tenant");
		rc.setAccountId("account");
		rc.setUserId(userId);
		RequestContext.set(rc);
	}
}
