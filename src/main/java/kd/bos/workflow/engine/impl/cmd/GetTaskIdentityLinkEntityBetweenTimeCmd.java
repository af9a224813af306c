/*
 * Queries runtime identity links that belong to a task and were created between the two dates,
 * with optional ordering and an optional row limit. Unlike the handle log query, it also filters
 * on businesskey and moves the upper bound later before querying.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.db.EntityQueryBuilder;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.IdentityLinkEntity;

public class GetTaskIdentityLinkEntityBetweenTimeCmd implements Command<List<IdentityLinkEntity>>, Serializable {

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date startDate;
	private String orderBy;
	private int limitSize;

	public GetTaskIdentityLinkEntityBetweenTimeCmd(Date startTime, Date endTime, String orderby, int limitSize) {
		this.startDate = startTime;
		this.endDate = endTime;
		this.orderBy = orderby;
		this.limitSize = limitSize;
	}

	@Override
	public List<IdentityLinkEntity> execute(CommandContext commandContext) {
		if (endDate == null || startDate == null) {
			return new ArrayList<IdentityLinkEntity>();
		}
		// The end is moved one second later, so the strict < still includes rows created within
		// endDate's own second. For example, an end of 10:00:00 becomes 10:00:01 and admits rows
		// up to 10:00:00.999. The shifted value is stored back into the endDate field.
		endDate = getDateBeforeStep(endDate);
		EntityQueryBuilder<IdentityLinkEntity> eqb = commandContext.getIdentityLinkEntityManager().createQueryBuilder();
		eqb.addFilter("createdate", "<", endDate);
		eqb.addFilter("createdate", ">=", startDate);
		eqb.addFilter("taskid", "!=", 0L);
		// The comparison value is the char ' ', a single space.
		eqb.addFilter("businesskey", "=", ' ');
		if (WfUtils.isNotEmpty(orderBy)) {
			eqb.orderBy(orderBy);
		}
		// A limitSize of 0 means no limit.
		if (limitSize != 0) {
			eqb.setLimit(limitSize);
		}
		return commandContext.getIdentityLinkEntityManager().findByQueryBuilder(eqb);
	}

	/**
	 * Adds one second using a Calendar in the default time zone and returns a new Date, leaving
	 * the argument unchanged.
	 */
	Date getDateBeforeStep(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.SECOND, 1);
		return cal.getTime();
	}

}
