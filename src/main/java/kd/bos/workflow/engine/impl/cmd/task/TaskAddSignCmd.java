/*
 * Validates and carries out an add-sign request on a workflow task, either for a participant
 * acting on a task id or for an administrator acting on a process instance and node. execute first
 * calls validate, which checks the sign type against the constructor used, the ids that type
 * needs, task and process state, the localized note, and then the person- or node-specific rules;
 * any non-empty message is returned unchanged and nothing runs. On success it runs
 * ResumeDelegateTasksCmd with the sign info, then hands off to the before, after or admin-after
 * command and returns that command's result.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.dynprocess.AddSignInfo;
import kd.bos.workflow.engine.dynprocess.freeflow.WFCallActivity;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.cmd.management.delegatesetting.ResumeDelegateTasksCmd;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskEntity;
import kd.bos.workflow.engine.impl.util.BpmnModelUtil;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;
import kd.bos.workflow.engine.impl.util.TaskHelper;

/**
 * 加签命令
 */
public class TaskAddSignCmd implements Command<String>, Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * 加签的任务ID
     */
    private Long taskId;

    /**
     * 加签信息
     */
    private AddSignInfo addSignInfo = new AddSignInfo();

    /**
     * 节点标识
     */
    private String activityId;

    /**
     * 流程实例ID
     */
    private Long procinstId;
    
    /**
     * 挂起的加签任务
     */
    public static final String ADDSIGNTASK = "addsignTask";
    /**
     * Key under which execute puts addSignInfo into the params map passed to
     * ResumeDelegateTasksCmd together with ADDSIGNTASK.
     */
    public static final String ADDSIGNINFO = "addSignInfo";
    
    // 是否为管理员加签
    private final Boolean isAdmin;

    /**
     * Participant constructor: isAdmin is false, so validate accepts only
     * AddSignConstant.ADDSIGNAFTER or ADDSIGNBEFORE and requires taskId; procinstId and activityId
     * stay null.
     */
    public TaskAddSignCmd(Long taskId, AddSignInfo addSignInfo) {
        this.taskId = taskId;
        this.addSignInfo = addSignInfo;
        this.isAdmin = Boolean.FALSE;
    }

    /**
     * Administrator constructor: isAdmin is true, so validate accepts only
     * VariableConstants.DYNTYPE_ADDSIGNAFTERBYADMIN and requires procinstId and activityId; taskId
     * stays null.
     */
    public TaskAddSignCmd(Long procinstId, String activityId, AddSignInfo addSignInfo) {
        this.procinstId = procinstId;
        this.addSignInfo = addSignInfo;
        this.activityId = activityId;
        this.isAdmin = Boolean.TRUE;
    }

    @Override
    public String execute(CommandContext commandContext) {

        // 参数验证
        String result = validate(commandContext);
        // Any non-empty message from validate ends the command before ResumeDelegateTasksCmd or
        // any sign command runs.
        if (WfUtils.isNotEmpty(result)) {
            return result;
        }
        
        Map<String, Object> params = new HashMap<>();
        params.put(ADDSIGNINFO, addSignInfo);
        
        // 生成加签任务
        new ResumeDelegateTasksCmd(taskId, ADDSIGNTASK, params).execute(commandContext);
        
        // 加签操作
        String addSignType = addSignInfo.getAddSignType();
        // validate has already tied the type to the constructor, so exactly one of the two outer
        // branches runs and result is always replaced by the sub-command's return value.
        if(AddSignConstant.ADDSIGNAFTER.equals(addSignType) || AddSignConstant.ADDSIGNBEFORE.equals(addSignType)){
            //非管理员加签
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            // The task is read before the sub-command runs, and its execution is used afterwards
            // to refresh the historic task's present assignee.
            Long processInstanceId = task.getProcessInstanceId();
            
            if(AddSignConstant.ADDSIGNAFTER.equals(addSignType)){
                // 后加签
                result = new TaskAddSignAfterCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
            } 
            else if(AddSignConstant.ADDSIGNBEFORE.equals(addSignType)){
                // 前加签
                result = new TaskAddSignBeforeCmd(processInstanceId, taskId, addSignInfo).execute(commandContext);
                // Compensation data is gathered only for before-signing, from the task loaded
                // before the sub-command ran.
                gatherAsyncCompensationData(commandContext, task);
            }
            // Runs after either participant branch, never on the admin path.
            BPMNUtil.updateHitaskInstPresentAssignee(task.getExecution(), null);
        } else if (VariableConstants.DYNTYPE_ADDSIGNAFTERBYADMIN.equals(addSignType)) {
            //管理员加签
            addSignInfo.setAddSignType(AddSignConstant.ADDSIGNAFTER);
            // The type was rewritten to ADDSIGNAFTER on the shared addSignInfo just above, after
            // ResumeDelegateTasksCmd had already run with the admin type, so the admin command and
            // any caller holding this object see the after-sign type.
            result = new TaskAddSignAfterByAdminCmd(procinstId, activityId, addSignInfo).execute(commandContext);
        }
        
        return result;
    }

    // 校验“人”的方式加签
    private String validateForPerson() {

        // Returns the first failed rule's message or null; validate calls it only when addSignMod
        // is ADDSIGNMOD_PERSON.
        List<Long> userIds = addSignInfo.getUserIds();
        if (userIds == null || userIds.isEmpty()) {
            return ResManager.loadKDString("“加签人”不能为空。", "TaskAddSignCmd_4", "bos-wf-engine");
        }
        String addSignDealType = addSignInfo.getAddSignDealType();
        // validateAddSignDealType returns true for an unknown type, so this rejects a missing or
        // unrecognised approval mode.
        if(WfUtils.isEmpty(addSignDealType) || validateAddSignDealType(addSignDealType)) {
            return ResManager.loadKDString("加签审批方式不正确。", "TaskAddSignCmd_5", "bos-wf-engine");
        }
        //验证会审模式
        String yzjType = addSignInfo.getYzjType();
        // Only the ADDSIGNDEALTYPEYZJ mode needs yzjType, and then only "passByOne" or
        // "oneVoteVeto"; for the other three modes yzjType is ignored even if set.
        if(AddSignConstant.ADDSIGNDEALTYPEYZJ.equals(addSignDealType)) {
            if(WfUtils.isEmpty(yzjType) || (!"passByOne".equals(yzjType) && !"oneVoteVeto".equals(yzjType))) {
                return ResManager.loadKDString("请验证会审模式是否正确。", "TaskAddSignCmd_6", "bos-wf-engine");
            }
        }
        return null;
    }

    // 校验“节点”的方式加签
    private String validateForNode(CommandContext commandContext) {

        WFCallActivity wfFlowNode = addSignInfo.getWfFlowNode();
        // The value is already declared as WFCallActivity, so this test fails only when no node
        // was supplied (null).
        if (!(wfFlowNode instanceof WFCallActivity)) {
            return ResManager.loadKDString("节点类型加签只能加签子流程节点。", "TaskAddSignCmd_9",
                "bos-wf-engine");
        }
        WFCallActivity wfCallActivity = wfFlowNode;
        String entityNumber = wfCallActivity.getEntityNumber();
        String calledWay = wfCallActivity.getCalledWay();
        Long callProcessId = wfCallActivity.getCallProcessId();

        // A node whose callProcessId is empty stops here, before any task or process definition
        // lookup.
        if (!WfUtils.isNotEmpty(callProcessId)) {
            return ResManager.loadKDString("引用流程为空。", "TaskAddSignCmd_10", "bos-wf-engine");
        }

        TaskEntity task = null;
        // 管理员时，取第一个任务。
        if (WfUtils.isEmpty(taskId) && VariableConstants.DYNTYPE_ADDSIGNAFTERBYADMIN.equals(addSignInfo.getAddSignType())) {
            // Admin requests carry no taskId, so the first task of procinstId is used for the
            // entity-number comparison; an empty or null list leaves task null and the request is
            // refused below.
            List<TaskEntity> tasks = commandContext.getTaskEntityManager().findTasksByProcessInstanceId(procinstId);
            if (tasks != null && !tasks.isEmpty()) {
                task = tasks.get(0);
            }
        } else if (WfUtils.isNotEmpty(taskId)) {
            task = commandContext.getTaskEntityManager().findById(taskId, "entitynumber,processdefinitionid");
        }

        if (task == null) {
            return ResManager.loadKDString("任务已被处理，请检查。", "TaskAddSignCmd_20",
                "bos-wf-engine");
        }

        // entityNumber must be set and equal the task's entity number; a node bound to another
        // bill type is refused.
        if (WfUtils.isEmpty(entityNumber) || !entityNumber.equals(task.getEntityNumber())) {
            return ResManager.loadKDString("子流程的单据必须和主流程一致。", "TaskAddSignCmd_12",
                "bos-wf-engine");
        }

        // 子流程引用方式必须为子流程绑定
        if (!CallActivity.CALLEDWAY_BINDBYPRODEFID.equals(calledWay)) {
            return ResManager.loadKDString("子流程引用方式应该为：子流程绑定。", "TaskAddSignCmd_13",
                "bos-wf-engine");
        }

        // Both queries must find a process definition, one by callProcessId and one by the call
        // process number as key; each exists check is run on its own.
        QFilter[] callProcessIdQFilters = new QFilter[] {new QFilter("id", "=", callProcessId)};
        QFilter[] callProcessNumberQFilters = new QFilter[] {new QFilter("key", "=", wfCallActivity.getCallProcessNumber())};

        // 判断引用的子流程是否存在
        if (!commandContext.getProcessDefinitionEntityManager().exist(callProcessIdQFilters)
            || !commandContext.getProcessDefinitionEntityManager().exist(callProcessNumberQFilters)) {
            return ResManager.loadKDString("引用的子流程不存在。", "TaskAddSignCmd_14",
                "bos-wf-engine");
        }

        return null;
    }

    // 收集异步补偿数据
    private void gatherAsyncCompensationData(CommandContext commandContext, TaskEntity task) {
        TaskHelper taskHelper = commandContext.getProcessEngineConfiguration().getTaskHelper();
        taskHelper.gatherAsyncCompensationData(task);
    }

    /**
     * Checks run in a fixed order and the first failure's localized message is returned; null
     * means valid, and execute relies on that to pick its branch.
     */
    private String validate(CommandContext commandContext) {
        
        String addSignType = addSignInfo.getAddSignType();
        boolean isTypeEmpty = WfUtils.isEmpty(addSignType);
        // 管理员加签必须为 addsignafterbyadmin
        boolean adminScope = VariableConstants.DYNTYPE_ADDSIGNAFTERBYADMIN.equals(addSignType);
        // 一般加签必须为 addsignafter, addsignbefore
        boolean generalScope = AddSignConstant.ADDSIGNAFTER.equals(addSignType) || AddSignConstant.ADDSIGNBEFORE.equals(addSignType); 
        // Example: the admin constructor with ADDSIGNBEFORE gives isAdmin true and adminScope
        // false, so this first message is returned; a participant using the admin type passes here
        // and fails the next check instead.
        if (isTypeEmpty || (isAdmin && !adminScope)) {
            return ResManager.loadKDString("addSignType不能为空且是下面中的（“addsignafterbyadmin”）一种。", "TaskAddSignCmd_22",
                "bos-wf-engine");
        }
        if (isTypeEmpty || (!isAdmin && !generalScope)) {
            return ResManager.loadKDString("addSignType不能为空且是下面（“addsignbefore”、“addsignafter”）中的一种。", "TaskAddSignCmd_3",
                "bos-wf-engine");
        }
        // By now the type matches the constructor: the admin type needs procinstId and activityId,
        // the other two need an existing, active task.
        if (VariableConstants.DYNTYPE_ADDSIGNAFTERBYADMIN.equals(addSignInfo.getAddSignType())) {
            if (WfUtils.isEmpty(procinstId)) {
                return ResManager.loadKDString("“流程实例”不能为空。", "TaskAddSignCmd_7",
                    "bos-wf-engine");
            }
            if (WfUtils.isEmpty(activityId)) {
                return ResManager.loadKDString("该节点ID不能为空，请验证。", "TaskAddSignCmd_8",
                    "bos-wf-engine");
            }
        } else {
            if (WfUtils.isEmpty(taskId)) {
                return ResManager.loadKDString("“任务ID”不能为空。", "TaskAddSignCmd_0", "bos-wf-engine");
            }
            
            TaskEntity task = commandContext.getTaskEntityManager().findById(taskId);
            if (task == null) {
                return ResManager.loadKDString("任务不存在，请检查。", "TaskAddSignCmd_21",
                    "bos-wf-engine");
            }
            
            // 被挂起的流程不允许加签
            ExecutionEntity execution = commandContext.getExecutionEntityManager().findProcessInstanceById(task.getProcessInstanceId());
            // execution is the process instance the task belongs to, looked up by the task's
            // process instance id.
            if (ManagementConstants.SUSPENDED.getStateCode().equals(execution.getSuspensionState())) {
                return ResManager.loadKDString("已挂起的任务不允许加签。", "TaskAddSignCmd_16", "bos-wf-engine");
            }
            
            // 不允许业务流加签
            BpmnModel model = ProcessDefinitionUtil.getBpmnModel(task.getProcessDefinitionId(), task.getProcessInstanceId());
            String processType = model.getMainProcess().getProcessType();
            if (BpmnModelUtil.isBizFlow(processType)) {
                return ResManager.loadKDString("业务流不允许加签。", "TaskAddSignCmd_15", "bos-wf-engine");
            }
            // flowElement is used only by the audit-task check below, where it is cast to
            // AuditTask because the task category says it is one.
            FlowElement flowElement = model.getFlowElement(task.getTaskDefinitionKey());
            if (BpmnModelUtil.instanceofUserTaskOnly(task.getCategory())) {
                return ResManager.loadKDString("当前节点不允许加签。", "TaskAddSignCmd_17", "bos-wf-engine");
            }
            // 审批节点需打开加签设置
            if (BpmnModelUtil.instanceofAuditTask(task.getCategory())) {
                AuditTask auditTask = (AuditTask)flowElement;
                if (!auditTask.isCountersigned()) {
                    return ResManager.loadKDString("当前节点未打开加签设置。", "TaskAddSignCmd_18", "bos-wf-engine");
                }
            }
            
        }
        
        Map<String, String> addSingMsg = addSignInfo.getAddSingMsg();
        // The note map must hold an entry keyed by the current request language's string form; a
        // note given only in other languages is rejected.
        if (addSingMsg == null || addSingMsg.isEmpty() || (addSingMsg.get(RequestContext.get().getLang().toString()) == null)) {
            return ResManager.loadKDString("“加签说明”不能为空。", "TaskAddSignCmd_2", "bos-wf-engine");
        }

        String addSignMod = addSignInfo.getAddSignMod();
        // Any other addSignMod, including null, skips the mode-specific checks and the request
        // passes.
        if (AddSignConstant.ADDSIGNMOD_PERSON.equals(addSignMod)) {
            return validateForPerson();
        } else if (AddSignConstant.ADDSIGNMOD_NODE.equals(addSignMod)) {
            return validateForNode(commandContext);
        }
        return null;
    }

    // 审批方式不属于已知类型时返回true
    private boolean validateAddSignDealType(String addSignDealType) {
        // Returns true for anything outside the four known deal types, including null, so callers
        // treat true as invalid.
        return !(AddSignConstant.ADDSIGNDEALTYPEONE.equals(addSignDealType)
            || AddSignConstant.ADDSIGNDEALTYPEANYONE.equals(addSignDealType)
            || AddSignConstant.ADDSIGNDEALTYPESEQ.equals(addSignDealType)
            || AddSignConstant.ADDSIGNDEALTYPEYZJ.equals(addSignDealType));
    }
}
