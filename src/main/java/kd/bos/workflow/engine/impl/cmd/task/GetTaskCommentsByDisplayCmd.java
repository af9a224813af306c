/*
 * Lists task comments whose time falls within an inclusive start–end range and whose display flag
 * equals the requested value, optionally sorted and capped. Both bounds are required. The query
 * builder collects the filters, ordering and limit before the comment manager runs it.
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

public class GetTaskCommentsByDisplayCmd implements Command<List<CommentEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date startDate;
	private String orderBy;
	private int limitSize;
	private boolean isDisplay = false;

	public GetTaskCommentsByDisplayCmd(final Date startTime, final Date endTime, final String orderby,
			final int limitSize, final boolean isDisplay) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.orderBy = orderby;
		this.limitSize = limitSize;
		this.isDisplay = isDisplay;
	}

	@Override
	public List<CommentEntity> execute(CommandContext commandContext) {
		// If either date is null, no query is made and a new empty list is returned.
		if ((endDate != null) && (startDate != null)) {
			EntityQueryBuilder<CommentEntity> eqb = commandContext.getCommentEntityManager().createQueryBuilder();
			eqb.addFilter("time", "<=", endDate);
			eqb.addFilter("time", ">=", startDate);
			// Filters display by the isDisplay field.
			eqb.addFilter("display", "=", isDisplay);
			// A null or empty orderBy adds no ordering clause.
			if (WfUtils.isNotEmpty(orderBy)) {
				eqb.orderBy(orderBy);
			}
			// A limitSize of 0 means no limit; for example, 50 caps the result at 50 rows.
			if(limitSize != 0) {
				eqb.setLimit(limitSize);
			}
			return commandContext.getCommentEntityManager().findByQueryBuilder(eqb);
		} else {
			return new ArrayList<>();
		}
	}

}
