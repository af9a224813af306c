/*
 * Lists task comments timed within an inclusive start–end range that carry a nonzero task id. It
 * can keep only those with no createdate, then sorts and caps them as asked. The query builder
 * gathers every filter before the comment manager runs the query, and with either bound missing
 * nothing is queried.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.task.CommentEntity;

public class GetTaskCommentsByTimeAndCreateDateCmd implements Command<List<CommentEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date startDate;
	private String orderBy;
	private int limitSize;
	private Boolean isCreateDateNull = false;

	public GetTaskCommentsByTimeAndCreateDateCmd(final Date startTime, final Date endTime, final String orderby,
			final int limitSize, final Boolean createDateNull) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.orderBy = orderby;
		this.limitSize = limitSize;
		this.isCreateDateNull = createDateNull;
	}

	@Override
	public List<CommentEntity> execute(CommandContext commandContext) {
		if ((endDate != null) && (startDate != null)) {
			EntityQueryBuilder<CommentEntity> eqb = commandContext.getCommentEntityManager().createQueryBuilder();
			eqb.addFilter("time", "<=", endDate);
			eqb.addFilter("time", ">=", startDate);
			// Keeps only comments whose taskid is not 0.
			eqb.addFilter("taskid", "!=", 0L);
			// The Boolean is unboxed here, so a null createDateNull throws NullPointerException;
			// false adds no createdate filter.
			if(isCreateDateNull){
                eqb.addFilter("createdate", "is null", null);
            }
			if (WfUtils.isNotEmpty(orderBy)) {
				eqb.orderBy(orderBy);
			}
			// A limitSize of 0 means no limit.
			if(limitSize != 0) {
				eqb.setLimit(limitSize);
			}
			return commandContext.getCommentEntityManager().findByQueryBuilder(eqb);
		} else {
			// A new empty list is returned when either date is null.
			return new ArrayList<>();
		}
	}

}
