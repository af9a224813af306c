/*
 * Checks whether a user may add signers to a task, returning the first failure as a localized
 * message or null. validate requires a task id, loads the task, confirms the owner (or the current
 * user when ownerId is null) is among its participants, then calls validateByProcinstId for
 * process-level rules and finally checks the node category of the task's execution.
 * validateByProcinstId looks at the historic instance, its handling state and the node's static
 * incoming and outgoing flows against the requested sign type.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.ProcessInstanceHandleState;

public class TaskAddSignValidate {

    public String validate(CommandContext commandContext, Long processInstanceId, Long taskId, String addSignType, Long ownerId) {
        String activityId = null;
        if (WfUtils.isNotEmpty(taskId)) {
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                return ResManager.loadKDString("当前任务不存在，可能已处理。", "TaskAddSignValidate_0", "bos-wf-engine");
            }
            Set<Long> participants = task.getParticipants();
            activityId = task.getTaskDefinitionKey();
            // 未指定处理人时取当前用户
            Long id = ownerId == null ? Long.valueOf(RequestContext.get().getUserId()) : ownerId;
            // The participant check runs before any process-level check, so a user who is no
            // longer on the task gets this message even if the process has also ended.
            if (!participants.contains(id)) {
                return ResManager.loadKDString("您已不是该任务的参与人，任务可能已处理。", "TaskAddSignValidate_1", "bos-wf-engine");
            }
        
            // activityId comes from the task's definition key, so the flow checks look at this
            // task's own node.
            String ret = validateByProcinstId(commandContext, processInstanceId, activityId, addSignType);
            if (WfUtils.isNotEmpty(ret)) {
                return ret;
            }
        
            ExecutionEntity execution = getExecutionEntity(commandContext, taskId);
            if (execution == null) {
                return ResManager.loadKDString("无法找到可加签的执行实例。", "TaskAddSignValidate_6", "bos-wf-engine");
            }
            TaskEntity currentTask = execution.getCurrentTask();
            // The execution's current task decides this, not the task loaded above; a
            // yunzhijia-category node refuses only the literal "addsignafter" type.
            if (BpmnModelUtil.instanceofYunzhijiaTask(currentTask.getCategory()) && "addsignafter".equals(addSignType)) {
                return ResManager.loadKDString("会审节点不支持后加签。", "TaskAddSignValidate_7", "bos-wf-engine");
            }
            return null;
        }
        else {
            // A null or empty taskId ends here without any lookup.
            return ResManager.loadKDString("加签的“任务ID”不能为空。", "TaskAddSignValidate_10", "bos-wf-engine");
        }
    }
    
    /**
     * The flow rules at the end apply only when activityId names an AuditTask in the main process;
     * for other nodes the method returns null once the instance checks pass.
     */
    protected String validateByProcinstId(CommandContext commandContext, Long processInstanceId, String activityId, String addSignType) {
        if (WfUtils.isEmpty(processInstanceId)) {
            return ResManager.loadKDString("加签的“流程实例ID”不能为空。", "TaskAddSignValidate_11", "bos-wf-engine");
        }
        
        // 判断流程实例是否存在
        HistoricProcessInstanceEntity hiProInstEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        if (hiProInstEntity == null) {
            return String.format(ResManager.loadKDString("流程实例“%s”不存在，请检查参数是否正确。", "TaskAddSignValidate_13", "bos-wf-engine"), processInstanceId);
        }
        // Any end time means the instance has finished, so signing is refused whatever the type.
        if (hiProInstEntity.getEndTime() != null) {
            return ResManager.loadKDString("流程已结束，不能后加签。", "TaskAddSignValidate_12", "bos-wf-engine");
        }

        // 判断流程实例的处理状态
        ProcessInstanceHandleState state =
            commandContext.getProcessEngineConfiguration().getRepositoryService().isProcessInstanceHandled(processInstanceId);
        // A null state, or any state other than NOTEXIST and ISRUNNING, lets the checks continue.
        if (state != null) {
            if (ProcessInstanceHandleState.NOTEXIST == state) {
                return ResManager.loadKDString("该流程实例已删除，请刷新。", "TaskAddSignValidate_3",
                    "bos-wf-engine");
            } else if (ProcessInstanceHandleState.ISRUNNING == state) {
                return ResManager.loadKDString("该流程实例正在运行，请稍后再试。", "TaskAddSignValidate_4",
                    "bos-wf-engine");
            }
        }
        
        // 校验审批节点的出入口线
        BpmnModel bpmnModel = ProcessDefinitionUtil.getBpmnModel(null, processInstanceId);
        FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(activityId);
        if (flowElement instanceof AuditTask) {
            // 多条出口时，不允许后加签
            AuditTask currentNode = (AuditTask)flowElement;
            // Only non-dynamic flows count, so flows added by earlier dynamic changes do not block
            // signing. Example: one static and two dynamic outgoing flows give 1, so after-signing
            // is allowed; two static ones give 2 and it is refused.
            int staticOutgoingFlows = 0;
            List<SequenceFlow> outgoingFlows = currentNode.getOutgoingFlows();
            for (SequenceFlow sequenceFlow : outgoingFlows) {
                if (!sequenceFlow.isDynamic()) {
                    staticOutgoingFlows ++;
                }
            }
            if (staticOutgoingFlows >= 2 && "addsignafter".equals(addSignType)) {
                return ResManager.loadKDString("当前节点有多条出口线，不支持后加签。", "TaskAddSignValidate_8",
                    "bos-wf-engine");
            }
            // 多条入口时，不允许前加签
            int staticInComingFlows = 0;
            List<SequenceFlow> incomingFlows = currentNode.getIncomingFlows();
            for (SequenceFlow sequenceFlow : incomingFlows) {
                if (!sequenceFlow.isDynamic()) {
                    staticInComingFlows ++;
                }
            }
            // The incoming count matters only for "addsignbefore"; a node with several static
            // incoming flows may still allow after-signing.
            if (staticInComingFlows >= 2 && "addsignbefore".equals(addSignType)) {
                return ResManager.loadKDString("当前节点有多条入口线，不支持前加签。", "TaskAddSignValidate_9",
                    "bos-wf-engine");
            }
        }
        
        return null;
    }
    
    /**
     * Reloads the task by id and returns its execution; validate calls it only after its own
     * lookup of the same task succeeded.
     */
    public ExecutionEntity getExecutionEntity(CommandContext commandContext, Long taskId) {
        // 根据taskId获取执行实例
        TaskEntity taskEntity = commandContext.getTaskEntityManager().findById(taskId);
        return taskEntity.getExecution();
    }
    
}
