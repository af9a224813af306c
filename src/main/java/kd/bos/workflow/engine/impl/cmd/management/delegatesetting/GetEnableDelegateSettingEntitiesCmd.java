/*
 * Command that passes a delegate id to the delegate setting entity manager's
 * getEnableDelegateSettingEntities and returns the list it gives back unchanged. It adds no
 * filtering or state of its own beyond that one id.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.delegatesetting.DelegateSettingEntity;

/**
 * 根据当前DelegateId获取授权人下还可用的的授权委托
 */
public class GetEnableDelegateSettingEntitiesCmd implements Command<List<DelegateSettingEntity>>, Serializable {
    private static final long serialVersionUID = -4292608078750456392L;

    /**
     * Set once at construction; it is the only value passed to the manager.
     */
    private Long curDelegateId;

    public GetEnableDelegateSettingEntitiesCmd(Long curDelegateId) {
        this.curDelegateId = curDelegateId;
    }

    @Override
    public List<DelegateSettingEntity> execute(CommandContext commandContext) {
        return commandContext.getDelegateSettingEntityManager().getEnableDelegateSettingEntities(this.curDelegateId);
    }
}
