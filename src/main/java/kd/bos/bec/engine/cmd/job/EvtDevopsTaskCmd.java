/*
 * Takes the oldest evt_devops_task record, optionally narrowed to the subscriptionId passed in the
 * parameters, and uses its type to move a bounded batch of that subscription's jobs through the
 * EvtJobManager. Type "1" moves timer jobs to abnormal, type "2" moves abnormal instances back to
 * jobs, and type "3" moves dead-letter jobs back to executable jobs. After the move, the task
 * record is updated if anything moved and deleted otherwise. Every path returns null.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.asyncexecutor.EvtJobManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 异步事件消息挂起、撤销挂起、死信恢复command
 */
public class EvtDevopsTaskCmd implements Command<String> {

	public static final Log logger = LogFactory.getLog(EvtDevopsTaskCmd.class);

	/**
	 * May be null; execute replaces it with an empty map so the later get calls do not throw.
	 */
	private Map<String, Object> param;

	public EvtDevopsTaskCmd(Map<String, Object> param) {
		this.param = param;
	}

	@Override
	public String execute(CommandContext commandContext) {

		if (param == null)
			param = new HashMap<String, Object>();

		// Without a subscriptionId the filter array stays null, so the load is not narrowed to one
		// subscription.
		QFilter[] qFilters = null;
		if (param.get("subscriptionId") != null)
			qFilters = new QFilter[] { new QFilter("subscriptionid", "=",
					Long.parseLong(String.valueOf((param.get("subscriptionId"))))) };

		// Only the first row in createdate ascending order is used below.
		DynamicObject[] objs = BusinessDataServiceHelper
				.load("evt_devops_task", "id,subscriptionid,type", qFilters, "createdate asc", 1);

		if (objs == null || objs.length < 1)
			return null;

		DynamicObject obj = objs[0];

		Long subscriptionId = obj.getLong("subscriptionid");
		String type = obj.getString("type");

		// A record missing either field is logged and left in place, with nothing moved.
		if (WfUtils.isEmpty(subscriptionId) || WfUtils.isEmpty(type)) {
			logger.info("EvtDevopsTaskCmd 参数为空。");
			return null;
		}

		EvtJobManager jobMgr = commandContext.getEvtJobManager();

		// The batch size comes from the suspendCount string, defaults to 500 and is capped at
		// 2000, e.g. "3000" gives 2000 and "800" gives 800; the value must be a String, and
		// non-numeric text makes parseInt throw.
		if (type.equals("1")) {
			String countStr = (String) param.get("suspendCount");
			int suspendCount = 500;
			if (WfUtils.isNotEmpty(countStr)) {
				suspendCount = Integer.parseInt(countStr);
				suspendCount = suspendCount > 2000 ? 2000 : suspendCount;
			}

			int count = jobMgr.moveTimerJobToAbnormal(subscriptionId, suspendCount);

			// A nonzero count updates the task record, and zero deletes it.
			if (count != 0)
				EvtEngineUtils.updateTask(commandContext, subscriptionId, type);
			else
				EvtEngineUtils.deleteTask(commandContext, subscriptionId, type);

			return null;

		} else if (type.equals("2")) {

			String countStr = (String) param.get("revokeCount");
			int revokeCount = 500;
			if (WfUtils.isNotEmpty(countStr)) {
				revokeCount = Integer.parseInt(countStr);
				revokeCount = revokeCount > 2000 ? 2000 : revokeCount;
			}

			int count = jobMgr.moveAbnormalInstanceToJob(subscriptionId, revokeCount);

			if (count != 0)
				EvtEngineUtils.updateTask(commandContext, subscriptionId, type);
			else
				EvtEngineUtils.deleteTask(commandContext, subscriptionId, type);

			return null;

		} else if (type.equals("3")) {

			// The dead-letter batch defaults to 100 rather than 500 but has the same 2000 cap.
			String countStr = (String) param.get("activeCount");
			int activeCount = 100;
			if (WfUtils.isNotEmpty(countStr)) {
				activeCount = Integer.parseInt(countStr);
				activeCount = activeCount > 2000 ? 2000 : activeCount;
			}

			int count = jobMgr.moveDeadLetterJobToExecutableEvtJob(subscriptionId, activeCount);

			// Unlike the other branches, this test is count > 0, so a negative count also deletes
			// the task.
			if (count > 0)
				EvtEngineUtils.updateTask(commandContext, subscriptionId, type);
			else
				EvtEngineUtils.deleteTask(commandContext, subscriptionId, type);

			return null;

		}

		// Any other type value falls through, and the task record is neither updated nor deleted.
		return null;

	}

}
