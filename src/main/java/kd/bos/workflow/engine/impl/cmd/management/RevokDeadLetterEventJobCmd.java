/*
 * Moves a dead-letter event job back into the executable job queue. The type field picks the path:
 * 0 loads the dead-letter record and uses its computed retry count, and 1 moves by id with a fixed
 * retry count. execute returns "sucess" or "fail".
 */
package kd.bos.workflow.engine.impl.cmd.management;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntity;
import kd.bos.bec.engine.persistence.job.EvtDeadLetterJobEntityImpl;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.MessageServiceUtil;

/**
 * 事件作业重试一次
 * 
 * 
 */
public class RevokDeadLetterEventJobCmd implements Command<String> {
	private Long id;

	/**
	 * Values other than 0 and 1 make execute return "fail" without doing anything.
	 */
	private int type = 0;// 0表示从RM中重试，1表示从job中重试

	public RevokDeadLetterEventJobCmd(Long id) {
		this.id = id;
	}

	public RevokDeadLetterEventJobCmd(Long id, int type) {
		this.id = id;
		this.type = type;
	}

	@Override
	public String execute(CommandContext commandContext) {
		if (this.type == 0) {
			// A missing evt_deadletterjob record makes this path return "fail".
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(this.id, "evt_deadletterjob");
			if (obj != null) {
				EvtDeadLetterJobEntity job = new EvtDeadLetterJobEntityImpl(obj);
				// The retry count comes from the job together with the engine's configured async
				// retry default.
				int retries = MessageServiceUtil.getJobEntityRestries(job, null, commandContext.getProcessEngineConfiguration().getAsyncExecutorNumberOfRetries());
				commandContext.getEvtJobManager().moveDeadLetterJobToExecutableEvtJob(job, retries);
				return "sucess";
			}
		}
		if (this.type == 1) {
			// Retries are set to 100 on this path. A follow-up task is inserted only when at least
			// one job was moved.
			int count = commandContext.getEvtJobManager().moveDeadLetterJobToExecutableEvtJob(this.id, 100);
			if (count > 0) {
				EvtEngineUtils.insertOneTask(commandContext, this.id, "3");
			}

			// Returns "sucess" even when no job was moved.
			return "sucess";
		}

		return "fail";
	}

}
