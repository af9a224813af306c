/*
 * Command that returns the bill subject model entity for a bill primary key string by delegating
 * to the bill subject model entity manager. The key is fixed at construction, because the command
 * has no setter.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class FindBillSubjectByPkidCmd implements Command<BillSubjectModelEntity>{

    
    private String pkId;
    
    public FindBillSubjectByPkidCmd(String pkId) {
        super();
        this.pkId = pkId;
    }
    
    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
        return manager.findBillSubjectByBillPKId(pkId);
    }
    
  
}
