/*
 * Sends the "notify" messages configured on a flow element when execution enters that node. It
 * returns without sending in testing mode, or when the node's historic activity was reached by
 * jump, skip or add-sign. Otherwise it reads the element's message models and works out the
 * triggering event. It keeps only models whose event, receivers, type and condition rule all
 * match, and passes them in one batch to the command context's message service. Subclasses can
 * change the source of models, the send type, the type filter and the event detection through the
 * protected hooks.
 */
package kd.bos.workflow.engine.impl.bpmn.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.ExecutionListener;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.IMessageSupport;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricActivityInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoryConstants;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

public class ComingNotifyListener implements ExecutionListener {

	private static final long serialVersionUID = -5539589312875006038L;
	private Log logger = LogFactory.getLog(getClass().getName());

	@SuppressWarnings("unchecked")
	@Override
	public void notify(AgentExecution agentExecution) {
		// In testing mode no message is ever sent.
		if (WfUtils.isTesting()) {
            return;
        }
		DelegateExecution execution = (DelegateExecution) agentExecution;
		if (WfUtils.isNotEmpty(execution.getCurrentActInstId())) {
			HistoricActivityInstanceEntity ac = Context.getCommandContext().getHistoricActivityInstanceEntityManager()
					.findById(execution.getCurrentActInstId());
			// Nodes entered by jump, skip or add-sign are logged and skipped, so no entry message
			// goes out for them.
			if (ac != null && (HistoryConstants.EXECUTION_TYPE_JUMP.equalsIgnoreCase(ac.getExecutionType())
					|| HistoryConstants.EXECUTION_TYPE_SKIP.equalsIgnoreCase(ac.getExecutionType())
					|| HistoryConstants.EXECUTION_TYPE_ADDSIGN.equals(ac.getExecutionType()))) {
				logger.debug(String.format("节点[%s][%s]不发送消息,因为节点[%s]", ac.getActivityName(), ac.getActivityId(),
						ac.getExecutionType()));
				return;
			}
		}
		FlowElement flowElement = execution.getCurrentFlowElement();
		// Only elements implementing IMessageSupport carry message models; any other element is
		// ignored.
		if (flowElement instanceof IMessageSupport)
			handleMessge(execution, getMessageSendModels(flowElement), flowElement);
	}

	/**
	 * By default the inbound message models are used; a subclass can return a different list for
	 * the same filtering.
	 */
	protected List<MessageSendModel> getMessageSendModels(FlowElement flowElement) {
		return ((IMessageSupport) flowElement).getInMsg();
	}

	protected String getType() {
		return "start";
	}

	/**
	 * Type filter hook; the default accepts only models whose message type is "notify".
	 */
	protected boolean canSend(MessageSendModel sendModel) {
		return ("notify".equals(sendModel.getMessagetype()));
	}

	@SuppressWarnings("unchecked")
	private void handleMessge(DelegateExecution execution, List<MessageSendModel> msgModels, FlowElement flowElement) {
		// A null or empty model list sends nothing.
		if (CollectionUtil.isEmpty(msgModels)) 
			return;
		String evt = null;
		// A "taskReceived" listener event matches only models whose send event is "taskReceived";
		// any other event goes through the reject check below.
		if ("taskReceived".equals(execution.getCurrentActivitiListener().getEvent()))
			evt = "taskReceived";
		else {
			// For a YunzhijiaTask whose parent execution is a multi-instance root, this execution
			// sends nothing.
			if (flowElement instanceof YunzhijiaTask) {
				if (execution.getParent().isMultiInstanceRoot()) {
					return;
				}
			}
			// This yields "reject" or null; null stands for an ordinary entry.
			evt = getSendEvt(execution, flowElement);
		}
		List<MessageSendModel> msgRet = new ArrayList<>();
		for (MessageSendModel sendModel : msgModels) {
			// A model is kept only if notify is on, it has at least one receiver, its event and
			// type match and its rule holds. The closing "notify" check applies even when
			// canSend(sendModel) is overridden, so an override can only narrow the set.
			if (sendModel.isNotify() && sendModel.getReceiver() != null && !sendModel.getReceiver().isEmpty()
					&& canSend(evt, sendModel) && canSend(sendModel) && isFulfillRule(execution, sendModel, flowElement)
					&& "notify".equals(sendModel.getMessagetype()))
				msgRet.add(sendModel);
		}
		if (CollectionUtil.isNotEmpty(msgRet)) {
			logger.debug(String.format("进入节点发送消息,节点名称[%s]", flowElement.getName()));
			// The node id and getType() go with the whole batch, so a single call covers every
			// matching model.
			Context.getCommandContext().getMessageService().sendMessageForNode(execution, flowElement.getId(),
					msgRet, getType());
		}
	}

	/**
	 * With no rule the model always passes; otherwise the rule is evaluated against the execution
	 * under a key built from the element number and "msg".
	 */
	protected boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel, FlowElement flowElement) {
		ConditionalRuleEntity messageSendRule = sendModel.getRule();
		boolean isFulfillRule = false;
		if (messageSendRule != null) {
			String key = ConditionUtil.getConInstKey(flowElement.getNumber(), "msg");
			isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution, key);
		} else
			isFulfillRule = true;
		return isFulfillRule;
	}

	/**
	 * A null event matches models whose send event equals getType(), for example "start"; a
	 * non-null event must equal the send event exactly, so "reject" matches only send event
	 * "reject".
	 */
	protected boolean canSend(String evt, MessageSendModel sendModel) {
		boolean send = ((evt == null) && (getType().equals(sendModel.getSendevt())))
				|| ((evt != null) && (evt.equals(sendModel.getSendevt())));

		return send;
	}

	/**
	 * Returns "reject" when the dynamic flow utility reports a rejection back into this node,
	 * otherwise null.
	 */
	protected String getSendEvt(DelegateExecution execution, FlowElement flowElement) {
		if (DynamicFlowUtil.isRejectInCurrentNode(execution, flowElement.getId()))
			return "reject";
		else
			return null;
	}
}
