/*
 * Supplies the four counts of ProcessAssistantGetCountCmd through GetProcessAssistantDataCountCmd.
 * execute passes straight to the parent unchanged. The pending and handled counts use the data
 * count command only when configuration flags are on, and otherwise fall back to the parent's
 * logic. The two application counts always use it. Each hook builds ProcessDataEntityQueryParams
 * from a category key and the user id parsed with Long.parseLong, then runs the count command in
 * the same CommandContext.
 */
package kd.bos.workflow.engine.impl.cmd.task.processassistant;

import java.util.Map;

import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.params.ProcessDataEntityQueryParams;
import kd.bos.workflow.engine.impl.cmd.task.dataquery.processassistant.GetProcessAssistantDataCountCmd;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetProcessAssistantGetCountCmd extends ProcessAssistantGetCountCmd{

    public GetProcessAssistantGetCountCmd(String userId) {
        super(userId);
    }

    @Override
    public Map<String, Integer> execute(CommandContext commandContext) {
        return super.execute(commandContext);
    }

    @Override
    protected Integer getTodoTaskCount(CommandContext commandContext) {
        // Switches to the data count command only when the participant-update flag is on. The
        // query uses category "toHandle" and passes end type "mobile".
        if(WfConfigurationUtil.isUpdateTaskToParticipantComplete()){
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("toHandle", Long.parseLong(userId)).setEndType("mobile");
            GetProcessAssistantDataCountCmd getProcessAssistantDataCountCmd = new GetProcessAssistantDataCountCmd(processDataEntityQueryParams);
            return getProcessAssistantDataCountCmd.execute(commandContext);
        }
        return super.getTodoTaskCount(commandContext);
    }

    @Override
    protected Integer getDoneTaskCount(CommandContext commandContext) {
        // Both flags must be on, single-table history-task query and history-comment update. If
        // either is off, the parent count is used instead.
        if(WfConfigurationUtil.isHiTaskSingleTableQuery() && WfConfigurationUtil.isUpdateHiTaskToHiCommentComplete()){
            ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("handled", Long.parseLong(userId)).setEndType("mobile");
            GetProcessAssistantDataCountCmd getProcessAssistantDataCountCmd = new GetProcessAssistantDataCountCmd(processDataEntityQueryParams);
            return getProcessAssistantDataCountCmd.execute(commandContext);
        }
        return super.getDoneTaskCount(commandContext);
    }

    @Override
    protected Integer getApplyTaskCount(CommandContext commandContext) {
        // No configuration check applies here. The "toApply" category is always counted by the
        // data count command, and a non-numeric userId throws NumberFormatException.
        ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("toApply", Long.parseLong(userId));
        GetProcessAssistantDataCountCmd getProcessAssistantDataCountCmd = new GetProcessAssistantDataCountCmd(processDataEntityQueryParams);
        return getProcessAssistantDataCountCmd.execute(commandContext);
    }

    @Override
    protected Integer getApplyedTaskCount(CommandContext commandContext) {
        // Category "applyed" is passed without an end type, unlike the pending and handled counts.
        ProcessDataEntityQueryParams processDataEntityQueryParams = new ProcessDataEntityQueryParams("applyed", Long.parseLong(userId));
        GetProcessAssistantDataCountCmd getProcessAssistantDataCountCmd = new GetProcessAssistantDataCountCmd(processDataEntityQueryParams);
        return getProcessAssistantDataCountCmd.execute(commandContext);
    }
}
