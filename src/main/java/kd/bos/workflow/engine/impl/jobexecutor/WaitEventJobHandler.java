/*
 * Handles "wait-event" jobs by passing the job's stored configuration to the runtime service to
 * deliver a wait event. A job without a subscription id is delivered asynchronously by event
 * number. A job with an id is delivered to that subscription as a wait-actions event or as a plain
 * wait event.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.engine.RuntimeService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

public class WaitEventJobHandler extends AbstractJobHandler {
    public static final String TYPE = "wait-event";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {
        this.log.debug(String.format("execute WaitEventJobHandler... %s %s %s", job.getId(), configuration, execution != null ? execution.getId() : "null"));
        try {
            Map<String, Object> config = restoreContext(configuration);
            Long subscriptionId = (Long) config.get("subscriptionId");
            String eventType = (String) config.get("type");
            RuntimeService runtimeService = Context.getCommandContext().getProcessEngineConfiguration().getRuntimeService();
            // Without a subscription id the event is matched by eventNumber; the payload gets
            // entityNumber and businessKey first, then every configuration entry, so the
            // configuration's own values win for equal keys.
            if (WfUtils.isEmpty(subscriptionId)) {
                Map<String, Object> payload = new HashMap<>();
                payload.put("entityNumber", (String) config.get("entityNumber"));
                payload.put("businessKey", (String) config.get("businessKey"));
                payload.putAll(config);
                runtimeService.waitEventReceivedAsync((String) config.get("eventNumber"), null, payload);
            } else if ("waitactions".equals(eventType)) {
                runtimeService.waitActionsEventReceived(subscriptionId, config);
            } else {
                runtimeService.waitEventReceived(subscriptionId, config);
            }
        } catch (Exception e) {
            throw e;
        }
    }
}
