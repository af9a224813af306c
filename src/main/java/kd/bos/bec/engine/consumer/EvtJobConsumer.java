/*
 * The message is first reduced to a map of the job's id, source, handler type and configuration,
 * whether it arrives as a map or as an ExecuteJob. The job handle strategy of the message's source
 * then rebuilds the job from that map. The job is run synchronously on the consuming thread.
 * Messages that can't be read, or that arrive while no default process engine exists, are only
 * logged.
 */
package kd.bos.bec.engine.consumer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bec.engine.asyncexecutor.ExecuteEvtAsyncRunnable;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.impl.cfg.ProcessEngineConfigurationImpl;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategy;
import kd.bos.workflow.engine.impl.cmd.job.JobHandleStrategyFactory;
import kd.bos.workflow.engine.runtime.ExecuteJob;

/**
 * Consumer of the event job queues (kd.bos.bec.engine.job_queue, _urgent, _retry): the job the
 * message names is fetched through the handle strategy of its source (local or distributed) and
 * run.
 */
public class EvtJobConsumer implements MessageConsumer {

    private static final Log log = LogFactory.getLog(EvtJobConsumer.class);

    @Override
    public void onMessage(Object message, String messageId) {
        Map<String, Object> body = toBody(message);
        if (body == null || ProcessEngines.getDefaultProcessEngine() == null) {
            log.info(String.format("event job message %s dropped: %s", messageId, message));
            return;
        }
        ProcessEngineConfigurationImpl configuration = ProcessEngines
                .getDefaultProcessEngine().getProcessEngineConfiguration();
        String source = (String) body.get("source");
        JobHandleStrategy strategy = JobHandleStrategyFactory.getJobHandleStrategy(source, "event");
        // An unknown source ends here without a log entry, so the message counts as consumed.
        if (strategy == null) {
            return;
        }
        // Both must be set before extraMessageToJob, which builds the job from them.
        strategy.setSource(source);
        strategy.setProcessEngineConfiguration(configuration);
        ExecuteJob job = strategy.extraMessageToJob(body);
        if (job instanceof EvtJobEntity && body.get("queueName") != null) {
            // the queue the job was sent to travels with the message (the stored job lacks it)
            ((EvtJobEntity) job).setQueueName((String) body.get("queueName"));
        }
        if (job != null) {
            // run() is called directly, not handed to an executor, so the consumer is busy until
            // the job finishes.
            new ExecuteEvtAsyncRunnable(job, configuration).run();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toBody(Object message) {
        // A map message is used as it is, not copied.
        if (message instanceof Map) {
            return (Map<String, Object>) message;
        }
        if (!(message instanceof ExecuteJob)) {
            return null;
        }
        ExecuteJob job = (ExecuteJob) message;
        // The keys match those a map message carries, so both forms take the same path in
        // onMessage. queueName may be null here, and onMessage then skips it.
        Map<String, Object> body = new HashMap<>(8);
        body.put("id", job.getId());
        body.put("source", job.getSource());
        body.put("jobHandlerType", job.getJobHandlerType());
        body.put("jobHandlerConfiguration", job.getJobHandlerConfiguration());
        if (job instanceof EvtJobEntity) {
            body.put("queueName", ((EvtJobEntity) job).getQueueName());
        }
        return body;
    }
}
