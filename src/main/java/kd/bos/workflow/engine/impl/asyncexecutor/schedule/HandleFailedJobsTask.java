/*
 * Scheduled task that, on each run, first repairs the business fields of to-do tasks for the
 * entities named in configuration, then has the runtime service handle failed asynchronous jobs,
 * and finally has the message service resend failed messages. The two workflow steps are skipped
 * when the process engines are not initialized, and each sits in its own try block that logs
 * rather than rethrows. The resend step runs after them in every case where handleFailJobs returns
 * normally.
 */
package kd.bos.workflow.engine.impl.asyncexecutor.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.MessageCommonService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * 定时任务
 * 1.处理失败的异步作业：循环处理工作流中失败的异步作业
 */
public class HandleFailedJobsTask extends AbstractTask {

	private Log log = LogFactory.getLog(this.getClass());

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		// Exceptions inside handleFailJobs's try blocks are logged there, so resendFailMessages
		// still runs when those steps fail.
		handleFailJobs();
		// 重发MQ失败的消息
		resendFailMessages();
	}

	private void handleFailJobs() {
		// An uninitialized engine returns early without touching any workflow service; execute
		// still goes on to resend messages.
		if (!ProcessEngines.isInitialized()) {
			log.debug("HandleFailedJobsTask_init success");
			return;
		}

		WorkflowService service = ServiceFactory.getService(WorkflowService.class);
		try {
			// 更新待办：更新特定流程的业务字段的历史数据
			String entityNumbers = WfConfigurationUtil.getNeedUpdateExtFieldEntitynumbers();
			log.debug("HandleFailedJobsTask_entityNumbers:" + entityNumbers);
			// A null or blank configuration value skips the repair; a non-blank value is passed
			// through unchanged as one string.
			if (StringUtils.isNotBlank(entityNumbers)) {
				service.getTaskService().repairTaskBusinessField(entityNumbers);
			}
		} catch (Exception e) {
			log.error("更新待办任务表的业务字段历史数据失败,失败原因:" + e.getMessage());
			// A failed repair does not skip failed-job handling; the next scheduled run tries the
			// repair again.
		}
		try {
			// 处理待办
			// 仅启用yunzhijia、yunzhijiaeco或welink时才去处理失败任务
			if (WfConfigurationUtil.isEnabled("yunzhijia") || WfConfigurationUtil.isEnabled("yunzhijiaeco")
				|| WfConfigurationUtil.isEnabled("welink")) {
				// Reached only when at least one of the three integrations is enabled; otherwise
				// the step just logs.
				service.getRuntimeService().scheduleHandleFailedJobs();
			} else {
				log.debug("未启用云之家！不做处理。");
			}
		} catch (Exception e) {
			log.error("处理失败待办todo, 失败原因:" + e.getMessage());
		}
	}

	private void resendFailMessages() {
		// Not wrapped in a try, so an exception here propagates out of execute to the scheduler.
		MessageCommonService messageCommonService = ServiceFactory.getService(MessageCommonService.class);
		messageCommonService.handleFailMessages();
	}

}
