/*
 * Scheduled task that passes the "tables" parameter to the management service's multi-language
 * cleanup.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

public class CleanMultiLangDirtyDataTask extends AbstractTask {

	public static Log log = LogFactory.getLog(CleanMultiLangDirtyDataTask.class);

	@Override
	public void execute(RequestContext context, Map<String, Object> param) throws KDException {
		log.debug("execute CleanMultiLangDirtyDataTask begin");
		try {
			// A null or empty parameter map skips the cleanup. If the map is non-empty but lacks
			// "tables", null is passed on.
			if (param != null && param.size() > 0) {
				String tables = (String) param.get("tables");
				WorkflowService service = ServiceFactory.getService(WorkflowService.class);
				service.getManagementService().cleanMultiLangDirtyData(tables);
			}

		} catch (Exception e) {
			// Any failure is logged as an error and swallowed, so the scheduler sees a normal
			// return.
			log.error(String.format("execute CleanMultiLangDirtyDataTask occured error-{%s}", WfUtils.getExceptionStacktrace(e)));
		}
		log.debug("execute CleanMultiLangDirtyDataTask end");
	}

}
