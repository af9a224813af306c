/*
 * Answers whether every listed process definition is suspended by asking ProcessDefinitionUtil
 * about each id; an empty list yields true.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;
import java.util.List;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.util.ProcessDefinitionUtil;

/**
 * 全部流程定义是否都被禁用
 *
 */
public class IsAllProcessDefinitionDisableCmd implements Command<Boolean>, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> processDefinitionIds;

    public IsAllProcessDefinitionDisableCmd(List<Long> processDefinitionIds) {
        this.processDefinitionIds = processDefinitionIds;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        //全禁用，则返回true
        Boolean isAllDisable = true;
        // The loop stops at the first definition that is not suspended; for ids [1, 2, 3] with 2
        // active, only 1 and 2 are checked and the result is false.
        for (Long processDefinitionId : processDefinitionIds) {
            if(!ProcessDefinitionUtil.isProcessDefinitionSuspended(processDefinitionId)) {
                isAllDisable = false;
                break;
            }
        }
        return isAllDisable;
    }
}
