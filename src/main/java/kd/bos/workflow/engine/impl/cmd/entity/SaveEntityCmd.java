/*
 * Persists the held entity through the manager chosen by its runtime class. It inserts the entity
 * when it has no id and updates it otherwise, then returns the same instance.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 *
 * <p>保存实体</p>
 *
 */
public class SaveEntityCmd<T extends Entity> implements Command<T>, Serializable {
    
	private T entity;
    
	private static final long serialVersionUID = -270724115552138786L;
    
    public SaveEntityCmd(T entity) {
    	this.entity = entity;
    }

	@Override
	public T execute(CommandContext commandContext) {
		// An id that WfUtils.isEmpty treats as empty means the entity is new. The entity itself
		// must be non-null, or getId throws.
		if (WfUtils.isEmpty(this.entity.getId()))
			commandContext.getEntityManagerByClass(this.entity.getClass()).insert(this.entity);
		else
			commandContext.getEntityManagerByClass(this.entity.getClass()).update(this.entity);
		return this.entity;
	}
}
