/*
 * Base for scheduled batch-setting jobs. execute runs executeTask and does not rethrow. On success
 * a subclass calls feedbackResult itself, and it reports progress through updateProgress.
 */
package kd.bos.workflow.engine.management.batchsetting.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.WfUtils;

public abstract class AbstractBatchSettingTask extends AbstractTask {
	
	protected Log log = LogFactory.getLog(getClass());

	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		try{
			executeTask(params);
		}catch(Exception e){
			Map<String,Object> customData = new HashMap<>();
			customData.put("success", false);
			customData.put("errormsg", e.getMessage());
			feedbackCustomdata(customData );
			log.error(WfUtils.getExceptionStacktrace(e));
		}
	}
	public abstract void executeTask(Map<String, Object> params) ;
	public void updateProgress(int progress,String description){
		feedbackProgress(progress, description, null);
		// Checks for a stop request after every progress report, so subclasses that report per
		// item can be stopped between items.
		if (isStop()) {
			stop();
		}
	}
	public void feedbackResult(){
		Map<String,Object> customData = new HashMap<>();
		customData.put("success", true);
		feedbackCustomdata(customData );
	}
}
