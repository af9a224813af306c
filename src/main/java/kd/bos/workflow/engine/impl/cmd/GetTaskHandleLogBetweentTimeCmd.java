/*
 * Queries task handle log entries whose createdate lies in the half-open window from startDate
 * inclusive to endDate exclusive, with optional ordering and an optional row limit.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.TaskHandleLogEntity;

public class GetTaskHandleLogBetweentTimeCmd implements Command<List<TaskHandleLogEntity>>, Serializable {

	private static final long serialVersionUID = 1L;
	
	private Date endDate;
    private Date startDate;
    private String orderBy;
    private int limitSize;

    public GetTaskHandleLogBetweentTimeCmd(Date startTime, Date endTime, String orderby, int limitSize) {
        this.startDate = startTime;
        this.endDate = endTime;
        this.orderBy = orderby;
        this.limitSize = limitSize;
    }

    @Override
    public List<TaskHandleLogEntity> execute(CommandContext commandContext) {
		// Both bounds are required. If either is null, a new mutable empty list is returned and no
		// query runs.
		if (endDate == null || startDate == null) {
			return new ArrayList<TaskHandleLogEntity>();
		}
        EntityQueryBuilder<TaskHandleLogEntity> eqb = commandContext.getTaskHandleLogEntityManager().createQueryBuilder();
        eqb.addFilter("createdate", "<", endDate);
        eqb.addFilter("createdate", ">=", startDate);
        // Rows whose taskid is 0 are excluded from the result.
        eqb.addFilter("taskid", "!=", 0L);
        // orderBy is passed through as given, and a null or empty value leaves the order
        // unspecified.
        if (WfUtils.isNotEmpty(orderBy)) {
            eqb.orderBy(orderBy);
        }
        // A limitSize of 0 means no limit; for example, 50 returns at most 50 rows. Any other
        // value, including a negative one, is passed to setLimit unchanged.
        if(limitSize !=0){
            eqb.setLimit(limitSize);
        }
        return commandContext.getTaskHandleLogEntityManager().findByQueryBuilder(eqb);
    }

}
