/*
 * Command that passes a list of delegate ids to the delegate setting entity manager's
 * isAllDelegateDisable and returns its Boolean answer as is.
 */
package kd.bos.workflow.engine.impl.cmd.management.delegatesetting;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 *  判断授权集合是否全部停用
 */
public class IsAllDelegateDisableCmd implements Command<Boolean>, Serializable {
    private static final long serialVersionUID = -4292608078750456392L;

    /**
     * Passed through as given; any handling of an empty or null list is the manager's.
     */
    private List<Long> delegateIds;

    public IsAllDelegateDisableCmd(List<Long> delegateIds) {
        this.delegateIds = delegateIds;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        return commandContext.getDelegateSettingEntityManager().isAllDelegateDisable(this.delegateIds);
    }
}
