/*
 * Scheduled task that, once the process engine is initialized, runs the timing cleaners registered
 * for "wf_evt" if the clean framework is enabled. It then calls
 * EvtCacheHelper.removeSentEventMqDirectlyDayAmount.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;

/**
 * 删除事件的执行数据
 * 
 *
 */
public class DeleteEventRuntimeDatasTask extends AbstractTask {
	
	private static Log log = LogFactory.getLog(DeleteEventRuntimeDatasTask.class);

	public void execute(RequestContext ctx, Map<String, Object> param) throws KDException {
		if(!ProcessEngines.isInitialized()) {
			return;
		}
		log.debug("{} starting to evtdeleteTask async jobs due");
		// The cleaners depend on the clean-framework switch, but the cache call below runs
		// whenever the engine is initialized.
		if(WfConfigurationUtil.useCleanFrame()) {
			CleanDataCalculator.create().executeTimingCleaners("wf_evt");
		}
		EvtCacheHelper.removeSentEventMqDirectlyDayAmount();
	}
}
