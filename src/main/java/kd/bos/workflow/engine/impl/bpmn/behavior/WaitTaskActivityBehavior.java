/*
 * Holds an execution at a wait node until its timing condition is met, then moves it on. In test
 * mode, or when the boot-skip check applies, execute leaves at once. Otherwise the node's timing
 * model decides the path: an event wait, or a timed job scheduled through TimingModelUtil. The
 * execution stays on the node until trigger is called later. trigger deletes this execution's
 * async-timing timer jobs for the node and then leaves.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.jobexecutor.DelayBroadcastJobHandler;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * 等待节点Behavior，会生成timerjob，未到执行时间，节点不会离开
 */
public class WaitTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 6246802857968393914L;
    private WaitTask waitTask;

    public WaitTaskActivityBehavior(WaitTask waitTask) {
        this.waitTask = waitTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The helper both decides whether to skip and records the execution type, so it runs
        // before the test-mode check on every call.
        boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, waitTask);
        if (WfUtils.isTesting() || skipWhenBoot) {
            logger.debug(String.format("leave... executionId: %s, businessKey: %s", execution.getId(), execution.getBusinessKey()));
            leave(execution);

        } else {

            TimingModel timingModel = waitTask.getTimingModel();

            if (timingModel != null) {

                // Only the exact type "event" takes the event path; any other type, including
                // null, is treated as time based.
                if ("event".equals(timingModel.getType())) {
                    doWaitByEvent((ExecutionEntity)execution, timingModel);

                } else {
                    // by time
                    TimingModelUtil.asyncExecuteByTime(timingModel, "waitTask", Context.getCommandContext(), (ExecutionEntity)execution);
                }
            } else {
                // Without a timing model nothing is scheduled or subscribed, so the execution only
                // leaves when something calls trigger.
                logger.debug(String.format("%s's TimingModel is null!", waitTask.getId()));
            }
            // 流程开始标记记录为start
            Object lastNodeVar = execution.getVariableLocal(VariableConstants.LASTUSERDEALNODE);
            // This runs after scheduling and also when the timing model is null, so a
            // start-process or start-strong-control marker on the execution is always rewritten to
            // START.
            if (VariableConstants.STARTPROCESSINSTANCE.equals(lastNodeVar)
                    || VariableConstants.STARTSTRONGCONTROL.equals(lastNodeVar)) {
                execution.setVariableLocal(VariableConstants.LASTUSERDEALNODE, VariableConstants.START);
            }
        }
    }

    private void doWaitByEvent(ExecutionEntity execution, TimingModel timingModel) {
        logger.debug(String.format("doWaitByEvent executionId: %s, businessKey: %s", execution.getId(), execution.getBusinessKey()));
        CommandContext commandContext = Context.getCommandContext();

        DelayBroadcastJobHandler handler = new DelayBroadcastJobHandler();
        // A delayed broadcast for this execution and node that was already consumed lets the node
        // leave immediately instead of waiting.
        boolean result = handler.consumeDelayBroadcastJob(commandContext, execution, waitTask);
        if (result) {
            logger.debug(String.format("consume delay-broadcast event %s, leave. executionId: %s", timingModel.getEvent(), execution.getId()));
            leave(execution);
            return;
        }

        // With no pending broadcast, a subscription keyed by node id and event name is stored, and
        // the execution waits until that event triggers it.
        commandContext.getEventSubscriptionEntityManager()
                .insertWaitEventSubscription(execution, waitTask.getId(), timingModel.getEvent());
    }

    @Override
    public void trigger(DelegateExecution execution, String signalName, Object signalData) {
        // 清除定时器
        QFilter[] filters = new QFilter[] {new QFilter("jobHandlerType", "=", "async-timing"),
                new QFilter("executionId", "=", execution.getId()), new QFilter("elementId", "=", waitTask.getId())};
        // The filter matches handler type, execution id and node id, so only this node's own
        // timers are removed before leaving.
        Context.getCommandContext().getTimerJobEntityManager().deleteByFilters(filters);
        leave(execution);
    }
}
