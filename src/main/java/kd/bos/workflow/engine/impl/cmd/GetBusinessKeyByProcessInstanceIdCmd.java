/*
 * Resolves the business key of a process instance, first from the runtime execution table and then
 * from the historic process instance table, so it finds keys of both running and finished
 * instances. A null id is rejected with an argument exception, and an id found in neither place
 * yields null.
 */
package kd.bos.workflow.engine.impl.cmd;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.history.HistoricProcessInstanceEntity;
import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;
import kd.bos.workflow.exception.WFIllegalArgumentException;

public class GetBusinessKeyByProcessInstanceIdCmd implements Command<String>, Serializable {
    private static final long serialVersionUID = 1806631867229118276L;
    private Long processInstanceId;

    public GetBusinessKeyByProcessInstanceIdCmd(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    @Override
    public String execute(CommandContext commandContext) {
        if (processInstanceId == null) {
            throw new WFIllegalArgumentException("processInstanceId is null");
        }

        // Runtime data is checked first; the historic lookup runs only when no execution with this
        // id exists.
        ExecutionEntity processInstance = commandContext.getExecutionEntityManager().findById(processInstanceId);
        if (processInstance != null) {
            return processInstance.getBusinessKey();
        }

        HistoricProcessInstanceEntity hiProcInst = commandContext.getHistoricProcessInstanceEntityManager().findById(processInstanceId);
        if (hiProcInst != null) {
            return hiProcInst.getBusinessKey();
        }

        return null;
    }
}
