/*
 * Command that returns the bill subject model entity for an entity number by delegating to the
 * bill subject model entity manager of the command context. The number is mutable through its
 * setter, and execute uses whatever value it holds when the command runs.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class FindBillSubjectByEntityNumberCmd implements Command<BillSubjectModelEntity>{

    
    private String entityNumber;
    
    public FindBillSubjectByEntityNumberCmd(String entityNumber) {
        super();
        this.entityNumber = entityNumber;
    }
    
    @Override
    public BillSubjectModelEntity execute(CommandContext commandContext) {
        BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
        return manager.findBillSubjectByEntityNumber(entityNumber);
    }
    
    public String getEntityNumber() {
        return entityNumber;
    }
    
    /**
     * A change here before execute alters which entity number is looked up.
     */
    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
    
  
}
