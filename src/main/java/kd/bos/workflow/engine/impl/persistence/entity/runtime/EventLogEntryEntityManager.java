/*
 * Persistence contract for event log entries. It covers reading all entries, a page from a
 * starting log number, or the entries of one process instance, and deleting one entry by log
 * number or many by business key or by job.
 */
package kd.bos.workflow.engine.impl.persistence.entity.runtime;

import java.util.List;

import kd.bos.workflow.engine.event.EventLogEntry;
import kd.bos.workflow.engine.impl.persistence.entity.EntityManager;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;

public interface EventLogEntryEntityManager  extends EntityManager<EventLogEntryEntity>  {

    List<EventLogEntry> findAllEventLogEntries();

    List<EventLogEntry> findEventLogEntries(long startLogNr, long pageSize);

    List<EventLogEntry> findEventLogEntriesByProcessInstanceId(Long processInstanceId);

    void deleteEventLogEntry(long logNr);

    void deleteLogsByBusinessKey(String businessKey);

    void deleteLogsByJob(JobEntity job);
}
