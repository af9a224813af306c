/*
 * Handles a no-op job type. It appends a marker to the job's exception message. When the JSON
 * configuration holds mq_support_tool under its own key, it also records the current MQ handling
 * result in the cache. Parse and cache errors are logged and swallowed, so the job still finishes
 * normally.
 */
package kd.bos.workflow.engine.impl.jobexecutor;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.cache.WfCacheHelper;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.job.JobEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * @Description: donothing事件处理<br>
 */
public class DothingJobHandler extends AbstractJobHandler {

	public static final String TYPE = "donothing-event";
	/**
	 * mq支持工具标识<br>
	 * 配置中含有 {"mq_support_tool":"mq_support_tool"} 时记录当前MQ处理结果
	 */
	public static final String MQ_SUPPORT_TOOL ="mq_support_tool";
	@Override
	public String getType() {
		return TYPE;
	}

    @Override
    public void execute(JobEntity job, String configuration, ExecutionEntity execution, CommandContext commandContext) {

        // String concatenation turns a null message into "null donothing". Each run adds another
        // marker.
        job.setExceptionMessage(job.getExceptionMessage()+" donothing");
        if(!WfUtils.isEmpty(configuration)) {
			try {
				log.debug(String.format("send job[%s] to mq test, executed normally",job.getId()));
				Map<String, Object> map = SerializationUtils.fromJsonString(configuration, Map.class);
				if (map != null){
					//配置了mq支持工具标识时记录处理结果
					if (MQ_SUPPORT_TOOL.equalsIgnoreCase(String.valueOf(map.get(MQ_SUPPORT_TOOL)))){
						WfCacheHelper.putCurrentMQDealResult();
					}
				}
			}catch (Exception e){
				log.error(WfUtils.getExceptionStacktrace(e));
			}
		}

    }
}
