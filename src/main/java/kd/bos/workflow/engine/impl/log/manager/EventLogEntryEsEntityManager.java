/*
 * Extends the event-log entry manager contract without adding methods of its own.
 */
package kd.bos.workflow.engine.impl.log.manager;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntityManager;

public interface EventLogEntryEsEntityManager extends EventLogEntryEntityManager{
	
}
