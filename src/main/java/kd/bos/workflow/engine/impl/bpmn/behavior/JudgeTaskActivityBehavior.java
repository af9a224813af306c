/*
 * Judge task behaviour that writes a detail-log entry with the process instance id and this node's
 * id, then hands over to the standard task execution.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import kd.bos.workflow.bpmn.model.JudgeTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntity;
import kd.bos.workflow.engine.impl.persistence.entity.detaillog.DetailLogEntityImpl;

public class JudgeTaskActivityBehavior extends TaskActivityBehavior {
    /**
     * Model node that supplies only its id to the detail log; nothing else is read from it.
     */
    private JudgeTask judgeTask;
    
	public JudgeTaskActivityBehavior(JudgeTask judgeTask) {
        this.judgeTask = judgeTask;
    }

	@Override
	public void execute(DelegateExecution execution) {
		CommandContext commandContext = Context.getCommandContext();
		DetailLogEntity detailLog = new DetailLogEntityImpl();
        detailLog.setProcInstId(execution.getProcessInstanceId());
        detailLog.setActivityId(judgeTask.getId());
        // Logging happens before super.execute, so the entry is recorded ahead of anything the
        // standard task behaviour does.
        commandContext.getDetailLogEntityManager().recordDetailLog(commandContext, detailLog);
        super.execute(execution);
	}

}
