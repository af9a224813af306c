/*
 * Declares the mark and relieve operations a deal-option handler offers, each in a
 * single-subscription form and a batch form. A null markedRule means a manual mark, and
 * relieveType, such as manual, is stamped on relieved records.
 */
package kd.bos.bec.engine.devops.rule.calculate.handler;

import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtRuleEntity;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public interface IRuleHandler {

    void handle(CommandContext commandContext, Long subscriptionId, EvtRuleEntity markedRule, LocaleString explain);

    void relieve(CommandContext commandContext, EvtAbnormalSubEntity evtAbnormalSubEntity, String relieveType);

    void handle(CommandContext commandContext, List<Long> subscriptionIds, EvtRuleEntity markedRule);

    void relieve(CommandContext commandContext, List<EvtAbnormalSubEntity> evtAbnormalSubEntitys, String relieveType);
}
