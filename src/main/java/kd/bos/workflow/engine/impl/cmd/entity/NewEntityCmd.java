/*
 * Asks the manager for entityNumber to create a new entity instance and returns it cast to the
 * caller's type parameter.
 */
package kd.bos.workflow.engine.impl.cmd.entity;

import java.io.Serializable;

import kd.bos.workflow.engine.impl.interceptor.Command;
import kd.bos.workflow.engine.impl.interceptor.CommandContext;
import kd.bos.workflow.engine.impl.persistence.entity.Entity;

/**
 *
 * <p>新建实体</p>
 *
 */
public class NewEntityCmd<T extends Entity> implements Command<T>, Serializable {
    
	private static final long serialVersionUID = 923555587713706850L;
	private String entityNumber;

	public NewEntityCmd(String entityNumber) {
		this.entityNumber = entityNumber;
	}


	@Override
	public T execute(CommandContext commandContext) {
		// The cast is unchecked, so a mismatched T shows up as a ClassCastException where the
		// caller assigns the result, not here.
		return (T)commandContext.getEntityManagerByEntityNumber(entityNumber).create();
	}

}
