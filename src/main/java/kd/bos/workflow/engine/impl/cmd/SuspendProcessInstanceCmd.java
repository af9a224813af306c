/*
 * Suspends one process instance in three steps. It first writes a suspend-type operation log whose
 * opinion is the reason, then lets the parent apply the SUSPENDED state, then inserts a
 * manual-suspend duration-detail row carrying the reason and error type.
 */
package kd.bos.workflow.engine.impl.cmd;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityConstants;
import kd.bos.workflow.engine.impl.persistence.entity.operationlog.OperationLogEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.SuspendType;
import kd.bos.workflow.engine.impl.util.WfOperationLogUtil;

/**
 * 挂起流程实例
 * 
 */
public class SuspendProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {
    /**
     * Used both as the operation log opinion and in the duration detail; the two-argument
     * constructor can leave it null.
     */
    protected final ILocaleString suspendReason;
    /**
     * Only the three-argument constructor sets this; otherwise null is passed to the duration
     * detail.
     */
    protected String errorType = null;

    public SuspendProcessInstanceCmd(Long executionId) {
        super(executionId);
        // The default reason is the localized manual-suspend prompt word.
        this.suspendReason = WfUtils.getPromptWordLocaleString("手动挂起", "SuspendProcessInstanceCmd_1", "bos-wf-engine");
    }

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason) {
        super(processInstanceId);
        this.suspendReason = suspendReason;
    }

    public SuspendProcessInstanceCmd(Long processInstanceId, ILocaleString suspendReason, String errorType) {
        this(processInstanceId, suspendReason);
        this.errorType = errorType;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        saveOperationLog(commandContext);

        super.execute(commandContext);
        // Always records the MANUALSUSPEND code, whatever reason or error type was given.
        commandContext.getDurationDetailEntityManager().insertDurationDetail(processInstanceId, suspendReason,
                SuspendType.MANUALSUSPEND.getCode(), errorType);
        return null;
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.SUSPENDED;
    }

    private void saveOperationLog(CommandContext commandContext) {
        OperationLogEntity operationLog = new OperationLogEntityImpl();
        operationLog.setNOpinion(suspendReason);
        // Links the log entry to this instance id under the suspend type.
        WfOperationLogUtil.recordOperationLogByIdAndType(commandContext, operationLog, processInstanceId, OperationLogEntityConstants.TYPE_SUSPEND);
    }

}
