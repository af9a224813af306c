/*
 * Turns an asynchronous message event into a log entry unless it should be skipped. Any other
 * event type, and any message whose name has a registered event job handler, yields null. For the
 * rest it stores the cause's stack trace and the message data. It creates the entry from the
 * process, execution and business-key ids, builds a type string from message name, event code,
 * optional primary info and job id, and fills job and element fields that are still empty.
 */
package kd.bos.workflow.engine.impl.event.logger.handler;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.event.impl.ActivitiAsyncMessageEvent;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.EventLogEntryEntity;

public class AsyncMessageEventHandler extends AbstractDatabaseEventLoggerEventHandler  {

    @Override
    public EventLogEntryEntity generateEventLogEntry(CommandContext commandContext) {
        // Returning null here, and at the end, means no log entry is produced for this event.
        if (event instanceof ActivitiAsyncMessageEvent) {

            ActivitiAsyncMessageEvent messageEvent = (ActivitiAsyncMessageEvent) event;

            // 已注册事件任务处理器的消息不记录日志
            try {
                String messageName = messageEvent.getMessageName();
				if (Context.getProcessEngineConfiguration().getEvtJobHandlers().containsKey(messageName)) {
					return null;
				}
            } catch (Exception e) {
            	logger.info("generateEventLogEntry error:"+WfUtils.getExceptionStacktrace(e));
            }
            Map<String, Object> data = new HashMap<String, Object>();
            // The stack trace is added only when there is a cause, so entries without errors carry
            // no "exception" key.
            if (messageEvent.getCause() != null) {
                putInMapIfNotNull(data, "exception", WfUtils.getExceptionStacktrace(messageEvent.getCause()));
            }
            putInMapIfNotNull(data, "messageData", messageEvent.getMessageData());
            EventLogEntryEntity tmp = createEventLogEntry(messageEvent.getProcessDefinitionId(),//
                    messageEvent.getProcessInstanceId(), messageEvent.getExecutionId(), null, messageEvent.getBusinessKey(), data);
            tmp.setElementId(messageEvent.getActivityId());
            
            // With message "m1", code "C" and primary info "P", the first format argument becomes
            // "m1#CP"; empty primary info leaves it "m1#C".
            String massageStr = messageEvent.getMessageName()+"#"+messageEvent.getType().getCode();
            String primaryInfo = messageEvent.getPrimaryInfo();
            if(WfUtils.isNotEmpty(primaryInfo)){
            	massageStr += primaryInfo;
            }
            // The type name pattern receives that composite string and the job id.
            String type = String.format(messageEvent.getType().getName(), massageStr, messageEvent.getJobId());
            tmp.setType(type);
            // Job id, job type and element id are filled only when the freshly created entry left
            // them empty; the message name doubles as the job type.
            if(WfUtils.isEmpty(tmp.getJobId())){
            	tmp.setJobId(messageEvent.getJobId());
            }
            if(WfUtils.isEmpty(tmp.getJobType())){
            	tmp.setJobType(messageEvent.getMessageName());
            }
            if(WfUtils.isEmpty(tmp.getElementId())){
                tmp.setElementId(messageEvent.getActivityId());
            }
            
            return tmp;
        }
        return null;
    }
}
