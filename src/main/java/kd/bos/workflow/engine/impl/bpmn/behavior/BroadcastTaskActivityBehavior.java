/*
 * Runs a broadcast node: unless it is skipped at boot, it fires the node's event three ways in
 * order and then leaves. The first two send the same kind of payload (entity, business key, scope,
 * process instance, trace number, event parameters) to the wait-event and wait-actions received
 * commands in the current command context. The third calls the workflow service's event
 * subscription trigger with a JSON of entity, key, trace number and root process instance. Each
 * payload build also stores the event parameters as a variable on the execution.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.BroadcastTask;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.cmd.WaitActionsEventReceivedCmd;
import kd.bos.workflow.engine.impl.cmd.WaitEventReceivedCmd;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

/**
 * 
 * 广播节点行为
 * 
 */
public class BroadcastTaskActivityBehavior extends TaskActivityBehavior {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 6246802857968393914L;

	private BroadcastTask broadcastTask;

	public BroadcastTaskActivityBehavior(BroadcastTask broadcastTask) {
		this.broadcastTask = broadcastTask;
	}

	@Override
	public void execute(DelegateExecution execution) {
		// A node skipped at boot leaves without firing any of the three events.
		boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, this.broadcastTask);
		if (skipWhenBoot) {
			logger.info(String.format("leave... executionId: %s, businessKey: %s", execution.getId(),
					execution.getBusinessKey()));
			super.leave(execution);
			return;
		}
		// 触发等待事件
		this.triggerWaitEvent(execution);
		
		// 触发单据等待关闭事件
		this.triggerBillTaskWaitActionsEvent(execution);

		// 触发事件订阅
		this.triggerSubscriptionEvent(execution);

		// 继续流转
		super.leave(execution);
	}

	/** 触发等待事件 */
	private void triggerWaitEvent(DelegateExecution execution) {
		Map<String, Object> payload = this.initPayload(execution);

		logger.info(String.format("triggerWaitEvent ExecutionId:%s BusinessKey:%s PayLoad: %s", execution.getId(),
				execution.getBusinessKey(), payload));

		new WaitEventReceivedCmd(this.broadcastTask.getEvent(), execution.getId(), payload, true)
				.execute(Context.getCommandContext());
	}

	/** 组装负荷信息 */
	private Map<String, Object> initPayload(DelegateExecution execution) {
		// A fresh map is built on each call, so the two callers each get their own payload and the
		// eventParams variable is written twice per execute.
		Map<String, Object> payload = new HashMap<>();
		payload.put("entityNumber", execution.getEntityNumber());
		payload.put("businessKey", execution.getBusinessKey());
		payload.put("scope", this.broadcastTask.getScope());
		payload.put("processInstanceId", execution.getProcessInstanceId());
		// 轨迹编号
		payload.put("biztraceno", execution.getVariable("biztraceno"));
		// 存储自定义参数
		ObjectNode eventParams = this.broadcastTask.getEventParamsJson(execution);
		payload.put("eventParams", eventParams);
		// The parameters are also set as a variable on the execution, not only sent in the
		// payload.
		execution.setVariable("eventParams", eventParams);
		return payload;
	}

	/** 触发单据等待关闭事件 */
	private void triggerBillTaskWaitActionsEvent(DelegateExecution execution) {
		Map<String, Object> payload = this.initPayload(execution);

		logger.info(String.format("triggerWaitEvent ExecutionId:%s BusinessKey:%s PayLoad: %s", execution.getId(),
				execution.getBusinessKey(), payload));

		// Same payload shape as the wait event, delivered to the wait-actions command instead.
		new WaitActionsEventReceivedCmd(this.broadcastTask.getEvent(), execution.getId(), payload, true)
				.execute(Context.getCommandContext());
	}
	
	/** 触发事件订阅 */
	private void triggerSubscriptionEvent(DelegateExecution execution) {
		try {
			Map<String, Object> variable = new HashMap<>();
			variable.put("entityNumber", execution.getEntityNumber());
			variable.put("businessKey", execution.getBusinessKey());
			if (execution instanceof ExecutionEntity) {
				// The trace number comes from the entity only when the execution is an
				// ExecutionEntity; otherwise the key is absent.
				variable.put("biztraceno", ((ExecutionEntity) execution).getBizTraceNo());
			}
			// Uses the root process instance, unlike the payload above, which uses the execution's
			// own process instance.
			variable.put("processInstanceId", execution.getRootProcessInstanceId());
			new WorkflowServiceImpl().triggerEventSubscribe(this.broadcastTask.getEvent(),
					SerializationUtils.toJsonString(variable));
		} catch (KDException e) {
			// Only the biz event error code is swallowed; any other KDException, or one without an
			// error code, propagates.
			if (e.getErrorCode() != null && WFErrorCode.bizEventError().equals(e.getErrorCode())) {
				// 记录信息，不阻塞流程
				logger.info(String.format("bec event trigger error,msg is [%s]", e.getMessage()));
			} else {
				throw e;
			}
		}
	}
}
