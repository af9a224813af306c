/*
 * Logs the outcome of a business operation run inside a process. The operation, message and
 * parameters are stored in the data map under "logicKey", "msg" and "params", skipping nulls.
 * Unlike the activity handlers, this one passes the task id when creating the entry. The type text
 * is formatted differently for success and for other outcomes.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.delegate.event.ActivitiEventType;
import kd.bos.workflow.engine.delegate.event.impl.BusinessExecuteEvent;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class BusinessExecuteEventHandler extends AbstractDatabaseEventLoggerEventHandler {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // The current event must be a BusinessExecuteEvent, or the cast throws.
        BusinessExecuteEvent executeEvent = (BusinessExecuteEvent) event;

        Map<String, Object> data = new HashMap<String, Object>();
        putInMapIfNotNull(data, "logicKey", executeEvent.getOperation());
        putInMapIfNotNull(data, "msg", executeEvent.getMsg());
        putInMapIfNotNull(data, "params", executeEvent.getParams());

        EventLogEntryEntity ret = createEventLogEntry(executeEvent.getProcessDefinitionId(),//
                executeEvent.getProcessInstanceId(),
                executeEvent.getExecutionId(), executeEvent.getTaskId(), executeEvent.getBusinessKey(), data);

        String type = null;
        // Success fills the pattern with the operation alone; any other type also gets the
        // message, so a failure of "submit" with "no rights" supplies both values.
        if(ActivitiEventType.BUSINESS_EXECUTE_SUCCESS == event.getType()) {
            type = String.format(executeEvent.getType().getName(), executeEvent.getOperation());
        } else {
            type = String.format(executeEvent.getType().getName(), executeEvent.getOperation(), executeEvent.getMsg());
        }
        ret.setType(type);
        return ret;
    }

}
