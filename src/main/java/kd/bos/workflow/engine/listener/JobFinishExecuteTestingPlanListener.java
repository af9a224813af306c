/*
 * Event listener that judges a testing plan once the process instance it started has ended. On
 * each job event it loads the historic process instance and skips instances with no testing plan
 * or no end time. It acts only on a plan still in the running state. It compares the plan's
 * expected path nodes with the activity ids recorded for the instance, then stores on the plan
 * passed or failed, the comma-joined missing node ids and an end time.
 */
package kd.bos.workflow.engine.listener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.ActivitiEntityEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEvent;
import kd.bos.workflow.engine.delegate.event.ActivitiEventListener;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPathEntity;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanConstants;
import kd.bos.workflow.engine.impl.persistence.entity.cases.TestingPlanEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.runtime.Job;

/**
 * When a job of a process run by a testing plan finishes and the process has ended, judges the
 * run: it passed when every node of the plan's expected path was reached. The plan is then marked
 * successed or failed, with the missing nodes as its result.
 */
public class JobFinishExecuteTestingPlanListener implements ActivitiEventListener {

	private static final Log logger = LogFactory.getLog(JobFinishExecuteTestingPlanListener.class);

	@Override
	public void onEvent(ActivitiEvent event) {
		// Only entity events that carry a Job count; every other event is ignored.
		if (!(event instanceof ActivitiEntityEvent) || !(((ActivitiEntityEvent) event).getEntity() instanceof Job)) {
			return;
		}
		Long procInstId = ((Job) ((ActivitiEntityEvent) event).getEntity()).getProcessInstanceId();
		CommandContext commandContext = Context.getCommandContext();
		HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
		// A null end time means the instance has not ended, so no judgment is made yet.
		if (hiProcInst == null || WfUtils.isEmpty(hiProcInst.getTestingPlanId()) || hiProcInst.getEndTime() == null) {
			return;
		}
		TestingPlanEntity plan = commandContext.getTestingPlanEntityManager().findById(hiProcInst.getTestingPlanId());
		// Requiring the running state means a plan already marked successed or failed is not
		// judged again by later job events of the same instance.
		if (plan == null || !TestingPlanConstants.STATE_RUNNING.equals(plan.getState())) {
			return;
		}
		List<TestingPathEntity> expectedPath = commandContext.getTestingPathEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter(TestingPlanConstants.PLANID, "=", plan.getId()) });
		List<HistoricActivityInstanceEntity> activities = commandContext.getHistoricActivityInstanceEntityManager()
				.findByQueryFilters(new QFilter[] { new QFilter("processinstanceid", "=", procInstId) });
		// Ids only, so an activity visited several times counts once.
		Set<String> reached = new HashSet<>(activities.size());
		for (HistoricActivityInstanceEntity activity : activities) {
			reached.add(activity.getActivityId());
		}
		List<String> missing = new ArrayList<>();
		// Missing ids keep the order of the expected path list, e.g. expected A, B, C with A and C
		// reached gives [B]; an empty expected path passes.
		for (TestingPathEntity node : expectedPath) {
			if (!reached.contains(node.getNodeId())) {
				missing.add(node.getNodeId());
			}
		}
		boolean passed = missing.isEmpty();
		plan.setPassed(passed);
		plan.setState(passed ? TestingPlanConstants.STATE_SUCCESS : TestingPlanConstants.STATE_FAILED);
		// A passed plan gets a null result, which replaces any earlier text.
		plan.setResultInfo(passed ? null : WfUtils.listToString(missing, ","));
		plan.setEndTime(WfUtils.now());
		commandContext.getTestingPlanEntityManager().update(plan);
		logger.debug(String.format("testing plan[%s] of process instance[%s] ended, passed[%s]", plan.getId(), procInstId, passed));
	}

	@Override
	public boolean isFailOnException() {
		return false;
	}
}
