/*
 * Hands the given instance ids to the event job manager's moveAbnormalInstanceToJob and returns a
 * fixed status string.
 */
package kd.bos.bec.engine.cmd.job;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 干预异常实例。
 */
public class RevokEvtAbnormalInstanceCmd implements Command<String>, Serializable {

    private static final long serialVersionUID = 1L;
    private List<Long> ids;

    public RevokEvtAbnormalInstanceCmd(List<Long> ids) {
        this.ids = ids;
    }

    @Override
    public String execute(CommandContext commandContext) {
        // The ids are passed on as received, with no null or empty check here.
        commandContext.getEvtJobManager().moveAbnormalInstanceToJob(this.ids);
        return "sucess";
    }
}
