/*
 * Looks up a task subject for the given business key from historic task records. Only the subject
 * column is loaded, and rows are sorted ascending by createDate, so the earliest task's subject is
 * returned. The result is null when no row or a null entity comes back.
 */
package kd.bos.workflow.engine.impl.cmd.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricTaskInstanceEntity;

/**
 * 通过业务数据主键获取待办/已办主题
 */
public class GetProcessSubjectByBusinessKeyCmd implements Command<ILocaleString>, Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String businessKey;
	
    public GetProcessSubjectByBusinessKeyCmd(String businessKey){
		this.businessKey = businessKey;
	}

	@Override
	public ILocaleString execute(CommandContext commandContext) {
		ILocaleString subject = null;
		// The only filter is the business key, so tasks from any process on that record qualify.
		QFilter[] filters = new QFilter[]{new QFilter("businessKey", "=", businessKey)};
		List<HistoricTaskInstanceEntity> entities = commandContext.getHistoricTaskInstanceEntityManager().findByQueryFilters(filters, "subject", "createDate");
		if (WfUtils.isNotEmptyForCollection(entities)) {
			HistoricTaskInstanceEntity entity = entities.get(0);
			if (null != entity) {
				subject = entity.getSubject();
			}
		}
		return subject;
	}

}
