/*
 * Sends node-level notify messages when an execution reaches a notification task. execute first
 * runs the parent task behavior, then returns if the boot-skip check applies. Outside test mode it
 * asks DynamicFlowUtil whether the node is dynamically skipped, and records the execution type and
 * reason in history when it is. Otherwise it filters the node's configured in-messages and sends
 * the remaining ones through the message service in the "start" phase. isFulfillRule gates each
 * message on its optional conditional rule.
 */
package kd.bos.workflow.engine.impl.bpmn.behavior;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.bizflow.util.BizFlowUtil;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.MessageSendModel;
import kd.bos.workflow.bpmn.model.NotifyTask;
import kd.bos.workflow.bpmn.model.YunzhijiaTask;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.delegate.DelegateExecution;
import kd.bos.workflow.engine.impl.context.Context;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.ConditionalRuleEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.engine.impl.util.DynamicFlowUtil;
import kd.bos.workflow.engine.impl.util.condition.ConditionType;
import kd.bos.workflow.engine.impl.util.condition.ConditionUtil;

/**
 * 消息通知节点
 */
public class YunzhijiaNotifyActivityBehavior extends TaskActivityBehavior {

    private static final long serialVersionUID = -8283162682145004276L;

    protected NotifyTask notifyTask;

    public YunzhijiaNotifyActivityBehavior(NotifyTask notifyTask) {
        this.notifyTask = notifyTask;
    }

    @Override
    public void execute(DelegateExecution execution) {
        // The parent behavior runs first, so it also runs when the node is later found skipped or
        // in test mode.
        super.execute(execution);
        boolean skipWhenBoot = BizFlowUtil.ifSkipWhenBootThenRecordExecutionType(execution, notifyTask);
        if (skipWhenBoot) return;

        if (!WfUtils.isTesting()) {

            SkipInfo skip = DynamicFlowUtil.isSkipNode((ExecutionEntity)execution);

            if (!skip.isSkip()) {


                FlowElement flowElement = execution.getCurrentFlowElement();
                if (flowElement instanceof YunzhijiaTask) {
                    // For YunzhijiaTask elements, a child of a multi-instance root sends nothing
                    // here.
                    if (execution.getParent().isMultiInstanceRoot()){
                        return;
                    }
                }

                // 节点消息
                List<MessageSendModel> msgModels = notifyTask.getInMsg();

                if (msgModels != null && !msgModels.isEmpty()) {
                    List<MessageSendModel> msgRet = new ArrayList<>();
                    for (MessageSendModel sendModel : msgModels) {
                        // A message is kept only if notify is on, it has a non-empty receiver
                        // list, its rule holds and its type is "notify"; the rule is evaluated
                        // only after the receiver checks pass. Example: a model with receivers and
                        // a satisfied rule but type "msg" is dropped.
                        if (sendModel.isNotify() && sendModel.getReceiver() != null
                                && !sendModel.getReceiver().isEmpty() && isFulfillRule(execution, sendModel)
                                && "notify".equals(sendModel.getMessagetype())) {
                            msgRet.add(sendModel);
                        }
                    }
                    // Nothing is sent when no message passes the filter or the execution has no
                    // current flow element.
                    if (!msgRet.isEmpty() && null != flowElement) {
                        Context.getCommandContext().getMessageService().sendMessageForNode(execution, flowElement.getId(), msgRet, "start");
                    }
                }
            } else {
                logger.debug(String.format("节点[%s-%s] skip", notifyTask.getId(), notifyTask.getName()));
                CommandContext commandContext = Context.getCommandContext();
                // A skipped node sends no messages; only the skip type and reason are written to
                // activity history.
                commandContext.getHistoryManager().recordActivityExecutionType((ExecutionEntity)execution, skip.getExecutionType(), skip.getSkipReason());
            }
        }
    }

    public NotifyTask getNotifyTask() {
        return notifyTask;
    }

    public void setNotifyTask(NotifyTask notifyTask) {
        this.notifyTask = notifyTask;
    }

    /**
     * 条件判断，是否条件执行通知
     */
    protected boolean isFulfillRule(DelegateExecution execution, MessageSendModel sendModel) {

        ConditionalRuleEntity messageSendRule = sendModel.getRule();

        boolean isFulfillRule = false;

        // No rule means the message is always sent; otherwise the rule is evaluated under a key
        // built from the node number and "msg".
        if (messageSendRule != null) {
            ConditionType.logOpDesc(messageSendRule);
            String key = ConditionUtil.getConInstKey(notifyTask.getNumber(), "msg");
            isFulfillRule = ConditionUtil.hasTrueCondition(messageSendRule, execution, key);
        } else {
            isFulfillRule = true;
        }
        return isFulfillRule;
    }
}
