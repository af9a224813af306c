/*
 * Runs as an engine command that either manually marks one subscription as abnormal or manually
 * lifts one abnormal-subscription record. The constructor used decides the branch: the
 * three-argument form sets isMark and works from a subscription id, and the one-argument form
 * works from an abnormal-record id. Each branch checks the stored record state through the command
 * context's abnormal-subscription manager. It then picks an IRuleHandler from RuleHandlerFactory
 * by deal option, and that handler persists the change and clears its cache.
 */
package kd.bos.bec.engine.devops.rule.calculate.cmd;

import java.util.List;

import kd.bos.bec.engine.EvtEngineUtils;
import kd.bos.bec.engine.devops.rule.calculate.handler.IRuleHandler;
import kd.bos.bec.engine.devops.rule.calculate.handler.RuleHandlerFactory;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.exception.WFException;

public class ManualCalculateRuleCmd implements Command<Void> {

    private String dealOption;

    private Long evtAbnormalSubId;

    private Long subscriptionId;

    private LocaleString explain;

    /**
     * Set by the constructor: true for marking and false for relieving. execute branches on it.
     */
    private boolean isMark;

    public ManualCalculateRuleCmd(Long subscriptionId, String dealOption, LocaleString explain) {
        this.dealOption = dealOption;
        this.subscriptionId = subscriptionId;
        this.explain = explain;
        this.isMark = true;
    }

    public ManualCalculateRuleCmd(Long evtAbnormalSubId) {
        this.evtAbnormalSubId = evtAbnormalSubId;
        this.isMark = false;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Returns without doing anything when neither id was given, so a command built with a null
        // id has no effect.
        if (WfUtils.isEmpty(evtAbnormalSubId) && WfUtils.isEmpty(subscriptionId)) {
            return null;
        }
        if (isMark) {
            List<EvtAbnormalSubEntity> list = commandContext.getEvtAbnormalSubEntityManager()
                    .getEvtAbnormalSubBySubId(subscriptionId);
            // Marking is refused while any record of this subscription is in a state other than 2
            // (being relieved). With no records, or only state-2 records, it goes on.
            for (EvtAbnormalSubEntity entity : list) {
                if (!"2"
                        .equals(entity.getSubState())) {
                    throw new WFException(ResManager.loadKDString("订阅[%s]已经在异常订阅记录中，清先恢复之后再新增。",
                            "ManualCalculateRuleCmd_1", "bos-wf-engine", subscriptionId));
                }
            }
            // A null rule makes the handler write a manual mark carrying this command's explain.
            IRuleHandler ruleHandler = RuleHandlerFactory.getRuleHandler(dealOption);
            ruleHandler.handle(commandContext, subscriptionId, null, explain);
        } else {
            EvtAbnormalSubEntity evtAbnormalSubEntity = commandContext.getEvtAbnormalSubEntityManager()
                    .findById(evtAbnormalSubId);
            if (evtAbnormalSubEntity == null) {
                throw new WFException(ResManager.loadKDString("订阅[%s]不在异常订阅记录中，无法解除异常订阅。",
                        "ManualCalculateRuleCmd_2", "bos-wf-engine", evtAbnormalSubId));
            }
            // A record in state 2 already has a relieve in progress and cannot be relieved again.
            if ("2"
                    .equals(evtAbnormalSubEntity.getSubState())) {
                throw new WFException(ResManager.loadKDString("订阅[%s]正在解除挂起中，不允许再次解除。",
                        "ManualCalculateRuleCmd_3", "bos-wf-engine", evtAbnormalSubId));
            }
            // 挂起中的订阅若仍有标记任务，先删除该任务
            if ("1"
                    .equals(evtAbnormalSubEntity.getSubState()) && QueryServiceHelper.exists("evt_devops_task", 
                    new QFilter[]{new QFilter("subscriptionid", "=",
                            evtAbnormalSubEntity.getSubscriptionId())})) {
                EvtEngineUtils.deleteTask(commandContext, evtAbnormalSubEntity.getSubscriptionId(), "1");
            }
            // The handler comes from the deal option stored on the record, not from anything given
            // to the command.
            IRuleHandler ruleHandler = RuleHandlerFactory.getRuleHandler(evtAbnormalSubEntity.getDealOption());
            ruleHandler.relieve(commandContext, evtAbnormalSubEntity, "manual");
        }
        return null;
    }
}
