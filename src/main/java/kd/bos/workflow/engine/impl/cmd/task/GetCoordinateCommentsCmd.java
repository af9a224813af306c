/*
 * Command that lists coordination comments whose time lies within a closed date range. It builds
 * an EntityQueryBuilder from the comment entity manager and runs the query through that same
 * manager. Filters for type, a non-zero task id and, optionally, a null bill number are added
 * before the optional ordering and row limit.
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

public class GetCoordinateCommentsCmd implements Command<List<CommentEntity>>, Serializable {
	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date startDate;
	private String orderBy;
	private int limitSize;
	private boolean hasBillno = true;

	public GetCoordinateCommentsCmd(Date startTime, Date endTime, String orderby, int limitSize, boolean hasBillno) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.orderBy = orderby;
		this.limitSize = limitSize;
		this.hasBillno = hasBillno;
	}

	@Override
	public List<CommentEntity> execute(CommandContext commandContext) {
		// If either bound is missing, the command returns an empty list and runs no query.
		if ((endDate == null) || (startDate == null)) {
			return new ArrayList<>();
		}
		EntityQueryBuilder<CommentEntity> eqb = commandContext.getCommentEntityManager().createQueryBuilder();
		eqb.addFilter("time", "<=", endDate);
		eqb.addFilter("time", ">=", startDate);
		eqb.addFilter("type", "=", "coordinate");
		eqb.addFilter("taskid", "!=", Long.valueOf(0L));
		if (hasBillno) {
			// When hasBillno is true, only comments with a null billno are kept; when it is false,
			// no billno filter is added.
			eqb.addFilter("billno", "is null", null);
		}
		if (WfUtils.isNotEmpty(orderBy)) {
			eqb.orderBy(orderBy);
		}
		// Zero means no limit; any other value, including a negative one, is passed to setLimit.
		if (limitSize != 0) {
			eqb.setLimit(limitSize);
		}
		return commandContext.getCommentEntityManager().findByQueryBuilder(eqb);
	}
}
