/*
 * Finishes relieving a suspended subscription. For one subscription id it loads the
 * abnormal-subscription records in relieving state, sets each back to executing, and passes it to
 * the entity manager's moveToHistory. It does nothing for an empty id or when no relieving record
 * exists, and it always returns null.
 */
package kd.bos.bec.engine.devops.rule.cmd;

import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubConstants;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntityManager;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class CompleteRelieveSuspendSubCmd implements Command<Void> {
    private Long subscriptionId;

    public CompleteRelieveSuspendSubCmd(Long subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (WfUtils.isEmpty(subscriptionId)) {
            return null;
        }
        EvtAbnormalSubEntityManager evtAbnormalSubEntityManager = commandContext.getEvtAbnormalSubEntityManager();
        // Both filters must match, so records of this subscription in suspend or executing state
        // are left as they are.
        List<EvtAbnormalSubEntity> abnormalSubEntitys = evtAbnormalSubEntityManager.findByQueryFilters(new QFilter[]{new QFilter(EvtAbnormalSubConstants.SUBSCRIPTION_ID, "=", subscriptionId), new QFilter(EvtAbnormalSubConstants.SUB_STATE, "=", EvtAbnormalSubConstants.VALUE_RELIEVEING)});
        if (WfUtils.isEmptyForCollection(abnormalSubEntitys)) {
            return null;
        }
        // 恢复完成，更新异常订阅的状态并移入历史
        for (EvtAbnormalSubEntity entity : abnormalSubEntitys) {
            // The state is changed before the move, so the entity handed to moveToHistory carries
            // executing rather than relieving.
            entity.setSubState(EvtAbnormalSubConstants.VALUE_EXECUTING);
            evtAbnormalSubEntityManager.moveToHistory(entity);
        }
        return null;
    }
}
