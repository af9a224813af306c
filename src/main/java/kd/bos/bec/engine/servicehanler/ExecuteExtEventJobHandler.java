/*
 * Runs a user-registered custom service class for an event job. execute restores the dispatch
 * context, moves the event line along with transferEvtLine and applies the job configuration. It
 * then loads the service record by the context's service id and calls a method named execute on
 * its implementation class through invokeMethod, passing the event and the subscription config.
 * Progress, timings and the queue name go into one StringBuilder, which is saved to the event log
 * in the finally block; failures are also sent through sendEventErrorMsg and rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import kd.bos.bec.engine.EventConstants;
import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.EvtLogUtils;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class ExecuteExtEventJobHandler extends AbstractEventServiceJobHandler {
	public static final String TYPE = "execute-ext-event";

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getName() {
		return "execute ext event";
	}

	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		StringBuilder sb = new StringBuilder();
		long begin = System.currentTimeMillis();
		sb.append(String.format(ResManager.loadKDString("执行ExecuteExtEventJobHandler：%s",
				"ExecuteExtEventJobHandler_9", "bos-wf-engine", new Object[0]), new Object[] { Long.valueOf(begin) }));

		// Starts empty so the failure message can still be formatted when the error happens before
		// the service record is loaded.
		String serviceName = "";
		EventLogEntity evtLog = null;
		EventDispatchContext edContext = restoreEventContext(configuration);
		try {
			// Runs before the log entity is built, so if it throws, evtLog is null and no log is
			// saved.
			transferEvtLine(job, commandContext, sb, edContext);
			if (WfUtils.isNotEmpty(configuration)) {
				changeContext(configuration, edContext);
			}
			sb.append(ResManager.loadKDString("开始执行自定义服务。", "ExecuteExtEventJobHandler_2", "bos-wf-engine"));
			evtLog = buildEventLog(edContext, job);
			Long serviceId = edContext.getServiceId();
			// The service record supplies both the display name used in error text and the
			// implementation class name passed to invokeMethod.
			DynamicObject service = BusinessDataServiceHelper.loadSingle(serviceId, EventConstants.EVT_SERVICE);
			serviceName = service.getString("name");
			String implClass = service.getString("implementation");
			sb.append(String.format(
					ResManager.loadKDString("服务的实现类：%s，开始执行；", "ExecuteExtEventJobHandler_3", "bos-wf-engine", new Object[0]),
					new Object[] { implClass }));

			long beginInvokeMethod = System.currentTimeMillis();
			// Only this call's duration is timed here, separately from the whole run that the
			// finally block measures.
			invokeMethod(implClass, "execute", new Object[] { edContext.getEvent(), edContext.getSubscriptionConfig() });
			long endInvokeMethod = System.currentTimeMillis();
			sb.append(String.format(
					ResManager.loadKDString("执行成功，耗时%dms。", "ExecuteExtEventJobHandler_4", "bos-wf-engine", new Object[0]),
					new Object[] { Long.valueOf(endInvokeMethod - beginInvokeMethod) }));
		} catch (Exception e) {
			sb.append(String.format(
					ResManager.loadKDString("自定义事件：%1$s（%2$s)执行失败，原因：%3$s。", "ExecuteExtEventJobHandler_0", "bos-wf-engine",
							new Object[0]),
					new Object[] { serviceName, job.getId(), WfUtils.getExceptionStacktrace(e) }));

			String errorMsg = formatExecptionMsg(job, edContext, e);
			try {
				// A failure while sending the error message is only recorded in the log text, so
				// the original exception is still rethrown.
				sendEventErrorMsg(edContext, errorMsg, job);
			} catch (Exception se) {
				sb.append(String.format(
						ResManager.loadKDString("发送异常消息失败，详细信息：%s。", "ExecuteExtEventJobHandler_6", "bos-wf-engine"),
						new Object[] { WfUtils.getExceptionStacktrace(se) }));
			}
			throw e;
		} finally {
			// Runs on both success and failure, adding the total time and the job's queue name
			// before the log is saved.
			long end = System.currentTimeMillis();
			sb.append(String.format(ResManager.loadKDString("执行自定义服务耗时：%dms，执行队列：%s。", "ExecuteExtEventJobHandler_8",
					"bos-wf-engine", new Object[0]), new Object[] { Long.valueOf(end - begin), job.getQueueName() }));
			if (null != evtLog) {
				evtLog.setContent(sb.toString());
				EvtLogUtils.saveEvtLog(evtLog);
			}
		}
	}
}
