/*
 * Validates a testing-plan process node. It loads a validator class by name and reflectively calls
 * its validate method with the instance, execution, plan and task ids. Before that, canValidate
 * skips inactive executions. For countersign nodes ("YunzhijiaTask"), validation runs only once
 * per parent task, after every child task exists. This is coordinated by a distributed lock and a
 * cache of parent task ids that have already been validated. Any failure is recorded against the
 * testing plan instead of being thrown.
 */
package kd.bos.workflow.engine.impl.cmd.testing;

import java.lang.reflect.InvocationTargetException;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConstanst;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.LockConstants;
import kd.bos.workflow.validation.validator.util.BpmnNodeValidateUtil;

import org.apache.commons.beanutils.MethodUtils;

public class ValidateBpmnNodeCmd implements Command<Void> {
    private Long procInstId;
    private Long executionId;
    private Long taskId;

    public ValidateBpmnNodeCmd(Long procInstId, Long executionId, Long taskId) {
        this.procInstId = procInstId;
        // A null execution id is replaced by 0L.
        this.executionId = executionId != null ? executionId : 0L;
        this.taskId = taskId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if(!canValidate(commandContext)){
            return null;
        }
        HistoricProcessInstanceEntity procInstEntity = commandContext.getHistoricProcessInstanceEntityManager().findById(procInstId);
        // The testing plan id comes from the historic process instance and is passed to the
        // validator and to failure recording.
        Long testingPlanId = procInstEntity.getTestingPlanId();
        try{
            // If the validator class cannot be created, nothing is validated and nothing is
            // recorded.
            Object obj = TypesContainer.createInstance("kd.bos.workflow.validator.BpmnNodeValidator");
            if (obj != null) {
                MethodUtils.invokeMethod(
                        obj,
                        "validate",
                        new Object[] { this.procInstId, this.executionId, testingPlanId, this.taskId });
            }
        }catch (InvocationTargetException e){
            // The full stack trace is stored as the failure text, both for exceptions thrown
            // inside validate and for reflection failures.
            String error = WfUtils.getExceptionStacktrace(e);
            recordValidateFailed(commandContext,testingPlanId,error);
        } catch (Exception e) {
            String error = WfUtils.getExceptionStacktrace(e);
            recordValidateFailed(commandContext,testingPlanId,error);
        }
        return null;
    }

    private boolean canValidate(CommandContext commandContext) {
        if(WfUtils.isEmpty(executionId)){
            return true;
        }
        ExecutionEntity execution = commandContext.getExecutionEntityManager().findById(executionId);
        if(!execution.isActive()){
            return false;
        }
        HistoricActivityInstanceEntity hiactInst = commandContext.getHistoricActivityInstanceEntityManager().findActivityByTaskId(execution.getCurrentTaskId());
        ExecutionEntity parentExecution = execution.getParent();
        // The cache key combines the multi-instance constant with the business key, so validated
        // parent tasks are tracked per bill.
        String VALIDATED_KEY = String.format("%s_%s", WfConstanst.MULTI_INST_VALIDATED,execution.getBusinessKey());
        if(null!=hiactInst&& "YunzhijiaTask".equals(hiactInst.getActivityType())){
            // 会审节点：所有子任务都生成后才校验一次
            try (final DLock lock = DLock.create(String.format(LockConstants.TESTINGPLANMULTIINSTNODE,parentExecution.getId()), String.format(ResManager.loadKDString("会审节点是否可校验[%s]","ValidateBpmnNodeCmd_1","bos-wf-engine",new Object[0]),parentExecution.getId())).fastMode()){
                lock.lock();
                Long taskParentId = execution.getCurrentTask().getParentTaskId();
                String[] validatedIds = WfCacheHelper.getTestingPlanData(VALIDATED_KEY);
                if(null!=validatedIds&&validatedIds.length>0){
                    for(String id:validatedIds){
                        if(id.equals(taskParentId+"")){
                            return false;
                        }
                    }
                }
                QFilter[] filters = new QFilter[]{new QFilter("parentTaskId", "=", parentExecution.getCurrentTaskId())};
                // With nrOfInstances 3, validation runs only when three child tasks are counted. A
                // call that sees two returns false, and the call for the last child passes.
                int number = (Integer) parentExecution.getVariable("nrOfInstances");
                long taskCount = commandContext.getTaskEntityManager().countByFilter("id", filters, true);
                boolean canValidate=Long.parseLong(number+"")==taskCount;
                if(canValidate){
                    // The parent task id is cached before returning true, so later child-task
                    // calls for the same batch return false.
                    WfCacheHelper.putTestingPlanData(VALIDATED_KEY,new String[]{taskParentId+""});
                }
                return canValidate;
            }
        }
        return true;
    }
    private void recordValidateFailed(CommandContext commandContext,Long testingPlanId,String error){
        BpmnNodeValidateUtil.recordValidateFailed(testingPlanId, error);
    }
}
