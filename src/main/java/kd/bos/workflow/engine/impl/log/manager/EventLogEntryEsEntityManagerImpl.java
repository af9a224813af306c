/*
 * Manages event log entries in the "wf_eventlogentryes" log table through LogORM, mainly by
 * deleting them. Deletes by business key go straight to deleteByFilters, which only logs failures.
 * Deletes for a timer job wait for the current command context to close. They then read up to
 * 20000 async-timing rows for the business key and remove those whose srcjobid or jobid matches
 * the timer.
 */
package kd.bos.workflow.engine.impl.log.manager;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.event.EventLogEntry;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.interceptor.DefaultCommandContextCloseListener;
import kd.bos.workflow.engine.impl.log.entity.EventLogEntryEsEntityImpl;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class EventLogEntryEsEntityManagerImpl extends AbstractLogItemManager<EventLogEntryEntity> implements EventLogEntryEsEntityManager {

	public EventLogEntryEsEntityManagerImpl(ProcessEngineConfigurationImpl processEngineConfiguration) {
		super(processEngineConfiguration);
	}

	@Override
	public Class<? extends EventLogEntryEntity> getManagedEntityClass() {
		return EventLogEntryEsEntityImpl.class;
	}

	@Override
	public String getEntityName() {
		return "wf_eventlogentryes";
	}

	@Override
	public String getSelectFields() {
		return "id,username,opname,opdesc,opdate,type,processDefinitionId,jobId,"
				+ "billNo,processInstanceId,executionId,taskId,"
				+ "timeStamp,userId,data,"
				+ "businessKey,srcjobid,traceno,jobtype,elementId";
	}
	
	@Override
	public void deleteLogsByBusinessKey(String busKey) {
		// Removes every row with that business key, whatever its job type.
		QFilter[] qFilters = {new QFilter("businesskey", "=", busKey)};
		deleteByFilters(qFilters);
	}
	
	@Override
	public void deleteLogsByJob(JobEntity timerEntity) {
		// Needs a timer with a business key; without a command context no delete is scheduled.
		if(timerEntity==null || WfUtils.isEmpty(timerEntity.getBusinessKey())) {
			return;
		}
		if(Context.getCommandContext()!=null) {
			Context.getCommandContext().addCloseListener(new DefaultCommandContextCloseListener("deleteEvtLogs") {
				@Override
				public void closed(CommandContext commandContext) {
					LogORM logORM = LogORM.create();
					QFilter[] qFilters = {new QFilter("businesskey", "=", timerEntity.getBusinessKey()),new QFilter("jobtype", "=", "async-timing")};
					// Reads only jobid, srcjobid and id for at most 20000 rows, starting at 0,
					// that have the timer's business key and job type async-timing.
					DynamicObjectCollection logs = logORM.query("wf_eventlogentryes", String.format("%s,%s,%s","jobid","srcjobid","id") , qFilters, 0, 20000);
					if(logs== null || logs.isEmpty()) {
						return;
					}
					Long srcJobId = timerEntity.getSrcJobId();
					Long jobId = timerEntity.getId();
					List<Object> ids = new ArrayList<>(logs.size());
					for(DynamicObject entry: logs) {
						// A row matches on source job id first, then on job id, and the else-if
						// adds each row at most once. For example, a timer with srcJobId 7 and id
						// 9 collects rows whose srcjobid is 7 or whose jobid is 9.
						if(WfUtils.isNotEmpty(srcJobId) && srcJobId.equals(entry.getLong("srcjobid"))) {
							ids.add(entry.getLong("id"));
						}else if(WfUtils.isNotEmpty(jobId) && jobId.equals(entry.getLong("jobid"))) {
							ids.add(entry.getLong("id"));
						}
					}
					qFilters = new QFilter[] {new QFilter("id", "in", ids)};
					// 删除该定时任务相关的日志
					try {
						// Failures are swallowed here, inside the close listener, and logged at
						// info level without the stack trace.
						logORM.delete("wf_eventlogentryes", qFilters);
					} catch (Throwable e) {
						EventLogEntryEsEntityManagerImpl.this.logger.info("wf_eventlogentryes deleteByFilters is error");
					}
				}
			});
		}
	}
	
	@Override
	public List<EventLogEntry> findAllEventLogEntries() {
		return null;
	}

	@Override
	public List<EventLogEntry> findEventLogEntries(long startLogNr, long pageSize) {
		return null;
	}

	@Override
	public List<EventLogEntry> findEventLogEntriesByProcessInstanceId(Long processInstanceId) {
		return null;
	}

	@Override
	public void deleteEventLogEntry(long logNr) {

	}

	@Override
	public void deleteByFilters(QFilter[] qFilters) {
		try {
			LogORM logORM = LogORM.create();
			// Any throwable from the delete is caught and logged at info level only.
			logORM.delete("wf_eventlogentryes", qFilters);
		} catch (Throwable e) {
			logger.info("wf_eventlogentryes deleteByFilters is error");
		}
	}
}
