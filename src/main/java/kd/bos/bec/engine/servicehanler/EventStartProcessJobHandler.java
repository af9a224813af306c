/*
 * Starts a workflow process for an event job. execute restores the dispatch context and takes the
 * entity number and business key from the event JSON. When there is no JSON, it takes them from an
 * entity event and its first business key. It collects the remaining JSON fields as process
 * variables and calls tryTriggerProcessByEvent with the event number. Any exception is logged with
 * its stack trace and rethrown.
 */
package kd.bos.bec.engine.servicehanler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bec.engine.EventDispatchContext;
import kd.bos.bec.engine.persistence.job.EvtJobEntity;
import kd.bos.bec.model.EntityEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.BECEngineException;
import kd.bos.workflow.service.WorkflowService;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * 实体事件触发流程事件处理器
 *
 */
public class EventStartProcessJobHandler extends AbstractEventServiceJobHandler {

	// 当前任务支持的类型标识
	public static final String TYPE = "event-start-process";

	@Override
	public String getType() {
		return TYPE;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(EvtJobEntity job, String configuration, ExecutionEntity execution,
			CommandContext commandContext) {
		EventDispatchContext edContext = null;
		try {
			edContext = restoreEventContext(configuration);
			WorkflowServiceImpl service = (WorkflowServiceImpl) ServiceFactory.getService(WorkflowService.class);
			// configuration 包含事件的上下文
			String json = edContext.getJson();
			JSONObject jsonParam = JSON.parseObject(json);
			String businessKey = null;
			String entityNumber = null;
			if (jsonParam != null) {
				// These keys are removed so the copy loop below does not add them again. When JSON
				// exists but lacks them, there is no fallback to the event and the check below
				// throws.
				entityNumber = (String) jsonParam.remove("entityNumber");
				businessKey = (String) jsonParam.remove("businessKey");
			} else {
				if (edContext.getEvent() instanceof EntityEvent) {
					EntityEvent entityEvent = (EntityEvent) edContext.getEvent();
					entityNumber = entityEvent.getEntityNumber();
					List<String> businessKeys = entityEvent.getBusinesskeys();
					// 只取第一个businessKey
					if (businessKeys != null && !businessKeys.isEmpty()) {
						businessKey = businessKeys.get(0);
					}
				}
			}
			if (WfUtils.isEmpty(entityNumber) || WfUtils.isEmpty(businessKey)) {
				throw new BECEngineException("entityNumber is empty or businessKey is empty,cannot be null.", null);
			}
			Map<String, Object> variables = new HashMap<String, Object>();
			variables.put("entityNumber", entityNumber);
			variables.put("businessKey", businessKey);

			if (jsonParam != null && !jsonParam.isEmpty()) {
				// 将与启动流程相关的一些参数提取出来,其他参数作为变量传递给流程
				variables.put("biztraceno", jsonParam.remove("biztraceno"));
				variables.put("targetProcEntityNumber", jsonParam.remove("targetProcEntityNumber"));
				variables.put("processInstanceId", jsonParam.getLong("processInstanceId"));

				Iterator<String> iter = jsonParam.keySet().iterator();
				// Every remaining key is copied as a variable.
				while (iter.hasNext()) {
					String key = iter.next();
					variables.put(key, jsonParam.get(key));
				}
			}
			// Only one business key is passed, as a one-element array.
			service.tryTriggerProcessByEvent(entityNumber, new String[] { businessKey },
					edContext.getEvent().getEventNumber(), variables);
		} catch (

		Exception e) {
			// The stack trace is logged as a warning, and the same exception is rethrown
			// unchanged.
			log.warn(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}

}
