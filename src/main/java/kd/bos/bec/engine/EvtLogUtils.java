/*
 * Writes one event log record through LogORM in its own new transaction, so a failed insert rolls
 * back only that transaction and never throws to the caller.
 */
package kd.bos.bec.engine;

import java.util.Collections;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.persistence.entity.event.EventLogEntity;

public class EvtLogUtils {
    protected static Log  log     = LogFactory.getLog(EvtLogUtils.class);

    public static void saveEvtLog(EventLogEntity evtLog) {
        TXHandle handle = TX.requiresNew();
        try {
            LogORM.create().insert(Collections.singletonList(evtLog.getDynamicObject()));
        } catch (Throwable e) {
            // On failure the new transaction is marked for rollback, and both the stack trace and
            // the log content are written.
            handle.markRollback();
            log.info(String.format("save-event-log-error[\r\n %s \r\n]", WfUtils.getExceptionStacktrace(e)));
            log.info(String.format("eventLog save error, content=%s", evtLog.getContent()));
        } finally {
            handle.close();
        }
    }
}
