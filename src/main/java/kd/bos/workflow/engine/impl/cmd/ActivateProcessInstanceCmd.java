/*
 * Activates one process instance. Unless it is already active, it sets the ACTIVE state through
 * the base command and then closes every open suspension record for that instance by stamping the
 * resume time and recomputing its durations.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ManagementConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.SuspensionState;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.DurationDetailEntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * 此命令用于激活流程实例。
 */
public class ActivateProcessInstanceCmd extends AbstractSetProcessInstanceStateCmd {
    public ActivateProcessInstanceCmd(Long executionId) {
        super(executionId);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        ExecutionEntity entity = commandContext.getExecutionEntityManager()
                .findById(processInstanceId);
        // An instance already active returns early, so repeated calls leave suspension records
        // untouched; a missing entity still goes on to the base command.
        if (entity != null && entity.getSuspensionState().equals(getNewState().getStateCode()))
            return null;
        super.execute(commandContext);
        updateDurationDetail(commandContext);
        return null;
    }
    
    private void updateDurationDetail(CommandContext commandContext) {
        DurationDetailEntityManager durationDetailEntityManager = commandContext.getDurationDetailEntityManager();
        List<DurationDetailEntity> durationDetails = durationDetailEntityManager.getDurationDetailsByProcessInstanceId(processInstanceId);
        if (durationDetails == null || durationDetails.isEmpty()) {
              return;
        }
        for (DurationDetailEntity durationDetail : durationDetails) {
            // 尚未恢复的暂停记录：写入恢复时间并更新时长
            if (durationDetail.getUndoSuspendTime() == null) {
                  Date currentDate = WfUtils.now();
                  durationDetail.setUndoSuspendTime(currentDate);
                  Date suspendTime = durationDetail.getSuspendTime();
                  if (suspendTime != null) {
                        // Durations are milliseconds: suspended at 10:00:00 and resumed at
                        // 10:05:00 gives 300000.
                        Long newSuspendDuration = currentDate.getTime() - suspendTime.getTime();
                        durationDetail.setSuspendDuration(newSuspendDuration);
                              
                        // Real duration subtracts the record's calendar duration, e.g. 300000 -
                        // 120000 = 180000; if no suspend time is stored, only the resume time is
                        // written.
                        Long realDuration = newSuspendDuration - durationDetail.getCalendarDuration();
                        durationDetail.setRealDuration(realDuration);
                  }
                  // Each open record is saved on its own, whether or not its durations were
                  // recomputed.
                  durationDetailEntityManager.update(durationDetail);
            }
        }
        
    }

    @Override
    protected SuspensionState getNewState() {
        return ManagementConstants.ACTIVE;
    }
}
