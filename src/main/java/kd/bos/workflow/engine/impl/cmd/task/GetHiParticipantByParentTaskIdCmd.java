/*
 * Command that loads historic identity links of type participant whose parentTaskId equals the
 * given id, passing both QFilters together to the historic identity link entity manager.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricIdentityLinkEntity;

public class GetHiParticipantByParentTaskIdCmd implements Command<List<HistoricIdentityLinkEntity>>,Serializable {

    private static final long serialVersionUID = 678868592618149790L;
    private Long parentTaskId;


    public GetHiParticipantByParentTaskIdCmd(Long parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    @Override
    public List<HistoricIdentityLinkEntity> execute(CommandContext commandContext) {

        QFilter filter1 = new QFilter("parentTaskId", "=",parentTaskId);
        QFilter filter2 = new QFilter("type", "=","participant");
        // The manager's result is returned as is; a null parentTaskId is handed to the filter
        // unchanged.
        return commandContext.getHistoricIdentityLinkEntityManager().findByQueryFilters(new QFilter[]{filter1,filter2});
    }


}
