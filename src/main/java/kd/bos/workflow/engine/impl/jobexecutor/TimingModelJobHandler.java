/*
 * Runs a timer job for a process node by choosing a processor from the configured timing type. It
 * does nothing if the execution is gone. If the execution has moved away from the job's node, the
 * mismatch is recorded on the job and nothing else happens. If the flow was aborted by a parent
 * process jump or by force, it skips the timing logic and schedules a trigger of the execution so
 * the flow can proceed. Otherwise, the timingType from the configuration selects an
 * ITimingProcessor, and TimingModelUtil runs it for the node.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.VariableConstants;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.timing.ITimingProcessor;
import kd.bos.workflow.engine.timing.TimingFactory;
import kd.bos.workflow.engine.timing.TimingModelUtil;

/**
 * 按定时类型选取处理器执行定时任务
 *
 */
public class TimingModelJobHandler extends AbstractJobHandler {

    public final static String TYPE = "async-timing";
    private final Log log = LogFactory.getLog(this.getClass());

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution,
        CommandContext commandContext) {
        // When the inherited executionExist check fails, the job returns without doing anything.
        if (!executionExist(execution, job)) {
            return;
        }

        String elementId = job.getElementId();

        // 当前节点和job中节点不一致，不执行定时器
        if (!elementId.equals(execution.getCurrentActivityId())) {
            String msg = String.format(ResManager.loadKDString("当前节点为 %1$s，与 Job中节点 %2$s 不一致，可能被跳转，不做任何处理。", "TimingModelJobHandler_1", "bos-wf-engine", new Object[0]), execution.getCurrentActivityId(), elementId);
            log.debug(msg);
            // Both the current node and the job's node go into the message stored on the job, so a
            // skipped timer can be traced to the jump that caused it.
            job.setExceptionMessage(msg);
            return;
        }

        String dynType = DynamicFlowUtil.getDynamicVariableValue(execution, VariableConstants.DYNTYPE);
        // The parent-jump abort value is compared case-sensitively and the force-abort value
        // case-insensitively.
        if (VariableConstants.DYNTYPE_ABORTBYPARENTPROCJUMP.equals(dynType) || VariableConstants.DYNTYPE_FORCEABORT.equalsIgnoreCase(dynType)) {
            log.debug(String.format("dynType is %s", dynType));
            // 流程被中止时不执行定时处理，直接触发执行
            Context.getAgenda().planTriggerExecutionOperation(execution);
            return;
        }
        Map<String, Object> config = (Map<String, Object>) SerializationUtils.fromJsonString(configuration, Map.class);
        String type = (String) config.get("timingType");

        // An unknown or missing timingType yields no processor. In that case, only a warning that
        // includes the raw configuration is logged, and the job ends normally.
        ITimingProcessor processor = TimingFactory.getTimingOperateProcessor(type);
        if (processor != null) {
            TimingModelUtil.execute(processor, commandContext, execution, elementId);
        } else {
            log.warn("The processor is null! Configuration: " + configuration);
        }

    }
}
