/*
 * Command that updates a bill subject entity through the command context's manager and returns the
 * entity the manager gives back.
 */
package kd.bos.workflow.engine.impl.cmd.model;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntity;
import kd.bos.workflow.engine.impl.persistence.entity.management.BillSubjectModelEntityManager;

public class BillSubjectUpdateCmd implements Command<BillSubjectModelEntity> {

	/**
	 * The entity to update; it can be swapped through the setter before execute runs.
	 */
	private BillSubjectModelEntity entity;
	
	public BillSubjectUpdateCmd(BillSubjectModelEntity entity) {
		this.entity = entity;
	}

	@Override
	public BillSubjectModelEntity execute(CommandContext commandContext) {
		BillSubjectModelEntityManager manager = commandContext.getBillSubjectModelEntityManager();
		// The returned object is whatever the manager's update yields.
		return manager.update(entity);
	}
	
	public BillSubjectModelEntity getEntity() {
		return entity;
	}

	public void setEntity(BillSubjectModelEntity entity) {
		this.entity = entity;
	}

}
