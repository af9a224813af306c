/*
 * Returns the bill circulate relations for one process instance and business key by passing both
 * values straight to the circulate relation entity manager of the current command context.
 */
package kd.bos.workflow.engine.impl.cmd.execution;

import java.util.List;

import kd.bos.workflow.bizflow.graph.model.BillRelation;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;

public class GetBillCirculateRelationsCmd implements Command<List<BillRelation>> {
    private Long procInstId;
    private String businessKey;

    public GetBillCirculateRelationsCmd(Long procInstId, String businessKey){
        this.procInstId = procInstId;
        this.businessKey = businessKey;
    }

    @Override
    public List<BillRelation> execute(CommandContext commandContext) {
        return commandContext.getCirculateRelationEntityManager().getBillCirculateRelations(procInstId, businessKey);
    }
}
