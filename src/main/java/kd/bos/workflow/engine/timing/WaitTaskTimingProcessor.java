/*
 * Timing processor for wait tasks, registered in TimingFactory under "waitTask". It reads the
 * timing model from the wait task element. Its execute plans the execution's continuation
 * asynchronously through the task helper of the current command context.
 */
package kd.bos.workflow.engine.timing;

import kd.bos.workflow.bpmn.model.TimingModel;
import kd.bos.workflow.bpmn.model.WaitTask;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 等待任务定时处理器
 *
 */
public class WaitTaskTimingProcessor extends AbstractTimingProcessor {

    @Override
    public void execute(TimingModel model, ExecutionEntity execution) {
        CommandContext commandContext = Context.getCommandContext();
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        taskHelper.planExecutionOperationAsync(commandContext, execution);
    }

    @Override
    public TimingModel getTimingModel(Long procDefId, Long processInstanceId, String elementId) {
        // The element id must name a WaitTask; any other element type fails this cast with a
        // ClassCastException.
        WaitTask waitTask = (WaitTask)super.getElement(procDefId, processInstanceId, elementId);
        return waitTask.getTimingModel();
    }

    @Override
    public String getType() {
        return "waitTask";
    }

}
