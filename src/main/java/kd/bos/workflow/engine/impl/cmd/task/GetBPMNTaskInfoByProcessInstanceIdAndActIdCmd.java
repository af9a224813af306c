/*
 * Finds the Task node with a given activity id in the BPMN model resolved from a process
 * definition and instance. The search starts from the model's main process. It reads only the
 * model and does not use the command context.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.Task;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

public class GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd implements Command<Task>, Serializable {

    private static final long serialVersionUID = -39968362680624248L;
    private Long processInstanceId;
    private Long processDefinitionId;
    private String actId;

    public GetBPMNTaskInfoByProcessInstanceIdAndActIdCmd(Long processInstanceId, Long processDefinitionId, String actId) {
        this.processInstanceId = processInstanceId;
        this.processDefinitionId = processDefinitionId;
        this.actId = actId;
    }

    @Override
    public Task execute(CommandContext commandContext) {
        // Both ids are passed, so the model is tied to this instance as well as to its definition.
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(processDefinitionId, processInstanceId);
        kd.bos.workflow.bpmn.model.Process process = bpmnModel.getMainProcess();
        return process.findFlowElementsOfTypeAndId(Task.class, actId, true);
    }


}
