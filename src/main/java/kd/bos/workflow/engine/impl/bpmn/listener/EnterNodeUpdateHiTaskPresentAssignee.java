/*
 * Updates the present assignee of historic tasks when a node is entered, through BPMNUtil, with an
 * "iswithdraw" flag. A normal entry passes false and a withdraw passes true. A normal entry is
 * skipped when its historic activity cannot be found or was reached by jump or skip.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.HashMap;
import java.util.Map;

import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.bpmn.helper.BPMNUtil;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntityImpl;

/**
 * @Description:  节点进入时更新历史任务的当前处理人
 *
 */
public class EnterNodeUpdateHiTaskPresentAssignee implements ExecutionListener{

	private static final long serialVersionUID = 7658534128135100678L;

	@Override
	public void notify(AgentExecution agentExecution) {
		ExecutionEntityImpl execution = (ExecutionEntityImpl) agentExecution;
		if (WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
			HistoricActivityInstanceEntity ac = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
					.findById(execution.getCurrentActInstId());
			// A historic activity id that resolves to nothing stops the update, just as jump or
			// skip does.
			if (ac == null || "jump".equalsIgnoreCase(ac.getExecutionType())
					|| "skip".equalsIgnoreCase(ac.getExecutionType())) {
				return;
			}
		}
		
		// Events other than "end" always update; an "end" event updates only on an EndEvent
		// element.
		if( !"end".equals( execution.getEventName() ) ||  execution.getCurrentFlowElement() instanceof EndEvent) {
			updateHitaskInstPresentAssignee(execution, Boolean.FALSE);
		}	
	}
	/**
	 * 撤回触发进入节点监听器设置的参数不一样
	 */
	@Override
	public void notifyByWithdraw(AgentExecution execution) {
		// Runs only when the command context marks this as a withdraw command running listeners.
		if( Context.getCommandContext().isWithdrawCmdExecuteListener() ) {
			updateHitaskInstPresentAssignee(execution, Boolean.TRUE);
		}
	}
	
	
	private void  updateHitaskInstPresentAssignee(AgentExecution execution, Boolean isWithdraw) {
		// The only parameter passed is the withdraw flag under the key "iswithdraw".
		Map<String, Object> params = new HashMap<>(1);
		params.put("iswithdraw", isWithdraw);
		BPMNUtil.updateHitaskInstPresentAssignee( (ExecutionEntity) execution, params);
	}

}
