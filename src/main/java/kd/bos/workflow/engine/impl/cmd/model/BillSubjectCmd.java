/*
 * Command that inserts one bill subject entity through the command context's manager and returns
 * the entity's id.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class BillSubjectCmd implements Command<Long> {

	/**
	 * The entity to insert; it can be replaced through the setter before execute runs.
	 */
	private BillSubjectModelEntity entity;
	
	public BillSubjectCmd(BillSubjectModelEntity entity) {
		this.entity = entity;
	}

	@Override
	public Long execute(CommandContext commandContext) {
		BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
		manager.insert(entity);
		// The id is read from the entity after the insert call.
		return entity.getId();
	}
	
	public BillSubjectModelEntity getEntity() {
		return entity;
	}

	public void setEntity(BillSubjectModelEntity entity) {
		this.entity = entity;
	}

}
