/*
 * Activates a process definition and then runs follow-up work in the same command context. execute
 * first checks the license against the current count of enabled processes, then lets the
 * superclass apply the ACTIVE state. It then makes sure the definition's process info is
 * initialized and, if configured, dispatches an after-activate event. A close listener runs the
 * node lifecycle activate hook once the command context closes. The subclass hooks return the
 * ACTIVE state, no delayed job handler type, the enable-process log name and an instance
 * activation command.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.domain.model.NodeLifecycleUtil;
import kd.bos.workflow.engine.WFLicenseUtil;
import kd.bos.workflow.engine.WFMultiLangConstants;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.ModelEventTypeConstants;
import kd.bos.workflow.engine.impl.cmd.job.EventTriggerCmd;
import kd.bos.workflow.engine.impl.cmd.management.InitProcessInfoEntityCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ProcessDefinitionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.runtime.ProcessInstance;

public class ActivateProcessDefinitionCmd
        extends AbstractSetProcessDefinitionStateCmd {

    public ActivateProcessDefinitionCmd(ProcessDefinitionEntity processDefinitionEntity, Date executionDate) {
        super(processDefinitionEntity, executionDate);
    }

    public ActivateProcessDefinitionCmd(Long processDefinitionId, String processDefinitionKey,
            Date executionDate) {

        super(processDefinitionId, processDefinitionKey, executionDate);
    }

    @Override
    public List<ProcessDefinitionEntity> execute(CommandContext commandContext) {
        // This check runs before super.execute, so if it throws, the state change never starts.
        WFLicenseUtil.checkLicenseAllowCount(
            commandContext.getProcessDefinitionEntityManager().getEnableProcessCount().longValue(), 
            Boolean.TRUE, Boolean.FALSE);
        
        List<ProcessDefinitionEntity> result = super.execute(commandContext);
        
        Long procDefId = processDefinitionId;
        // Falls back to the entity's id when the id field is null, so the follow-up steps use
        // whichever one the command holds.
        if (procDefId == null) procDefId = processDefinitionEntity.getId();
        
        initProcessInfoEntity(commandContext, procDefId);
        
        // 流程启用后发送事件
        if (commandContext.getProcessEngineConfiguration().isEnableBecEventDispatcher()) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("processDefinitionId", procDefId);
            new EventTriggerCmd(ModelEventTypeConstants.AFTER_ACTIVATE_PROCESS_EVENT, SerializationUtils.toJsonString(params)).execute(commandContext);
        }
        
        final Long definitionId = procDefId;
        // The lifecycle hook waits until the command context closes, and any exception it throws
        // is logged instead of propagating to the caller.
        commandContext.addCloseListener(new DefaultCommandContextCloseListener(NodeLifecycleUtil.LIFE_CYCLE_LISTENER) {
            @Override
            public void closed(CommandContext commandContext) {
                try {
                    NodeLifecycleUtil.executeLifecycleActivateListener(definitionId);
                } catch (Exception e) {
                    log.error(WfUtils.getExceptionStacktrace(e));
                }
            }
        });
        
        
        return result;
    }
    
    private void initProcessInfoEntity(CommandContext commandContext, Long procDefId) {
        try {
            
            // Process info is created only when not yet initialized; any failure here is logged
            // and swallowed so activation still completes and returns its result.
            boolean initialized = commandContext.getProcessInfoEntityManager().isInitialized(procDefId);
            if (!initialized) {
                new InitProcessInfoEntityCmd(procDefId).execute(commandContext);
            }
        } catch (Exception e) {
            logger.error(String.format("initProcessInfoEntity failed! %s %s", procDefId, WfUtils.getExceptionStacktrace(e)));
        }
    }

    @Override
    protected SuspensionState getProcessDefinitionSuspensionState() {
        return ManagementConstants.ACTIVE;
    }

    @Override
    protected String getDelayedExecutionJobHandlerType() {
        return null;
    }

    @Override
    protected String getOperationLogName() {
        return WFMultiLangConstants.getEnableProcessName();
    }

    @Override
    protected AbstractSetProcessInstanceStateCmd getProcessInstanceChangeStateCmd(
            ProcessInstance processInstance) {
        return new ActivateProcessInstanceCmd(processInstance.getId());
    }
}
