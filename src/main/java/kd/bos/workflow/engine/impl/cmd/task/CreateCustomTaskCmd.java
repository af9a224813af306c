/*
 * Creates a custom task from the given task info by calling CustomTaskBehaviorUtil.createTask in
 * the current command context, and returns the map that call produces unchanged.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.Map;

import kd.bos.workflow.engine.impl.bpmn.behavior.CustomTaskBehaviorUtil;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;

public class CreateCustomTaskCmd implements Command<Map<String, Object>> {
    private TaskEntityInfo taskEntityInfo;

    public CreateCustomTaskCmd(TaskEntityInfo taskEntityInfo) {
        this.taskEntityInfo = taskEntityInfo;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        return CustomTaskBehaviorUtil.createTask(commandContext, taskEntityInfo);

    }
}
