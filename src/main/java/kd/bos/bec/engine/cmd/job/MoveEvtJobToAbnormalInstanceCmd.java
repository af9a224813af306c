/*
 * Moves a single event job into abnormal instances only when its subscription is suspended,
 * returning TRUE when moved and FALSE for a null job or a subscription that is not suspended.
 */
package kd.bos.bec.engine.cmd.job;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.impl.jobexecutor.EvtJobUtil;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class MoveEvtJobToAbnormalInstanceCmd implements Command<Boolean>{

	private EvtJobEntity evtJob;
	
	public MoveEvtJobToAbnormalInstanceCmd(EvtJobEntity evtJob){
		this.evtJob = evtJob;
	}
	@Override
	public Boolean execute(CommandContext commandContext) {
		if(evtJob == null)
			return Boolean.FALSE;
		if(EvtJobUtil.subscriptionIsSuspend(commandContext, evtJob.getSubscriptionId())){
			// The manager takes a list, so the single job is wrapped in a one-element list.
			List<EvtJobEntity> jobs = new ArrayList<EvtJobEntity>(1);
			jobs.add(evtJob);
			commandContext.getEvtJobManager().moveEvtJobToAbnormalInstance(jobs);
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

}
