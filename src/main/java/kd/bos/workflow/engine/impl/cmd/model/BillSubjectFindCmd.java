/*
 * Command that looks up a bill subject entity by bill id through the command context's manager and
 * returns the result.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class BillSubjectFindCmd implements Command<BillSubjectModelEntity> {

	/**
	 * Bill id used as the lookup key; the setter can change it before execute runs.
	 */
	private String billId;
	
	public BillSubjectFindCmd(String billId) {
		this.billId = billId;
	}

	@Override
	public BillSubjectModelEntity execute(CommandContext commandContext) {
		BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
		// The manager's result is returned unchanged.
		return manager.findBillSubjectByBillId(billId);
	}
	
	public String getBillId() {
		return billId;
	}

	public void setBillId(String billId) {
		this.billId = billId;
	}

}
