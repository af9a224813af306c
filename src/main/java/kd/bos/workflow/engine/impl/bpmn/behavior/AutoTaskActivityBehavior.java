/*
 * Runs an automated program node. Unless the boot-skip rule or the dynamic-flow skip check
 * applies, it swaps in the service executor, marks the event as "autoTask" while the external
 * interface runs, and continues through the parent. A KDBizException, thrown directly or as the
 * cause of a WFBizException, is offered to boundary-event matching; a match ends the method
 * without continuing, and otherwise the exception is rethrown.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.exception.KDBizException;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.AutoTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.AutoTaskUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.exception.ExceptionUtil;
import kd.bos.workflow.exception.WFBizException;

/**
 * 程序节点
 *
 * @ClassName: AutoTaskActivityBehavior
 */
public class AutoTaskActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = 1L;

    protected AutoTask autoTask;

    public AutoTaskActivityBehavior(AutoTask autoTask) {
        super();
        this.autoTask = autoTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, autoTask);
        if (skipWhenBoot) {
            super.execute(execution);
            return;
        }
        // This check runs only when the boot-skip rule did not apply; the cast requires an
        // ExecutionEntity.
        SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity) execution);
        if (!skip.isSkip()) {
            try {
                super.replaceServiceExecutor(execution, this.autoTask);
                execution.setEventName("autoTask");
                //调用自动化任务
                AutoTaskUtil.executeExternalInterface(autoTask, execution, false);
                // The parent's execute is inside the try, so its exceptions also go through
                // boundary matching.
                super.execute(execution);
            } catch (Exception e) {
                //捕获异常（如有声明抛出的异常，找出对应的节点）
                if (e instanceof WFBizException && ((WFBizException)e).getCause() != null && ((WFBizException)e).getCause() instanceof KDBizException) {
                    KDBizException kdBizExeception = (KDBizException)((WFBizException)e).getCause();
                    if (ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity)execution)) {
                        return;
                    }
                }else if(e instanceof KDBizException){
                    KDBizException kdBizExeception = (KDBizException)e;
                    if (ExceptionUtil.matchBoundryException(kdBizExeception, (ExecutionEntity)execution)) {
                        return;
                    }
                }
                throw e;
            } finally {
                // The event name is cleared on success, on a matched boundary return and on a
                // rethrow.
                execution.setEventName(null);
            }
        } else {
            logger.debug(String.format("节点[%s-%s] skip", this.autoTask.getId(), this.autoTask.getName()));
            CommandContext commandContext = Context.getCommandContext();
            // A skipped node records its execution type and skip reason in history before the flow
            // continues.
            commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, skip.getExecutionType(), skip.getSkipReason());
            super.execute(execution);
        }

    }

}
