/*
 * Suspends a process definition. The inherited execute does the state change with the SUSPENDED
 * state this class supplies. Afterwards this class deletes the definition's process info and
 * version change logs, fires an after-suspend event if the engine allows it, and defers a
 * lifecycle suspend listener until the command context closes. When the parent asks for
 * per-instance work, it gets a SuspendProcessInstanceCmd for each instance. No delayed job handler
 * type is given. The definition id comes from the id field, or from the entity when that field is
 * null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.management.batchsetting.BatchSettingUtil;
import kd.bos.workflow.engine.runtime.ProcessInstance;

/**
 * 挂起流程定义
 * 
 */
public class SuspendProcessDefinitionCmd extends AbstractSetProcessDefinitionStateCmd {

    public SuspendProcessDefinitionCmd(ProcessDefinitionEntity processDefinitionEntity, boolean includeProcessInstances, Date executionDate) {
        super(processDefinitionEntity, executionDate);
    }

    public SuspendProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey, Date suspensionDate) {
        super(processDefinitionId, processDefinitionKey, suspensionDate);
    }

    @Override
    protected SuspensionState getProcessDefinitionSuspensionState() {
        // State the parent writes to the definition, and what separates this command from other
        // definition state changes.
        return ManagementConstants.SUSPENDED;
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        // The parent runs first, so the cleanup and events below only happen after the state
        // change; its returned list is passed back unchanged.
        List<ProcessDefinitionEntity> result = super.execute(commandContext);

        // The id-based constructor fills processDefinitionId and the entity-based one does not, so
        // fall back to the entity's id when the field is null.
        Long procDefId = processDefinitionId;
        if (procDefId == null) {
            procDefId = processDefinitionEntity.getId();
        }

        // 挂起时删除流程信息和版本间转换记录
        deleteProcessInfosAndModelChangeLogs(commandContext, procDefId);

        // 根据开关决定是否触发bec事件
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            // 触发流程挂起后的bec事件
            Map<String, Object> params = new HashMap<String, Object>(1);
            // Event payload is a one-key JSON map holding the resolved definition id.
            params.put("processDefinitionId", procDefId);
            new EventTriggerCmd(ModelEventTypeConstants.AFTER_SUSPEND_PROCESS_EVENT, SerializationUtils.toJsonString(params)).execute(commandContext);
        }

        // 触发生命周期挂起事件监听
        final Long definitionId = procDefId;
        // procDefId is reassigned above, so the final copy is needed for the anonymous class. The
        // listener runs when the context closes, after this command's work. Its exceptions are
        // logged and not rethrown, so a listener failure does not reach the caller.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecycleSuspendListener(definitionId);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        });
        return result;
    }

    /**
     * Deletes only when BatchSettingUtil allows it for this definition, passing null as the third
     * argument. Process info is deleted before change logs. Any exception is logged and swallowed,
     * so a cleanup failure never fails the suspension.
     */
    private void deleteProcessInfosAndModelChangeLogs(CommandContext commandContext, Long procDefId) {
        try {
            // 可以删除时才批量删除
            if (BatchSettingUtil.isProcessInfoCanBeDeleted(commandContext, procDefId, null)) {
                commandContext.getProcessInfoEntityManager().deleteProcessInfoByProcDefId(procDefId);
                commandContext.getModelDataChangeLogEntityManager().deleteChangeLogsByProcDefId(procDefId);
            }

        } catch (Exception e) {
            logger.error(String.format("deleteProcessInfosAndModelChangeLogs failed! %s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
        }
    }

    @Override
    protected String getOperationLogName() {
        // The operation log for this command uses the disable-process name.
        return WFMultiLangConstants.getDisableProcessName();
    }

    @Override
    protected String getDelayedExecutionJobHandlerType() {
        // Null means suspension registers no delayed-execution job handler type.
        return null;
    }

    @Override
    protected AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(ProcessInstance processInstance) {
        // Uses the one-argument constructor, so each instance gets the default manual-suspend
        // reason and no error type.
        return new SuspendProcessInstanceCmd(processInstance.getId());
    }

}
