/*
 * Reports whether any process definition is bound to an entity number by asking the process
 * definition manager for a count and returning true only when that count is above zero.
 */
package kd.bos.workflow.engine.impl.cmd.monitor;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

/**
 * 流程定义查询根据单据标识
 */
public class ExistProcDefByEntityNumberCmd implements Command<Boolean>, Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    public ExistProcDefByEntityNumberCmd(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Boolean execute(CommandContext commandContext) {
        Long procedefNumber = commandContext.getProcessDefinitionEntityManager().getProcdefCountByEntityNumber(entityNumber);
        return procedefNumber > 0 ? Boolean.TRUE : Boolean.FALSE;
    }
}
